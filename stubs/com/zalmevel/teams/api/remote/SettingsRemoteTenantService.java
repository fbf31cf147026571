// Stand-in for the maker's remote tenant service: serves the tenants given in the settings as
// teams.tenants.<KEY>=<yyyy-MM-dd HH:mm:ss>, in their order there.
package com.zalmevel.teams.api.remote;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "teams")
public class SettingsRemoteTenantService implements RemoteTenantService {

    private final Map<String, String> tenants = new LinkedHashMap<>();

    public Map<String, String> getTenants() {
        return tenants;
    }

    @Override
    public List<String> qryAllTenantKey() {
        return new ArrayList<>(tenants.keySet());
    }

    /**
     * Page numbers start at 1. The body holds totalCount (all tenants) and datas (one object
     * {KEY: date} for each tenant on the page).
     */
    @Override
    public JSONObject qryAllTenantInfoWithPage(Long pageSize, Long pageNo) {
        List<String> keys = qryAllTenantKey();
        ArrayList<JSONObject> datas = new ArrayList<>();
        long from = (pageNo - 1) * pageSize;
        for (long i = Math.max(from, 0); i < Math.min(from + pageSize, keys.size()); i++) {
            String key = keys.get((int) i);
            JSONObject data = new JSONObject();
            data.put(key, tenants.get(key));
            datas.add(data);
        }
        HashMap<String, Object> body = new HashMap<>();
        body.put("totalCount", (long) keys.size());
        body.put("datas", datas);
        JSONObject result = new JSONObject();
        result.put("body", body);
        return result;
    }
}
