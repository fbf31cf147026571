/*
 * Rewrites SQL so that it targets either the full tables or their _now counterparts, deciding from
 * per-request values held in the common context. conversionSql and conversionDMLSql read a
 * spare-type flag (conversionSql also reads a record creation time) and, when rewriting is chosen,
 * delegate to autoReplace. autoReplace appends the suffix to each table listed in
 * ShardingEnvironmentConstant.historyMap. getMigrationTime reads the odoc migration time through
 * data source ds0 and stores it in the shared static ShardingEnvironmentConstant.migrationTime.
 * All of these methods are static, so callers use the class itself and not the injected bean.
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

import javax.sql.DataSource;

import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.apache.shardingsphere.api.util.ShardingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AopClass
public class ODocCheckUtil {

    @Autowired
    private DistributionLockInterface distributionLock;

    private static final Logger logger = LoggerFactory.getLogger("sys.sharding.log");

    /**
     * 获取迁移的时间
     */
    public static String getMigrationTime() {
        String selectSql = "select migration_time from sharding_history_spare where module_name='odoc'";
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            logger.info("getMigrationTime===>{}", ShardingEnvironmentConstant.migrationTime);
            Map<String, DataSource> dataSourceMap = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap();
            conn = dataSourceMap.get("ds0").getConnection();
            pst = conn.prepareStatement(selectSql);
            rs = pst.executeQuery();
            // Each row overwrites the shared value, so with several rows the last one read wins;
            // with no rows, the value held before the call is kept and returned.
            while (rs.next()) {
                ShardingEnvironmentConstant.migrationTime = rs.getString("migration_time");
            }
        } catch (Exception e) {
            // On any failure, including a missing ds0 entry, the error is logged and the
            // previously stored migration time is returned.
            logger.error("getSpareTime error===>{}===>{}", ShardingEnvironmentConstant.migrationTime, e.toString());
        } finally {
            ShardingUtils.closeAll(rs, pst, conn);
        }
        return ShardingEnvironmentConstant.migrationTime;
    }

    /**
     * select中的dml转换
     */
    public static String conversionDMLSql(String sql) {
        // A null or blank DML spare type leaves the SQL untouched; of the set values only "1"
        // triggers autoReplace, while "0" and any other value return the input unchanged.
        if (WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType() == null || (WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType().toString()).trim().equals("")) {
        } else {
            String type = WeaverCommonContext.getCommonContext().getContextWfcDMLSpareType().toString();
            if (type.equals("0")) {
                logger.info("ODocCheckUtil type conversionDMLSql is nowTable--->{}--->{}", type, sql);
            } else if (type.equals("1")) {
                logger.info("ODocCheckUtil type conversionDMLSql is allTable--->{}--->{}", type, sql);
                sql = autoReplace(sql);
            }
        }
        return sql;
    }


    /**
     * 相关业务sql的转换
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
        // An explicit spare type takes precedence: the creation time is read only when the type is
        // null or blank, and when both are blank the SQL is returned as given.
        if (WeaverCommonContext.getCommonContext().getKeyWfcSpareType() == null || (WeaverCommonContext.getCommonContext().getKeyWfcSpareType().toString()).trim().equals("")) {
            if (WeaverCommonContext.getCommonContext().getKeyWfcCreateTime() == null || (WeaverCommonContext.getCommonContext().getKeyWfcCreateTime().toString()).trim().equals("")) {
            } else {
                String createTime = WeaverCommonContext.getCommonContext().getKeyWfcCreateTime().toString();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    GregorianCalendar nowCalendar = new GregorianCalendar();
                    nowCalendar.setTime(new Date());
                    // The cutoff is the current moment minus three years; a create time two years
                    // old falls after it and is rewritten, while one five years old falls on or
                    // before it and is left alone.
                    nowCalendar.add(Calendar.YEAR, -3);
                    Date timeData = nowCalendar.getTime();
                    // The create time must match yyyy-MM-dd HH:mm:ss; a parse failure is caught
                    // below, logged, and the SQL comes back unchanged.
                    Date createTimeDate = dateFormat.parse(createTime);
                    // Only a createTime after the cutoff, still kept in the _now tables, is
                    // rewritten; one exactly at the cutoff is not.
                    if (createTimeDate.getTime() <= timeData.getTime()) {
                        logger.info("ODocCheckUtil createTime conversionSql is allTable--->{}--->{}--->{}", createTimeDate.getTime(), timeData.getTime(), sql);
                    } else {
                        sql = autoReplace(sql);
                        logger.info("ODocCheckUtil createTime conversionSql is nowTable--->{}--->{}--->{}", createTimeDate.getTime(), timeData.getTime(), sql);
                    }
                } catch (Exception e) {
                    logger.error("ODocCheckUtil getKeyWfcCreateTime error--->{}--->{}", sql, e);
                }
            }
        } else {
            String type = WeaverCommonContext.getCommonContext().getKeyWfcSpareType().toString();
            // Here "1" rewrites the SQL to the _now tables, and "0" or any other value keeps the
            // original table names.
            if (type.equals("0")) {
                logger.info("ODocCheckUtil type conversionSql is allTable--->{}--->{}", type, sql);
            } else if (type.equals("1")) {
                sql = autoReplace(sql);
                logger.info("ODocCheckUtil type conversionSql is nowTable--->{}--->{}", type, sql);
            }
        }
        return sql;
    }

    /**
     * 替换_now和_NOW
     */
    public static String autoReplace(String sql) {
        // A table name is matched only when a space or comma sits on both sides of it, and only in
        // all-lowercase or all-uppercase form; for key doc_a, "from doc_a where" becomes "from
        // doc_a_now where", while the name at the end of the string, before a parenthesis or in
        // mixed case stays as it is.
        for (Map.Entry<String, String> entry : ShardingEnvironmentConstant.historyMap.entrySet()) {
            String tableName = entry.getKey();
            sql = sql.replaceAll(" " + tableName.toLowerCase() + " ", " " + tableName.toLowerCase() + "_now ");
            sql = sql.replaceAll(" " + tableName.toLowerCase() + ",", " " + tableName.toLowerCase() + "_now,");
            sql = sql.replaceAll("," + tableName.toLowerCase() + " ", "," + tableName.toLowerCase() + "_now ");
            sql = sql.replaceAll("," + tableName.toLowerCase() + ",", "," + tableName.toLowerCase() + "_now,");
            sql = sql.replaceAll(" " + tableName.toUpperCase() + " ", " " + tableName.toUpperCase() + "_NOW ");
            sql = sql.replaceAll(" " + tableName.toUpperCase() + ",", " " + tableName.toUpperCase() + "_NOW,");
            sql = sql.replaceAll("," + tableName.toUpperCase() + " ", "," + tableName.toUpperCase() + "_NOW ");
            sql = sql.replaceAll("," + tableName.toUpperCase() + ",", "," + tableName.toUpperCase() + "_NOW,");
        }
        return sql;
    }

}
