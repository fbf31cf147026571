/*
 * Steers document-module SQL between the original tables and their "_now" copies, and purges old
 * rows from the _now copies once a day. conversionSql and conversionDMLSql read per-request values
 * from WeaverCommonContext to decide whether to pass SQL through autoReplace, which renames every
 * table listed as a key of ShardingEnvironmentConstant.historyMap. clearData runs every 30 seconds
 * but only works during the minute given by migration_time, which getMigrationTime reads from
 * sharding_history_spare on ds0. It holds a distributed lock, then deletes expired rows in
 * 2,000-row batches on each data source. Shared state lives in static fields of
 * ShardingEnvironmentConstant.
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.apache.shardingsphere.api.util.ShardingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 文档模块 逻辑：冷热数据转换
 */
@Component
@AopClass
public class DocCheckUtil {

    /**
     * This lock keeps clearData from purging on more than one instance at the same time, because
     * all instances share one key built from the application name.
     */
    @Autowired
    private DistributionLockInterface distributionLock;

    private static final Logger logger = LoggerFactory.getLogger("sys.sharding.log");

    /**
     * The result is written into the static ShardingEnvironmentConstant.migrationTime as well as
     * returned, so clearData sees the refreshed value. If the query finds no row or throws, the
     * previous static value is returned unchanged.
     */
    public static String getMigrationTime() {
        String sql = "select migration_time from sharding_history_spare where module_name='doc'";
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            logger.info("getMigrationTime===>{}", ShardingEnvironmentConstant.migrationTime);
            //获取配置文件中的多个数据源
            Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
            //获取配置文件中的数据源
            DataSource dataSource = dataSourceMap.get("ds0");
            //把conn对象指向此数据源
            conn = dataSource.getConnection();
            //设置sql语句
            pst = conn.prepareStatement(sql);
            //获取表的数据
            rs = pst.executeQuery();
            // If several rows match, the last row read wins.
            while (rs.next()) {
                ShardingEnvironmentConstant.migrationTime = rs.getString("migration_time");
            }
        } catch (Exception e) {
            logger.error("getSpareTime error===>{}===>{}", ShardingEnvironmentConstant.migrationTime, e.toString());
        } finally {
            ShardingUtils.closeAll(rs, pst, conn);
        }
        return ShardingEnvironmentConstant.migrationTime;
    }

    /**
     * This handles write statements. If the context's DML spare type is blank, the SQL is returned
     * untouched. "1" rewrites the tables to their _now copies. "0" or any other value leaves the
     * SQL as is.
     */
    public static String conversionDMLSql(String sql) {
        if (WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType() == null || WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType().toString().trim().equals("")) {
            return sql;
        }
        String type = WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType().toString();
        if (type.equals("0")) { //操作所有表
            logger.info("DocCheckUtil type conversionDMLSql is nowTable--->{}--->{}", type, sql);
        } else if (type.equals("1")) { //操作近期表
            logger.info("DocCheckUtil type conversionDMLSql is allTable--->{}--->{}", type, sql);
            sql = autoReplace(sql);
        }
        return sql;
    }

    /**
     * Decision order for queries: a non-blank spare type in the context decides first. Failing
     * that, a non-blank create time decides. With neither, the SQL is returned unchanged.
     */
    public static String conversionSql(String sql) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuffer stackTraceSB = new StringBuffer();
        for (StackTraceElement stackTraceElement : stackTrace) {
            if (stackTraceSB.length() > 0) {
                stackTraceSB.append(System.getProperty("line.separator"));
            }
            stackTraceSB.append(stackTraceElement);
        }
        if (WeaverCommonContext.getCommonContext().getKeyWfcSpareType() == null || WeaverCommonContext.getCommonContext().getKeyWfcSpareType().toString().trim().equals("")) {
            if (WeaverCommonContext.getCommonContext().getKeyWfcCreateTime() == null || WeaverCommonContext.getCommonContext().getKeyWfcCreateTime().toString().trim().equals("")) {
                return sql;
            } else {
                String createTime = WeaverCommonContext.getCommonContext().getKeyWfcCreateTime().toString();
                // The create time must match yyyy-MM-dd HH:mm:ss. A parse failure is logged, and
                // the SQL goes back unrewritten, because the rewrite happens only after a
                // successful parse.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // 1:获取日历对象
                    GregorianCalendar nowCalendar = new GregorianCalendar();
                    //2：设置当天时间
                    nowCalendar.setTime(new Date());
                    //3：3年前的时间
                    nowCalendar.add(Calendar.YEAR, -3);
                    // The cutoff is exactly three years before now, to the second. A create time
                    // equal to the cutoff counts as old.
                    Date timeData = nowCalendar.getTime();

                    Date createTimeDate = dateFormat.parse(createTime);

                    // Only records created within the last three years, which the purge keeps in
                    // the _now tables, are pointed at them. Older ones keep the original table names.
                    if (createTimeDate.getTime() <= timeData.getTime()) { //创建时间在3年之前，查询所有表
                        logger.info("DocCheckUtil createTime conversionSql is allTable--->{}--->{}--->{}", createTimeDate.getTime(), timeData.getTime(), sql);
                    } else { // 创建时间在3年之内
                        sql = autoReplace(sql);
                        logger.info("DocCheckUtil createTime conversionSql is nowTable--->{}--->{}--->{}", createTimeDate.getTime(), timeData.getTime(), sql);
                    }
                } catch (Exception e) {
                    logger.error("DocCheckUtil getKeyWfcCreateTime error--->{}--->{}", sql, e);
                }
            }

        } else {
            // "0" keeps the original tables, "1" rewrites to the _now tables, and any other value
            // leaves the SQL unchanged.
            String type = WeaverCommonContext.getCommonContext().getKeyWfcSpareType().toString();
            if (type.equals("0")) { //操作所有表
                logger.info("DocCheckUtil type conversionSql is allTable--->{}--->{}", type, sql);
            } else if (type.equals("1")) { //操作近期表
                sql = autoReplace(sql);
                logger.info("DocCheckUtil type conversionSql is nowTable--->{}--->{}", type, sql);
            }
        }
        return sql;
    }

    /**
     * For each historyMap key, the name gets a "_now" suffix only where it is bounded on both
     * sides by a space or a comma, checked in all-lowercase and all-uppercase forms. For example,
     * with key doc_x, "select * from doc_x where" becomes "select * from doc_x_now where". A name
     * at the end of the string, next to a bracket or newline, or in mixed case stays as it is.
     */
    public static String autoReplace(String sql) {
        Set<Map.Entry<String, String>> entrySet = ShardingEnvironmentConstant.historyMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String tableName = entry.getKey();
            // replaceAll treats the first argument as a regular expression, so any regex
            // metacharacters in a table name act as patterns rather than literal text.
            sql = sql.replaceAll(" " + tableName.toLowerCase() + " ", " " + tableName.toLowerCase() + "_now ");
            sql = sql.replaceAll(" " + tableName.toLowerCase() + ",", " " + tableName.toLowerCase() + "_now,");
            sql = sql.replaceAll("," + tableName.toLowerCase() + " ", "," + tableName.toLowerCase() + "_now ");
            sql = sql.replaceAll("," + tableName.toLowerCase() + ",", "," + tableName.toLowerCase() + "_now,");
            // The uppercase forms get an uppercase "_NOW" suffix, so the rewritten name keeps the
            // case of the original.
            sql = sql.replaceAll(" " + tableName.toUpperCase() + " ", " " + tableName.toUpperCase() + "_NOW ");
            sql = sql.replaceAll(" " + tableName.toUpperCase() + ",", " " + tableName.toUpperCase() + "_NOW,");
            sql = sql.replaceAll("," + tableName.toUpperCase() + " ", "," + tableName.toUpperCase() + "_NOW ");
            sql = sql.replaceAll("," + tableName.toUpperCase() + ",", "," + tableName.toUpperCase() + "_NOW,");
        }
        return sql;
    }

    /**
     * Purging needs all of these: comparison enabled, enableSpareTable equal to 2, a non-empty
     * migration time, and the module name "doc".
     */
    @Scheduled(fixedRate = 30 * 1000L)
    public void clearData() {
        //仅在文档模块开启备用表且配置了迁移时间时执行
        boolean flag = ShardingEnvironmentConstant.enableCompareEnable && ShardingEnvironmentConstant.enableSpareTable == 2 && StringUtils.isNotEmpty(ShardingEnvironmentConstant.migrationTime);
        if (flag && ShardingEnvironmentConstant.moduleName.equals("doc")) {
            logger.info("doc clearData===>{}===>{}", ShardingEnvironmentConstant.migrationTime, ShardingEnvironmentConstant.historyMap);
            String sql = "";
            String[] split = null;
            //刷新迁移时间
            getMigrationTime();
            if (ShardingEnvironmentConstant.migrationTime.contains(":")) {
                split = ShardingEnvironmentConstant.migrationTime.split(":");
            } else if (ShardingEnvironmentConstant.migrationTime.contains("\uff1a")) {
                split = ShardingEnvironmentConstant.migrationTime.split("\uff1a");
            }
            //1:获取日历对象
            GregorianCalendar calendar = new GregorianCalendar();
            //2：获取当前小时和分钟
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Work only continues during the minute whose hour and minute match the parsed
            // migration time. For example, "3:30" runs only between 03:30:00 and 03:30:59. With a
            // 30-second rate, the job can pass this check twice in that minute.
            if (!(Integer.valueOf(split[0]) == hour && Integer.valueOf(split[1]) == minute)) {
                return; //返回
            }
            String distributionLockKey = ShardingEnvironmentConstant.applicationName + "_clearData";
            // If another holder has the lock, this round only logs an error and does nothing.
            Boolean successTryLock = distributionLock.isSuccessTryLock(distributionLockKey, 12000);
            if (successTryLock) {
                try {
                    // 1：获取配置文件中的多个数据源
                    Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
                    // 2：获取配置文件中的数据源
                    for (int i = 0; i < ShardingEnvironmentConstant.connSize.intValue(); i++) {
                        String dsName = "ds" + i;
                        Connection conn = null;
                        PreparedStatement pst = null;
                        try {
                            // 3:把conn对象指向此数据源
                            conn = dataSourceMap.get(dsName).getConnection();

                            Set<Map.Entry<String, String>> set = ShardingEnvironmentConstant.historyMap.entrySet();
                            for (Map.Entry<String, String> entry : set) {
                                String tableName = entry.getKey();
                                // doc_documentlogs keeps only rows from the last year whose
                                // operatetype is read, update, updateTitle or comment; every other
                                // table keeps three years. In the date pattern, "00:00:00" is
                                // literal text, so the cutoff is midnight of that day.
                                if (tableName.equals("doc_documentlogs")) {
                                    //1：获取日历对象
                                    GregorianCalendar nowCalendar = new GregorianCalendar();
                                    //2：设置日期格式
                                    DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
                                    //3：设置当前时间到gc中
                                    nowCalendar.setTime(new Date());
                                    // 4：减去1年
                                    nowCalendar.add(Calendar.YEAR, -1);
                                    //5：格式化时间
                                    String dateTime = "'" + dFormat.format(nowCalendar.getTime()) + "'";
                                    sql = "delete from " + tableName + "_now WHERE create_time<= " + dateTime + " or operatetype not in ('read', 'update', 'updateTitle','comment')  limit 2000";
                                } else {
                                    //1：获取日历对象
                                    GregorianCalendar nowCalendar = new GregorianCalendar();
                                    //2：设置日期格式
                                    DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
                                    //3：设置当前时间到gc中
                                    nowCalendar.setTime(new Date());
                                    // 4：减去3年
                                    nowCalendar.add(Calendar.YEAR, -3);
                                    //5：格式化时间
                                    String dateTime = "'" + dFormat.format(nowCalendar.getTime()) + "'";
                                    sql = "delete from " + tableName + "_now WHERE create_time<= " + dateTime + " limit 2000";
                                }
                                logger.info("DocCheckUtil clearData table===>{}===>{}===>{}", dsName, tableName, sql);
                                // The previous table's statement is closed before the next one is
                                // prepared, so only one statement is open per connection.
                                ShardingUtils.closeAll(null, pst, null);
                                pst = conn.prepareStatement(sql);
                                boolean hasData = true;//默认有数据
                                // The same delete runs again and again until it affects no rows.
                                // This way, all matching rows go in batches of at most 2,000.
                                while (hasData) {
                                    hasData = false;
                                    int count = pst.executeUpdate();
                                    if (count > 0) {
                                        hasData = true;
                                    }
                                }

                            }
                        } catch (Exception e) {
                            logger.error("DocCheckUtil clearData error===>{}===>{}", dsName, e.toString());
                        } finally {
                            // This closes the statement for the last table along with the
                            // connection for this data source.
                            ShardingUtils.closeAll(null, pst, conn);
                        }
                    }
                } catch (Exception e) {
                    logger.error("successTryLock execute error===>{}", e.toString());
                } finally {
                    try {
                        // The lock is released even after an error, and any exception from
                        // releasing it is ignored.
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
