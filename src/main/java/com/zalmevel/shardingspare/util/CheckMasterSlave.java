/*
 * Every 30 seconds, while the backup sharding rule has master-slave configurations, this measures
 * each slave's replication lag with "show slave status". When the lag is above slaveLimitTime, it
 * adds the paired master's name to DataUtil.closeMasterSlaveRouterList. Data sources are paired by
 * name: the first half, ds0 to ds(n-1), are masters, and the second half are their slaves in the
 * same order. Names are only ever added to the list here, never removed.
 */
package com.zalmevel.shardingspare.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.shardingsphere.api.util.DataUtil;
import org.apache.shardingsphere.api.util.ShardingUtils;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.statement.ShardingPreparedStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix="weaver",name="shardingspare.enabled",havingValue="true",matchIfMissing = false)
public class CheckMasterSlave {
    /**
     * Lag limit in seconds. While this is 0 or less, no slave is queried at all, and the job only
     * logs each pair.
     */
    public static int slaveLimitTime = 0;
    private static final Logger logger = LoggerFactory.getLogger("sys.sharding.log");

    @Scheduled(fixedRate = 30000)
    public void checkData() {
        //判断是否开启读写分离，并且规则不为空
        if (ShardingPreparedStatement.shardingRuleBak!=null && ShardingPreparedStatement.shardingRuleBak.getMasterSlaveRuleConfigs().size()>0){
            //获取配置文件中的多个数据源
            Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
            // Pairing example: with 4 data sources, masterSize is 2, so ds0 pairs with ds2 and ds1
            // pairs with ds3. With 5 data sources, masterSize is still 2, and ds4 is never
            // checked.
            int masterSize=dataSourceMap.size()/2;
            for (int i = 0; i < masterSize; i++) {
                String dsName="ds"+i;
                String slaveName="ds"+(i+masterSize);
                logger.info("checkData start===>{}===>{}===>{}",dsName,slaveName,slaveLimitTime);
                if (slaveLimitTime>0){
                    //获取配置文件中的数据源
                    DataSource dataSource =  dataSourceMap.get(slaveName);
                    Connection conn = null;
                    PreparedStatement pst = null;
                    ResultSet rs = null;
                    try {
                        conn = dataSource.getConnection();
                        String selectSql="show slave status";
                        pst = conn.prepareStatement(selectSql);
                        //获取表的数据
                        rs = pst.executeQuery();
                        // If there is no status row, the lag stays at 0 and the master is not
                        // flagged. A NULL lag (replication stopped) counts as beyond any limit.
                        int secondsBehindMaster=0;
                        if (rs.next()){
                            secondsBehindMaster=rs.getObject("Seconds_Behind_Master")==null?Integer.MAX_VALUE:rs.getInt("Seconds_Behind_Master");
                        }
                        // The comparison is strict, so a lag equal to the limit leaves routing
                        // alone. The contains check keeps each master name in the list only once.
                        if (secondsBehindMaster>slaveLimitTime && !DataUtil.closeMasterSlaveRouterList.contains(dsName)){
                            logger.info("checkData delay===>{}===>{}===>{}===>{}",dsName,slaveName,secondsBehindMaster,DataUtil.closeMasterSlaveRouterList);
                            DataUtil.closeMasterSlaveRouterList.add(dsName);
                        }
                    }catch (Exception e){
                        // A failure on one pair is logged, and the loop carries on with the next
                        // pair.
                        logger.error("CheckMasterSlave checkData error===>{}===>{}===>{}",dsName,slaveName,e.getMessage());
                    }finally {
                        // Result set, statement and connection are closed for every pair, whether
                        // the query succeeded or failed.
                        ShardingUtils.closeAll(rs,pst,conn);
                    }
                }

            }
        }

    }
}
