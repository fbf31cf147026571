/*
 * Checks that qryAllTenantInfo reads the remote tenant list past one page and leaves out keys in
 * the VIP map; it grows that list and restores it afterwards.
 */
package com.zalmevel.shardingspare.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.zalmevel.shardingspare.SpareTestSupport;
import com.zalmevel.teams.api.remote.SettingsRemoteTenantService;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ShardingRemoteTenantServiceTest extends SpareTestSupport {

    @Autowired
    private ShardingRemoteTenantService tenantService;

    @Autowired
    private SettingsRemoteTenantService remoteTenants;

    @Test
    void tenantsArePagedPastOnePageLeavingOutVipKeys() throws Exception {
        assertThat(tenantService.getKeyList()).containsExactly("T1", "t2");
        for (int i = 0; i < 1500; i++) {
            // 1500 added keys and the two already present make 1502; leaving out T1 gives the 1501
            // expected.
            remoteTenants.getTenants().put("K" + i, "2026-01-01 00:00:00");
        }
        HashMap<String, String> vipKeyMap = new HashMap<>();
        vipKeyMap.put("T1", "ds0");
        try {
            HashMap<String, Long> tenants = tenantService.qryAllTenantInfo(vipKeyMap);
            long t2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-06-01 12:00:00").getTime();
            // The list holds t2 while the result has T2, so keys are expected in upper case, each
            // with its time as epoch milliseconds.
            assertThat(tenants).hasSize(1501).contains(entry("T2", t2)).containsKey("K1499").doesNotContainKey("T1");
        } finally {
            // In finally, so the shared tenant map is back to its two entries for other tests.
            remoteTenants.getTenants().keySet().removeIf(key -> key.startsWith("K"));
        }
    }
}
