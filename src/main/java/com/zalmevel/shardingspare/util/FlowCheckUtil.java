/*
 * Decides whether flow SQL runs against the live tables or their "_all" backup copies, and runs
 * the scheduled jobs that copy old requests into those copies and delete them from the live
 * tables. The decision rests on two static values: requestId, the largest request id created on or
 * before a cutoff, and time, that cutoff as a midnight timestamp. checkRequestId recomputes both
 * each midnight and before each cleanup; until it first succeeds, requestId is 0 and time is null.
 * conversionSql and conversionDMLSql read hints from the common context and call autoReplace to
 * swap table names, and checkDataExist looks up the live wfc_requestbase on data sources ds0 to
 * ds(connSize-1). Settings sit in the sharding_history_spare row for module 'flow' and are cached
 * in ShardingEnvironmentConstant; the reads use ds0 only, while the writes go to every data
 * source.
 */
package com.zalmevel.shardingspare.util;

import com.zalmevel.common.distribution.lock.DistributionLockInterface;
import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.framework.spring.annotation.AopClass;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.apache.shardingsphere.api.util.ShardingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@AopClass()
public class FlowCheckUtil {

    /**
     * Guards clearData against running twice in the trigger minute: checkRequestId sets it to
     * true, and clearData sets it to false right after its own call to checkRequestId. The
     * 30-second timer can therefore fire again in the same minute without effect, and the flag is
     * reset by the next midnight run.
     */
    public static Boolean startClear = true;

    /**
     * Read by checkRequestId to find the largest request id at or before the cutoff date.
     */
    private static String checkTableName = "wfc_requestbase_all";

    //已建立备份表的数据的临界点
    private static String time;

    /**
     * 以RequestID为切分点
     * 如果有大于该值的请求传入，参与分表的SQL语句直接使用单表查询
     */
    private static Long requestId = 0L;

    public static Long getRequestId() {
        return requestId;
    }

    /**
     * FlowCheckUtil日志
     */
    private static final Logger logger = LoggerFactory.getLogger("sys.sharding.log");

    /**
     * SPARE_TABLE_THREAD_LOCAL 流程分表判断标识
     */
    private static final ThreadLocal<Boolean> SPARE_TABLE_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Used only by clearData, so that the copy-and-delete work runs on whichever node wins the
     * lock.
     */
    @Autowired
    private DistributionLockInterface distributionLock;

    /**
     * 获取SPARE_TABLE_THREAD_LOCAL
     *
     * @return ThreadLocal<Boolean> SPARE_TABLE_THREAD_LOCAL
     */
    public static ThreadLocal<Boolean> getSpareTableThreadLocal() {
        return SPARE_TABLE_THREAD_LOCAL;
    }

