/*
 * Queries tenant data through an RPC reference to RemoteTenantService and logs the sharding
 * routing state kept in static fields of ShardingPreparedStatement on a timer. The bean is only
 * created when the property weaver.shardingspare.enabled is "true"; if the property is absent, it
 * is not created. getKeyList returns every tenant key. qryAllTenantInfo pages through all tenant
 * records and builds a map from each uppercased key to a time in epoch milliseconds, skipping keys
 * that vipKeyMap already holds.
 */
package com.zalmevel.shardingspare.service;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.framework.rpc.annotation.RpcReference;
import com.zalmevel.teams.api.remote.RemoteTenantService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.shardingsphere.shardingjdbc.jdbc.core.statement.ShardingPreparedStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 远程查询租户信息
 */
@Component("ShardingRemoteTenantService")

@ConditionalOnProperty(prefix="weaver",name="shardingspare.enabled",havingValue="true",matchIfMissing = false)
public class ShardingRemoteTenantService {

    /**
     * Filled in by RPC injection; getKeyList checks it for null before use, but qryAllTenantInfo
     * does not.
     */
    @RpcReference
    protected RemoteTenantService remoteTenantService;



    public static List<String> list=null;
    private final Logger logger = LoggerFactory.getLogger(ShardingRemoteTenantService.class);


    /**
     * When the RPC reference is null, this logs an error and returns an empty list. Otherwise it
     * returns the remote result and logs its size.
     */
    public List<String> getKeyList() {
        List<String> keyList=new ArrayList<String>();
        if (remoteTenantService != null) {
            keyList= remoteTenantService.qryAllTenantKey();
            logger.info("remoteTenantService keyList===>{}", keyList.size());
        }else{
            logger.error("remoteTenantService is null!!!");
        }
        return  keyList;
    }

    public HashMap<String, Long> qryAllTenantInfo(HashMap<String, String> vipKeyMap) {
        HashMap<String, Long> resultMap = new HashMap<String, Long>();
        // A first call with page size 1 and page 1 is made only to read totalCount from the
        // response body. The loop below passes the page size first and the page number second.
        JSONObject jsonObject = this.remoteTenantService.qryAllTenantInfoWithPage(1L, 1L);
        HashMap hashMap = (HashMap) jsonObject.get("body");
        Long totalCount = (Long) hashMap.get("totalCount");
        // Page count is totalCount / 1000 + 1 in integer division. For example, 2,500 tenants give
        // 2 + 1 = 3 pages of 1,000, and 2,000 tenants also give 3 pages.
        int size = (int) (totalCount / 1000L + 1L);
        for (int i = 1; i <= size; i++) {
            JSONObject pageObject = this.remoteTenantService.qryAllTenantInfoWithPage(1000L, (long) i);
            HashMap dataMap = (HashMap) pageObject.get("body");
            ArrayList<JSONObject> tenantList = (ArrayList) dataMap.get("datas");
            for (JSONObject jb : tenantList) {
                Iterator keys = jb.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Each field name of each tenant object is uppercased and skipped if vipKeyMap
                    // holds it. Otherwise its value is read as a date and stored as epoch
                    // milliseconds. A name seen again on a later record overwrites the earlier
                    // value.
                    if (vipKeyMap.get(key.toUpperCase()) == null) {
                        resultMap.put(key.toUpperCase(),jb.getDate(key).getTime());
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * This runs daily at 04:00, and its twin below runs at 22:00. Both log the current vipKeyMap
     * and allKeySet.
     */
    @Scheduled(cron = "0 0 4 * * ?")
    public void printShardingRuleAM() {
        logger.info("printShardingRuleAM111--->{}",ShardingPreparedStatement.vipKeyMap);
        logger.info("printShardingRuleAM222--->{}",ShardingPreparedStatement.allKeySet);
    }
    @Scheduled(cron = "0 0 22 * * ?")
    public void printShardingRulePM() {
        logger.info("printShardingRulePM111--->{}",ShardingPreparedStatement.vipKeyMap);
        logger.info("printShardingRulePM222--->{}",ShardingPreparedStatement.allKeySet);
    }

    @Scheduled(cron = "0 0/30 * * * ? ")
    public void printShardingRule(){
    }

}
