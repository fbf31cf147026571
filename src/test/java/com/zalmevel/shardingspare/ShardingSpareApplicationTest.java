/*
 * Checks that the test context's startup ran the command line runner and filled every static that
 * the configuration bean publishes from the test properties.
 */
package com.zalmevel.shardingspare;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.zalmevel.shardingspare.util.CheckMasterSlave;
import com.zalmevel.shardingspare.util.ShardingCommandLineRunnerImpl;
import com.zalmevel.shardingspare.util.ShardingDataCompareUtil;

import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.statement.ShardingPreparedStatement;
import org.junit.jupiter.api.Test;

class ShardingSpareApplicationTest extends SpareTestSupport {

    @Test
    void startTakesDataSourcesAndSettings() throws Exception {
        assertThat(ShardingCommandLineRunnerImpl.startEnd).isTrue();
        assertThat(ShardingDataCompareUtil.shardingDataSource.getDataSourceMap()).containsOnlyKeys("ds0", "ds1");
        // Pool ds1 reports the second test schema, so each URL went to the pool of its own name.
        assertThat(rows(1, "select database()")).containsExactly("spare_test1");
        assertThat(ShardingEnvironmentConstant.applicationName).isEqualTo("spare-test");
        assertThat(ShardingEnvironmentConstant.enableCompareEnable).isTrue();
        // connSize 2 with only ds0 and ds1 makes the rule loop look for ds2 and ds3, which do not
        // exist.
        assertThat(ShardingEnvironmentConstant.connSize).isEqualTo(2);
        // containsExactly also checks order, which the LinkedHashMap copy keeps.
        assertThat(ShardingEnvironmentConstant.historyMap).containsExactly(entry("wfc_requestbase", "requestid"));
        assertThat(CheckMasterSlave.slaveLimitTime).isEqualTo(5);
        // Two masters and no replicas: read/write splitting has no rule to check.
        assertThat(ShardingPreparedStatement.shardingRuleBak.getMasterSlaveRuleConfigs()).isEmpty();
    }
}
