/*
 * Runs the replica lag check with one real master and a mocked replica whose status query returns
 * a chosen lag, then checks whether the master lands on the closed read/write splitting list. The
 * static data source and rule are swapped in on the scheduler thread and put back afterwards. Two
 * runs show that a master is listed only once.
 */
package com.zalmevel.shardingspare.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalmevel.shardingspare.SpareTestSupport;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.shardingsphere.api.config.masterslave.MasterSlaveRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.ShardingRuleConfiguration;
import org.apache.shardingsphere.api.util.DataUtil;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.ShardingDataSource;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.statement.ShardingPreparedStatement;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;

class CheckMasterSlaveTest extends SpareTestSupport {

    @Autowired
    private CheckMasterSlave checkMasterSlave;

    /**
     * ds0 with a replica ds1 whose status row says secondsBehind (none when negative, NULL when
     * empty, as with replication stopped); the limit is 5 seconds.
     */
    @ParameterizedTest
    @CsvSource({"6, true", "5, false", "-1, false", ", true"})
    void masterLeavesReadWriteSplittingOnceWhenItsReplicaLags(Integer secondsBehind, boolean closed) throws Exception {
        // Deep stubs make the whole connection, statement and query chain return mocks, so status
        // is the ResultSet that the same chain of calls gives the check.
        DataSource replica = mock(DataSource.class, RETURNS_DEEP_STUBS);
        ResultSet status = replica.getConnection().prepareStatement("show slave status").executeQuery();
        // A negative lag means no status row, so next() is false; a null lag keeps a row whose
        // column is NULL.
        when(status.next()).thenReturn(secondsBehind == null || secondsBehind >= 0);
        when(status.getObject("Seconds_Behind_Master")).thenReturn(secondsBehind);
        // JDBC's getInt returns 0 for NULL, and the mock does the same.
        when(status.getInt("Seconds_Behind_Master")).thenReturn(secondsBehind == null ? 0 : secondsBehind);
        Map<String, DataSource> dataSourceMap = new LinkedHashMap<>();
        dataSourceMap.put("ds0", ShardingDataCompareUtil.shardingDataSource.getDataSourceMap().get("ds0"));
        dataSourceMap.put("ds1", replica);
        ShardingRuleConfiguration rule = new ShardingRuleConfiguration();
        rule.getMasterSlaveRuleConfigs().add(new MasterSlaveRuleConfiguration("ms0", "ds0", Collections.singletonList("ds1")));
        onScheduler(() -> {
            ShardingDataSource configured = ShardingDataCompareUtil.shardingDataSource;
            ShardingRuleConfiguration configuredRule = ShardingPreparedStatement.shardingRuleBak;
            // Cleared first so entries from startup or from earlier cases cannot decide the
            // result.
            DataUtil.closeMasterSlaveRouterList.clear();
            ShardingDataCompareUtil.shardingDataSource = new ShardingDataSource(dataSourceMap);
            ShardingPreparedStatement.shardingRuleBak = rule;
            try {
                // Lag 6 is over the limit of 5 and closes ds0, lag 5 equals the limit and does
                // not, and a NULL lag closes it too; the second run must not add ds0 again.
                checkMasterSlave.checkData();
                checkMasterSlave.checkData();
            } finally {
                // In finally, so a failing check cannot leave later tests on the mocked replica.
                ShardingDataCompareUtil.shardingDataSource = configured;
                ShardingPreparedStatement.shardingRuleBak = configuredRule;
            }
        });
        assertThat(DataUtil.closeMasterSlaveRouterList).isEqualTo(closed ? Collections.singletonList("ds0") : Collections.emptyList());
    }
}