    /**
     * Reads spare_time from ds0 into the shared cache; each returned row overwrites the previous
     * one, so the last row wins. When the query fails or returns nothing, the old cached value
     * stays. The string is then parsed as a decimal, for example "1.5" gives 1.5, and a value that
     * does not parse raises NumberFormatException to the caller.
     */
    public static double getSpareTime(){
        String selectSql = "select spare_time from sharding_history_spare where module_name='flow'";
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            logger.info("getSpareTime===>{}", ShardingEnvironmentConstant.spareCacheTime);
            Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
            conn = dataSourceMap.get("ds0").getConnection();
            pst = conn.prepareStatement(selectSql);
            rs = pst.executeQuery();
            while (rs.next()) {
                ShardingEnvironmentConstant.spareTime = rs.getString("spare_time");
            }
        }catch (Exception e){
            logger.error("getSpareTime error===>{}===>{}", ShardingEnvironmentConstant.spareTime,e.toString());
        }finally {
            ShardingUtils.closeAll(rs, pst, conn);
        }
        return Double.valueOf(ShardingEnvironmentConstant.spareTime);
    }

    /**
     * Same pattern as getSpareTime, but for spare_cache_time. checkRequestId calls it first and
     * copies the result into spare_time, so a value staged here takes effect at the next run.
     */
    public static double getSpareCacheTime(){
        String selectSql = "select spare_cache_time from sharding_history_spare where module_name='flow'";
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            logger.info("getSpareCacheTime===>{}", ShardingEnvironmentConstant.spareCacheTime);
            Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
            conn = dataSourceMap.get("ds0").getConnection();
            pst = conn.prepareStatement(selectSql);
            rs = pst.executeQuery();
            while (rs.next()) {
                ShardingEnvironmentConstant.spareCacheTime = rs.getString("spare_cache_time");
            }
        }catch (Exception e){
            logger.error("getSpareCacheTime error===>{}===>{}", ShardingEnvironmentConstant.spareCacheTime,e.toString());
        }finally {
            ShardingUtils.closeAll(rs, pst, conn);
        }
        return Double.valueOf(ShardingEnvironmentConstant.spareCacheTime);
    }

    /**
     * Updates the cache before the database, then writes spare_cache_time to each data source in
     * turn. A failure on one source is logged and the loop moves on, so the sources can end up
     * holding different values. spare_time itself is not touched here; it follows at the next
     * checkRequestId run.
     */
    public static void setSpareTime(String timeStr){
        ShardingEnvironmentConstant.spareCacheTime=timeStr;
        Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
        for(int i=0;i<ShardingEnvironmentConstant.connSize;i++) {
            String dsName = "ds"+i;
            Connection conn = null;
            PreparedStatement pst = null;
            try {
                conn = dataSourceMap.get(dsName).getConnection();
                String updateSql = "update sharding_history_spare set spare_cache_time = ? where module_name='flow'";
                pst = conn.prepareStatement(updateSql);
                pst.setString(1,timeStr);
                pst.executeUpdate();
            }catch (Exception e){
                logger.error("FlowCheckUtil setSpareTime updateSpare error===>{}===>{}", dsName, e.getMessage());
            }finally {
                ShardingUtils.closeAll(null, pst, conn);
            }
        }
    }


    /**
     * 获取分表状态
     * @return ShardingEnvironmentConstant.enableSpareTable
     */
    public static Integer getEnableSpareTable() {
        // checkRequestId and clearData act only when this value is 2.
        return ShardingEnvironmentConstant.enableSpareTable;
    }

    public static void openSpareTable() {
    }

    /**
     * 判断断当前ID是否需要分表执行
     * 不分表返回0，分表返回1
     *
     * @param id 当前ID
     * @return 判断结果
     */
    public static Integer checkTableByID(Long id) {
        if (id > requestId || checkDataExist(id)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Ids above the cutoff are marked 0 straight away, and only the rest go to the database, all
     * in one IN list per data source. The returned map is the one filled in by checkDataExistList.
     */
    public static HashMap<Long, Integer> checkTableByIDList(List<Long> idList) {
        HashMap<Long, Integer> resultMap = new HashMap<Long, Integer>();
        List<Long> list = new ArrayList<Long>();
        for (Long id : idList) {
            if (id > requestId){
                resultMap.put(id,0);
            }else{
                list.add(id);
            }
        }
        resultMap = checkDataExistList(list,resultMap);
        return resultMap;
    }

    /**
     * Compares the create time with the cutoff, both parsed with the same pattern. A create time
     * even one second later gives 0, while an equal or earlier one gives 1. A new SimpleDateFormat
     * is built per call because that class keeps mutable state and is not thread-safe.
     */
    public static Integer checkTableByTime(String createTime) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            //获取同步的最大临界时间
            Date timeData = dateFormat.parse(time);
            //解析创建时间
            Date createTimeDate = dateFormat.parse(createTime);
            //  如果判断的时间  大于 最大临界时间
            if (createTimeDate.getTime() > timeData.getTime()) {
                //不分表
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // No cutoff yet or an unreadable create time: the live table, as conversionSql does.
            return 0;
        }
        //分表
        return 1;
    }

    /**
     * Returns the cached migration time after refreshing it from ds0. It keeps the old value on
     * failure or when no row comes back, and it is the "HH:mm" string that clearData splits.
     */
    public static String getMigrationTime(){
        String selectSql = "select migration_time from sharding_history_spare where module_name='flow'";
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            logger.info("getMigrationTime===>{}", ShardingEnvironmentConstant.migrationTime);
            Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
            conn = dataSourceMap.get("ds0").getConnection();
            pst = conn.prepareStatement(selectSql);
            rs = pst.executeQuery();
            while (rs.next()) {
                ShardingEnvironmentConstant.migrationTime = rs.getString("migration_time");
            }
        }catch (Exception e){
            logger.error("getSpareTime error===>{}===>{}", ShardingEnvironmentConstant.migrationTime,e.toString());
        }finally {
            ShardingUtils.closeAll(rs, pst, conn);
        }
        return ShardingEnvironmentConstant.migrationTime;
    }

    /**
     * The value is trimmed before it is written to each data source. The cache is updated after
     * the loop whether or not the writes succeeded, so this node uses the new time even if some
     * sources kept the old one.
     */
    public static void updateMigrationTime(String time){
        String updateSql = "update sharding_history_spare set migration_time = ?  where module_name='flow'";
        Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
        for(int i=0;i<ShardingEnvironmentConstant.connSize;i++) {
            String dsName = "ds"+i;
            Connection conn = null;
            PreparedStatement pst = null;
            try {
                conn = dataSourceMap.get(dsName).getConnection();
                pst = conn.prepareStatement(updateSql);
                pst.setString(1, time.trim());
                pst.executeUpdate();
            }catch (Exception e){
                logger.error("FlowCheckUtil updateMigrationTime error===>{}===>{}", dsName, e.getMessage());
            }finally {
                ShardingUtils.closeAll(null, pst, conn);
            }
        }
        ShardingEnvironmentConstant.migrationTime=time.trim();
    }


    /**
     * Checks hints in a fixed order. An explicit DML spare type comes first: "0" keeps the SQL and
     * "1" rewrites it to _all, while any other value changes nothing. Next is a request id: -1, an
     * id above the cutoff, or an id still live keeps the SQL, and any other id rewrites it. With
     * neither hint the SQL is returned unchanged, unlike conversionSql. The request id must be
     * held in the context as a String, or the cast throws.
     */
    public static String conversionDMLSql(String sql) {
        if(WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType()!=null&&!WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType().toString().trim().equals("")){
            String type = WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType().toString();
            if(type.equals("0")){
                logger.info("FlowCheckUtil type conversionDMLSql is nowTable--->{}--->{}", type , sql );
            }else if(type.equals("1")){
                logger.info("FlowCheckUtil type conversionDMLSql is allTable--->{}--->{}", type , sql );
                sql = autoReplace(sql);
            }
        }else if(WeaverCommonContext.getCommonContext().getKeyWfcRequestId()!=null&&!WeaverCommonContext.getCommonContext().getKeyWfcRequestId().toString().trim().equals("")){
            Long appointRequestID = Long.valueOf((String) WeaverCommonContext.getCommonContext().getKeyWfcRequestId());
            if (appointRequestID == -1 || appointRequestID > requestId || checkDataExist(appointRequestID)){
                logger.info("FlowCheckUtil conversionDMLSql conversionSql is nowTable--->{}--->{}--->{}", appointRequestID ,requestId, sql );
            }else{
                sql = autoReplace(sql);
                logger.info("FlowCheckUtil conversionDMLSql conversionSql is allTable--->{}--->{}--->{}", appointRequestID ,requestId, sql );
            }
        }
        return sql;
    }


    /**
     * Applies the same order as conversionDMLSql but reads the non-DML spare type, treats -1 as an
     * ordinary id that goes through the database lookup, and adds a create-time branch. When no
     * hint at all is present, it rewrites to the _all tables.
     */
    public static String conversionSql(String sql) {
        // The call stack is joined on every call but is only logged by the final fallback branch,
        // so that unhinted callers can be traced.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuffer stackTraceSB = new StringBuffer();
    	for(StackTraceElement stackTraceElement : stackTrace) {
        	if (stackTraceSB.length() > 0) {
        		stackTraceSB.append(System.getProperty("line.separator"));
    		}
        	stackTraceSB.append(stackTraceElement);
        }
        if(WeaverCommonContext.getCommonContext().getKeyWfcSpareType()!=null&&!WeaverCommonContext.getCommonContext().getKeyWfcSpareType().toString().trim().equals("")){
            String type = WeaverCommonContext.getCommonContext().getKeyWfcSpareType().toString();
            if(type.equals("0")){
                logger.info("FlowCheckUtil type conversionSql is nowTable--->{}--->{}", type , sql );
            }else if(type.equals("1")){
                logger.info("FlowCheckUtil type conversionSql is allTable--->{}--->{}", type , sql );
                sql = autoReplace(sql);
            }
        }else if(WeaverCommonContext.getCommonContext().getKeyWfcRequestId()!=null&&!WeaverCommonContext.getCommonContext().getKeyWfcRequestId().toString().trim().equals("")){
            Long appointRequestID = Long.valueOf((String) WeaverCommonContext.getCommonContext().getKeyWfcRequestId());
            if (appointRequestID > requestId || checkDataExist(appointRequestID)){
                logger.info("FlowCheckUtil appointRequestID conversionSql is nowTable--->{}--->{}--->{}", appointRequestID ,requestId, sql );
            }else{
                sql = autoReplace(sql);
                logger.info("FlowCheckUtil appointRequestID conversionSql is allTable--->{}--->{}--->{}", appointRequestID ,requestId, sql );
            }
        }else if(WeaverCommonContext.getCommonContext().getKeyWfcCreateTime()!=null&&!WeaverCommonContext.getCommonContext().getKeyWfcCreateTime().toString().trim().equals("")){
            String createTime =  WeaverCommonContext.getCommonContext().getKeyWfcCreateTime().toString();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // When the cutoff is still null or the create time does not match the pattern, the
            // error is logged and the SQL stays on the live tables.
            try {
                //获取同步的最大临界时间
                Date timeData = dateFormat.parse(time);
                //解析创建时间
                Date createTimeDate = dateFormat.parse(createTime);
                //  如果判断的时间  大于 最大临界时间
                if (createTimeDate.getTime() > timeData.getTime()) {
                    logger.info("FlowCheckUtil createTime conversionSql is nowTable--->{}--->{}--->{}", createTimeDate.getTime() ,timeData.getTime(), sql );
                }else{
                    sql = autoReplace(sql);
                    logger.info("FlowCheckUtil createTime conversionSql is allTable--->{}--->{}--->{}", createTimeDate.getTime() ,timeData.getTime(), sql );
                }
            } catch (Exception e) {
                logger.error("FlowCheckUtil getKeyWfcCreateTime error--->{}--->{}", sql ,e);
            }
        }else{
            logger.info("FlowCheckUtil checkContainsTable is null--->{}--->{}",sql,stackTraceSB.toString());
            sql = autoReplace(sql);
        }
        return sql;
    }

    //将SQL中参与分表的表名替换为对应的_all备份表
    public static String autoReplace(String sql) {
        for (  Map.Entry<String, String> entry : ShardingEnvironmentConstant.historyMap.entrySet()) {
            String tableName = entry.getKey();
            sql = sql.replaceAll(" " + tableName.toLowerCase() + " ", " " + tableName.toLowerCase() + "_all ");
            sql = sql.replaceAll(" " + tableName.toLowerCase() + ",", " " + tableName.toLowerCase() + "_all,");
            sql = sql.replaceAll("," + tableName.toLowerCase() + " ", "," + tableName.toLowerCase() + "_all ");
            sql = sql.replaceAll("," + tableName.toLowerCase() + ",", "," + tableName.toLowerCase() + "_all,");
            sql = sql.replaceAll(" " + tableName.toUpperCase() + " ", " " + tableName.toUpperCase() + "_ALL ");
            sql = sql.replaceAll(" " + tableName.toUpperCase() + ",", " " + tableName.toUpperCase() + "_ALL,");
            sql = sql.replaceAll("," + tableName.toUpperCase() + " ", "," + tableName.toUpperCase() + "_ALL ");
            sql = sql.replaceAll("," + tableName.toUpperCase() + ",", "," + tableName.toUpperCase() + "_ALL,");
        }
        return sql;
    }

  /**
   * Queries every data source without stopping at the first hit and returns true if any of them
   * has the row. A source that errors is logged and counts as not found.
   */
  public static boolean checkDataExist(Long id){
    boolean check = false;
    Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
    for(int i=0;i<ShardingEnvironmentConstant.connSize;i++) {
      String dsName = "ds"+i;
      Connection conn = null;
      PreparedStatement pst = null;
      try {
        conn = dataSourceMap.get(dsName).getConnection();
        String checkSql = "select 1 from wfc_requestbase where requestid = " + id;
        pst = conn.prepareStatement(checkSql);
        ResultSet rs = pst.executeQuery();
        while (rs.next()) {
          check = true;
        }
      } catch (Exception e) {
        logger.error("FlowCheckUtil checkDataExist error===>{}===>{}", dsName, e.getMessage());
      } finally {
        ShardingUtils.closeAll(null, pst, conn);
      }
    }
    return check;
  }


    /**
     * Mutates both arguments. Each id found on any source is set to 0 and removed from idList, and
     * whatever is left afterwards is set to 1. For example, ids [10, 20] with 10 found on ds1 give
     * {10: 0, 20: 1}. Because id is a Long, remove takes the Object overload and removes by value,
     * not by index.
     */
    public static HashMap<Long,Integer> checkDataExistList(List<Long> idList,HashMap<Long, Integer> resultMap){
        Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
        String idStr = StringUtils.join(idList.toArray(), ",");
        for(int i=0;i<ShardingEnvironmentConstant.connSize;i++) {
            String dsName = "ds"+i;
            Connection conn = null;
            PreparedStatement pst = null;
            try {
                conn = dataSourceMap.get(dsName).getConnection();
                String checkSql = "select requestid from wfc_requestbase where requestid in (" + idStr+")";
                pst = conn.prepareStatement(checkSql);
                ResultSet rs = pst.executeQuery();
                while (rs.next()) {
                    Long id = rs.getLong("requestid");
                    resultMap.put(id,0);
                    idList.remove(id);
                }
            }catch (Exception e){
                logger.error("FlowCheckUtil checkDataExist error===>{}===>{}", dsName, e.getMessage());
            }finally {
                ShardingUtils.closeAll(null, pst, conn);
            }
        }
        for(Long id:idList){
            resultMap.put(id,1);
        }
        return resultMap;
    }


    /**
     * Refreshes the backup copies of the given requests. For each historyMap entry (the table,
     * then its key column) and each data source, it collects the row keys, deletes those keys from
     * the _all table and copies the current live rows back in. No transaction is opened here, and
     * an error skips the rest of that table on that source only.
     */
    public  void  syncDataByRequestIdList(List<Long> requestIdList){
        Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
        String requestIdStr = StringUtils.join(requestIdList.toArray(), ",");
        for(  Map.Entry<String, String> entry : ShardingEnvironmentConstant.historyMap.entrySet()) {
            String tableName = entry.getKey();
            String keyStr = entry.getValue();
            logger.info("syncDataByRequestIdList===>{}===>{}===>{}===>{}",tableName,keyStr,ShardingEnvironmentConstant.connSize,requestIdList);
            for (int i = 0; i < ShardingEnvironmentConstant.connSize; i++) {
                String dsName = "ds" + i;
                Connection conn = null;
                PreparedStatement pst = null;
                ResultSet rs = null;
                try {
                    conn = dataSourceMap.get(dsName).getConnection();
                    // The key column is aliased to "id", so the read below works whatever the key
                    // column is called.
                    String selectIdSql = "select "+keyStr+" id from "+tableName+" where requestId in("+requestIdStr+")";
                    logger.info("syncDataByRequestIdList selectIdSql===>{}===>{}",dsName,selectIdSql);
                    pst = conn.prepareStatement(selectIdSql);
                    rs = pst.executeQuery();
                    List<Long> idList =  new ArrayList<>();
                    while (rs.next()) {
                        Long id = rs.getLong("id");
                        idList.add(id);
                    }
                    // With no matching rows the delete and insert are skipped, which avoids an
                    // empty IN list.
                    if(idList.size()>0){
                        String idStr = StringUtils.join(idList.toArray(),",");
                        String deleteSql = "delete from "+tableName+"_all where "+keyStr+" in("+idStr+")";
                        logger.info("syncDataByRequestIdList deleteSql===>{}===>{}",dsName,deleteSql);
                        pst = conn.prepareStatement(deleteSql);
                        pst.executeUpdate();
                        String insertSql = "insert into "+tableName+"_all select * from "+tableName+" where "+keyStr+" in("+idStr+")";
                        logger.info("syncDataByRequestIdList sql===>{}===>{}",dsName,insertSql);
                        pst = conn.prepareStatement(insertSql);
                        pst.executeUpdate();
                    }
                } catch (Exception e) {
                    logger.info("syncDataByRequestIdList error===>{}===>{}===>{}",dsName,tableName,e.getMessage());
                } finally {
                    ShardingUtils.closeAll(rs, pst, conn);
                }
            }
        }
    }


    /**
     * 刷新备份时间，并按备份时间重新计算可迁移数据的最大requestid
     */
    @Scheduled(cron = "0 0 0 * * ?")
    public void checkRequestId() {
	startClear = true;
	if(ShardingEnvironmentConstant.enableSpareTable==2&&ShardingEnvironmentConstant.moduleName.equals("flow"))
	{
	try{
        //拿到缓存时间
	    getSpareCacheTime();
	    //赋值缓存时间到系统时间中
        ShardingEnvironmentConstant.spareTime=ShardingEnvironmentConstant.spareCacheTime;
        Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
        for(int i=0;i<ShardingEnvironmentConstant.connSize;i++) {
          String dsName = "ds"+i;
          Connection conn = null;
          PreparedStatement pst = null;
          try {
            conn = dataSourceMap.get(dsName).getConnection();
            String updateSql = "update sharding_history_spare set spare_time = ?  where module_name='flow'";
            pst = conn.prepareStatement(updateSql);
            pst.setString(1,ShardingEnvironmentConstant.spareTime);
            pst.executeUpdate();
          }catch (Exception e){
            logger.error("FlowCheckUtil checkRequestId updateSpare error===>{}===>{}", dsName, e.getMessage());
          }finally {
            ShardingUtils.closeAll(null, pst, conn);
          }
        }
        logger.info("FlowCheckUtil start checkRequestId===>{}===>{}",ShardingEnvironmentConstant.spareTime,requestId);
        if(StringUtils.isNotEmpty(ShardingEnvironmentConstant.spareTime))
        {
            // The part before the dot is a number of years back. The digits after it are read as
            // one integer and multiplied by 12/10 with integer division to get months. For
            // example, "1.5" gives -1 year and -5*12/10 = -6 months, while "1.3" gives -36/10 = -3
            // months.
            String[] split = ShardingEnvironmentConstant.spareTime.split("\\.");
            Calendar calendar = Calendar.getInstance();
            // The digits in the pattern are not format letters, so they are written out literally
            // and the cutoff always falls at midnight of the computed day.
            DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            calendar.setTime(new Date());
            if(split.length==1)
            {
                int year = Integer.valueOf("-"+split[0]);
                calendar.add(Calendar.YEAR,year);
            }
            else if (split.length==2)
            {
                int year=Integer.valueOf("-"+split[0]);
                //计算月
                int month = Integer.valueOf("-"+split[1])*12/10;
                calendar.add(Calendar.YEAR,year);
                calendar.add(Calendar.MONTH,month);
            }
            String dateTime = dFormat.format(calendar.getTime());
            time = dateTime;
            // Run on each data source, keeping the largest result. An empty table returns SQL
            // NULL, which getLong reads as 0, so requestId is left unchanged.
            String sql = "select max(requestid) id from "+checkTableName+" where create_time <= '"+dateTime+"'" ;
            for(int i=0;i<ShardingEnvironmentConstant.connSize;i++){
              String dsName = "ds"+i;
              Connection conn = null;
              PreparedStatement pst = null;
              try {
                conn = dataSourceMap.get(dsName).getConnection();
                pst = conn.prepareStatement(sql);
                ResultSet rs = pst.executeQuery();
                while (rs.next()) {
                  Long id = rs.getLong("id");
                  logger.info("FlowCheckUtil get maxID===>{}===>{}===>{}", dsName, sql , id);
                  if(id > requestId) {
                    requestId = id;
                  }
                }
              }catch (Exception e){
                logger.error("FlowCheckUtil checkRequestId check error===>{}===>{}", dsName, e.getMessage());
              }finally {
                ShardingUtils.closeAll(null, pst, conn);
                logger.info("FlowCheckUtil maxID===>{}===>{}===>{}", dsName, sql , requestId);
              }
            }
        }
        logger.info("FlowCheckUtil end checkRequestId--->{}--->{}",ShardingEnvironmentConstant.spareTime,requestId);
      }catch (Exception e){
        logger.error("FlowCheckUtil checkRequestId error===>{}", e.getMessage());
      }
	}
    }


  /**
   * 备份数据
   */
  @Scheduled(fixedRate = 30000)//30s 执行一次
  public void clearData() {

      // Polled every 30 seconds. It acts only when comparison is enabled, spare tables are at
      // state 2, the module is flow and a cached migration time exists. The non-empty check uses
      // the cached value, before getMigrationTime refreshes it from ds0.
      if(ShardingEnvironmentConstant.enableCompareEnable){//没开启同步功能的模块不进行数据分表的操作
        if(ShardingEnvironmentConstant.enableSpareTable==2&&StringUtils.isNotEmpty(ShardingEnvironmentConstant.migrationTime)&&ShardingEnvironmentConstant.moduleName.equals("flow")) {
          String[] split = null;
          //获取删表的时间
          getMigrationTime();
          //这里可以兼容中英文符号
          if (ShardingEnvironmentConstant.migrationTime.contains(":")) {
            split = ShardingEnvironmentConstant.migrationTime.split(":");
          } else if (ShardingEnvironmentConstant.migrationTime.contains("：")) {
            split = ShardingEnvironmentConstant.migrationTime.split("：");
          }
          GregorianCalendar calendar = new GregorianCalendar();
          int hour = calendar.get(Calendar.HOUR_OF_DAY);
          int minute = calendar.get(Calendar.MINUTE);
          // Both 30-second ticks inside the matching minute pass the time test, so startClear is
          // what lets only the first tick through. A node that fails to get the lock below has
          // also already cleared the flag.
          if (Integer.valueOf(split[0]) == hour && Integer.valueOf(split[1]) == minute && startClear) {
            //对表进行删除和备份
            //重新获取删表时间中的requestid
            checkRequestId();
            //防止定时器重复执行删表操作
            startClear = false;
            //分布式锁操作
            String distributionLockKey = ShardingEnvironmentConstant.applicationName + "_clearData";
            Boolean successTryLock = distributionLock.isSuccessTryLock(distributionLockKey, 12000);
            if (successTryLock) {
              try {
                DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
                calendar.setTime(new Date());
                // The date is quoted as a SQL literal and is today's midnight. Base rows updated
                // since then are left in the live table.
                String dateTime = "'" + dFormat.format(calendar.getTime()) + "'";

                Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
                // Each data source is handled on its own connection, and an error on one is logged
                // before moving on to the next.
                for (int i = 0; i < ShardingEnvironmentConstant.connSize; i++) {
                  String dsName = "ds" + i;
                  Connection conn = null;
                  PreparedStatement pst = null;
                  try {
                    conn = dataSourceMap.get(dsName).getConnection();
                    for (Map.Entry<String, String> entry : ShardingEnvironmentConstant.historyMap.entrySet()) {
                      String tableName = entry.getKey();
                      if (tableName.equalsIgnoreCase("wfc_requestbase")) {
                        // Runs before auto-commit is turned off, so this copy of base rows is
                        // committed at once, separately from the deletes. The
                        // requestid-not-in-_all clause keeps a rerun from inserting duplicates.
                        String insertSql = "insert into wfc_requestbase_all select * from " + tableName + " where requestid<=" + requestId + " and flowstatus in(3,4,5) and not exists(select 1 from wfc_operate_todo t where t.requestid =  wfc_requestbase.requestid and t.delete_type = 0) and requestid not in(select requestid from " + tableName + "_all where requestid<=" + requestId + ")";
                        logger.info("clearData insertSql table===>{}===>{}===>{}", dsName, tableName, insertSql);
                        // Closes the previous statement before the variable is reused, while the
                        // connection stays open.
                        ShardingUtils.closeAll(null, pst, null);
                        pst = conn.prepareStatement(insertSql);
                        pst.executeUpdate();

                      }
                    }

                    //循环全部表的时候，批量删除
                    //设置手动提交
                    conn.setAutoCommit(false);
                    // From here the child copies and all deletes share one transaction, committed
                    // at the end of the loop. The child condition reads wfc_requestbase inside
                    // that transaction, so it sees only the base deletes already made earlier in
                    // this iteration order.
                    for (Map.Entry<String, String> entry : ShardingEnvironmentConstant.historyMap.entrySet()) {
                      String tableName = entry.getKey();
                      if (tableName.equalsIgnoreCase("wfc_requestbase")) {
                        // The 2000-row limit is worked around by running the same statement until
                        // it deletes nothing. For example, 4500 matching rows take 2000, 2000, 500
                        // and then 0, which is four executions.
                        String sqlDelete = "delete from " + tableName + " where requestid<=" + requestId + " and flowstatus in(3,4,5) and not exists(select 1 from wfc_operate_todo t where t.requestid =  wfc_requestbase.requestid and t.delete_type = 0) and update_time<= " + dateTime + " limit 2000";
                        logger.info("clearData table===>{}===>{}===>{}", dsName, tableName, sqlDelete);
                        ShardingUtils.closeAll(null, pst, null);
                        pst = conn.prepareStatement(sqlDelete);
                        boolean flag = true;
                        while (flag) {
                          flag = false;
                          int count = pst.executeUpdate();
                          //只要不是删除为0，就进入while循环，防止一次循环限制(limit 2000)导致删除不彻底
                          if (count > 0) {
                            flag = true;
                          }
                        }
                      } else {
                        // Child tables copy only rows whose request is no longer in the live
                        // wfc_requestbase, and skip ids already in _all. The copy runs here, right
                        // before the delete with the same condition, so the rows of requests deleted
                        // above are copied before they are deleted.
                        String insertSql = "insert into " + tableName + "_all select * from " + tableName + " WHERE requestid<=" + requestId + " and requestid not in (select requestid from wfc_requestbase) and id not in(select id from " + tableName + "_all where requestid<=" + requestId + ")";
                        logger.info("clearData insertSql table===>{}===>{}===>{}", dsName, tableName, insertSql);
                        ShardingUtils.closeAll(null, pst, null);
                        pst = conn.prepareStatement(insertSql);
                        pst.executeUpdate();
                        // Uses the same requestid conditions as the copy just above it, so only
                        // rows that have been copied, or were already in _all, are removed.
                        String sqlDelete = "delete from " + tableName + " WHERE requestid<=" + requestId + " and requestid not in (select requestid from wfc_requestbase) limit 2000";
                        logger.info("clearData table===>{}===>{}===>{}", dsName, tableName, sqlDelete);
                        ShardingUtils.closeAll(null, pst, null);
                        pst = conn.prepareStatement(sqlDelete);
                        boolean flag = true;
                        while (flag) {
                          flag = false;
                          int count = pst.executeUpdate();
                          //只要不是删除为0，就进入while循环
                          if (count > 0) {
                            flag = true;
                          }
                        }

                      }
                    }
                    // Commits the child copies and all batched deletes for this data source
                    // together.
                    conn.commit();
                  } catch (Exception e) {
                    logger.error("FlowCheckUtil clearData error===>{}===>{}", dsName, e.toString());
                  } finally {
                    ShardingUtils.closeAll(null, pst, conn);
                  }
                }
              } catch (Exception e) {
                logger.error("successTryLock execute error===>{}", e.toString());
              } finally {
                try {
                  // Always releases the lock, even after errors, and any error from the release
                  // itself is ignored.
                  distributionLock.unLock(distributionLockKey);
                } catch (Exception e) {

                }
              }
            } else {
              logger.error("============clearData fail tryLock============{}", distributionLockKey);
            }

          }
        }
      }
    }
}
