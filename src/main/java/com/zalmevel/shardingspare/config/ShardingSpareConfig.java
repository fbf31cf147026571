/*
 * Builds the sharded data source the module runs on and, in the same bean method, publishes
 * settings into static fields that other classes read. One pool is made per configured name, and
 * the pools are wrapped into a ShardingDataSource stored on ShardingDataCompareUtil. Settings are
 * then copied from the environment, and last, master/replica rules derived from connSize are
 * stored on ShardingPreparedStatement. Code reading these statics must run after this bean exists.
 */
package com.zalmevel.shardingspare.config;

import com.zalmevel.shardingspare.util.CheckMasterSlave;
import com.zalmevel.shardingspare.util.ShardingDataCompareUtil;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.shardingsphere.api.config.masterslave.MasterSlaveRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.ShardingRuleConfiguration;
import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.ShardingDataSource;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.statement.ShardingPreparedStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 启动配置：数据源、分表参数、读写分离规则
 */
@Configuration
public class ShardingSpareConfig {

    /**
     * Logs to a fixed logger name rather than the class name, so these lines follow that logger's
     * configuration.
     */
    private static final Logger logger = LoggerFactory.getLogger("sys.sharding.log");

    /**
     * Builds one pool for each name in spring.shardingsphere.datasource.names (masters first, then
     * their replicas in the same order) and fills the static settings every job reads.
     */
    @Bean
    public ShardingDataSource shardingDataSource(Environment env) {
        // LinkedHashMap keeps the configured order, so the logged key set lists the pools as
        // named.
        Map<String, DataSource> dataSourceMap = new LinkedHashMap<>();
        // Trims the whole value, then splits on commas with any spaces around them; e.g. " ds0 ,
        // ds1" gives ds0 and ds1. A missing jdbc-url stops startup, while a missing username or
        // password is passed on as null.
        String[] names = env.getRequiredProperty("spring.shardingsphere.datasource.names").trim().split("\\s*,\\s*");
        for (String name : names) {
            String prefix = "spring.shardingsphere.datasource." + name + ".";
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setPoolName(name);
            dataSource.setJdbcUrl(env.getRequiredProperty(prefix + "jdbc-url"));
            dataSource.setUsername(env.getProperty(prefix + "username"));
            dataSource.setPassword(env.getProperty(prefix + "password"));
            dataSourceMap.put(name, dataSource);
        }
        ShardingDataSource shardingDataSource = new ShardingDataSource(dataSourceMap);
        ShardingDataCompareUtil.shardingDataSource = shardingDataSource;

        // Every setting below has a default, so an absent property gives an empty string, false or
        // zero; only the names and URLs are required.
        ShardingEnvironmentConstant.applicationName = env.getProperty("spring.application.name", "");
        ShardingEnvironmentConstant.enableCompareEnable = env.getProperty("weaver.props.enableCompareEnable", Boolean.class, false);
        ShardingEnvironmentConstant.enableSpareTable = env.getProperty("weaver.props.enableSpareTable", Integer.class, 0);
        ShardingEnvironmentConstant.moduleName = env.getProperty("weaver.props.moduleName", "");
        // Defaults to the number of names, so with no explicit value the replica loop looks past
        // the last pool and adds no rule; e.g. ds0,ds1 give connSize 2, and the loop looks for ds2
        // and ds3.
        ShardingEnvironmentConstant.connSize = env.getProperty("weaver.props.connSize", Integer.class, names.length);
        ShardingEnvironmentConstant.delayTime = env.getProperty("weaver.props.delayTime", Integer.class, 0);
        ShardingEnvironmentConstant.migrationTime = env.getProperty("weaver.props.migrationTime", "");
        // Binds every historymap entry as a table-to-key pair, or an empty map when none is set;
        // copying into a LinkedHashMap keeps the map writable and in bound order.
        ShardingEnvironmentConstant.historyMap = new LinkedHashMap<>(Binder.get(env)
            .bind("weaver.props.historymap", Bindable.mapOf(String.class, String.class)).orElse(Collections.emptyMap()));
        CheckMasterSlave.slaveLimitTime = env.getProperty("weaver.props.slaveLimitTime", Integer.class, 0);

        // ds(i + connSize) is the replica of master dsi; masters without one get no rule.
        int connSize = ShardingEnvironmentConstant.connSize;
        ShardingRuleConfiguration ruleConfiguration = new ShardingRuleConfiguration();
        for (int i = 0; i < connSize; i++) {
            String slaveName = "ds" + (i + connSize);
            if (dataSourceMap.containsKey(slaveName)) {
                ruleConfiguration.getMasterSlaveRuleConfigs().add(
                    new MasterSlaveRuleConfiguration("ms" + i, "ds" + i, Collections.singletonList(slaveName)));
            }
        }
        // With connSize 2 and pools ds0 to ds3 this holds ms0 (ds0 to ds2) and ms1 (ds1 to ds3);
        // the replica lag check reads its rules from here.
        ShardingPreparedStatement.shardingRuleBak = ruleConfiguration;

        // Logs the pool names, connSize and rule count, then every setting taken, so startup
        // output shows the values in effect.
        logger.info("ShardingSpareConfig dataSources===>{}===>{}===>{}", dataSourceMap.keySet(), connSize,
            ruleConfiguration.getMasterSlaveRuleConfigs().size());
        logger.info("ShardingSpareConfig settings===>{}===>{}===>{}===>{}===>{}===>{}===>{}===>{}",
            ShardingEnvironmentConstant.applicationName, ShardingEnvironmentConstant.moduleName,
            ShardingEnvironmentConstant.enableCompareEnable, ShardingEnvironmentConstant.enableSpareTable,
            ShardingEnvironmentConstant.delayTime, ShardingEnvironmentConstant.migrationTime,
            ShardingEnvironmentConstant.historyMap, CheckMasterSlave.slaveLimitTime);
        return shardingDataSource;
    }
}
