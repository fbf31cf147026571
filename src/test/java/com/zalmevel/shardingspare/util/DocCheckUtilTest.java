/*
 * Tests the document routing helpers. DocCheckUtil and ODocCheckUtil are expected to send
 * historyMap tables to their _now copies only when the common context marks the data as recent,
 * and to read each module's migration minute from sharding_history_spare. DocCheckUtil.clearData
 * is expected to delete aged rows from the _now tables at that minute, and to do nothing while its
 * lock is held.
 */
package com.zalmevel.shardingspare.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.common.distribution.lock.DistributionLockInterface;
import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.shardingspare.SpareTestSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.UnaryOperator;

import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DocCheckUtilTest extends SpareTestSupport {

    private static final String SQL = "select * from doc_documentlogs,doc_detail where id = 1";

    private static final String NOW_SQL = "select * from doc_documentlogs_now,doc_detail_now where id = 1";

    @Autowired
    private DocCheckUtil docCheckUtil;

    @Autowired
    private DistributionLockInterface distributionLock;

    /**
     * Walks one helper pair through context states in order. With no context, both leave the SQL
     * alone. A create time just over three years old keeps the table, while one two years old
     * routes to _now. Spare type 0 with a very old time keeps the table. The DML variant follows
     * only the DML spare type: 1 goes to _now and 0 goes back.
     */
    private static void assertRouting(UnaryOperator<String> conversionSql, UnaryOperator<String> conversionDmlSql) {
        ShardingEnvironmentConstant.historyMap = history("doc_documentlogs", "id", "doc_detail", "id");
        WeaverCommonContext context = WeaverCommonContext.getCommonContext();
        assertThat(conversionSql.apply(SQL)).isEqualTo(SQL);
        assertThat(conversionDmlSql.apply(SQL)).isEqualTo(SQL);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        context.setKeyWfcCreateTime(LocalDateTime.now().minusYears(3).minusMinutes(1).format(format));
        assertThat(conversionSql.apply(SQL)).isEqualTo(SQL);
        context.setKeyWfcCreateTime(LocalDateTime.now().minusYears(2).format(format));
        assertThat(conversionSql.apply(SQL)).isEqualTo(NOW_SQL);
        context.setKeyWfcSpareType("1");
        assertThat(conversionSql.apply(SQL)).isEqualTo(NOW_SQL);
        context.setKeyWfcSpareType("0");
        context.setKeyWfcCreateTime("2000-01-01 00:00:00");
        assertThat(conversionSql.apply(SQL)).isEqualTo(SQL);
        context.setContextWfcDMLSpareType("1");
        assertThat(conversionDmlSql.apply(SQL)).isEqualTo(NOW_SQL);
        context.setContextWfcDMLSpareType("0");
        assertThat(conversionDmlSql.apply(SQL)).isEqualTo(SQL);
    }

    @Test
    void docAndOdocRouteToNowTablesAndReadTheirMigrationTime() throws Exception {
        assertRouting(DocCheckUtil::conversionSql, DocCheckUtil::conversionDMLSql);
        // Cleared between the pairs so the first run's context values do not carry into the
        // second.
        clearContext();
        assertRouting(ODocCheckUtil::conversionSql, ODocCheckUtil::conversionDMLSql);
        // Written on ds0 alone and read back, so the getters read ds0, one row per module.
        exec(0, "update sharding_history_spare set migration_time = '01:10' where module_name = 'doc'");
        exec(0, "update sharding_history_spare set migration_time = '01:20' where module_name = 'odoc'");
        assertThat(DocCheckUtil.getMigrationTime()).isEqualTo("01:10");
        assertThat(ODocCheckUtil.getMigrationTime()).isEqualTo("01:20");
    }

    /**
     * Recreates the _now tables with rows of chosen ages on ds1, then runs clearData on the
     * scheduler at the current minute, optionally with its lock already taken.
     */
    private void clearData(boolean lockHeld) throws Exception {
        table("id BIGINT PRIMARY KEY, operatetype VARCHAR(20), create_time DATETIME", "doc_documentlogs_now");
        table("id BIGINT PRIMARY KEY, create_time DATETIME", "doc_detail_now");
        LocalDateTime now = LocalDateTime.now();
        exec(1, "insert into doc_documentlogs_now values (1, 'read', ?), (2, 'comment', ?), (3, 'delete', ?)",
            now.minusYears(1).minusDays(1), now.minusMonths(11), now.minusMonths(1));
        exec(1, "insert into doc_detail_now values (1, ?), (2, ?)", now.minusYears(3).minusDays(1), now.minusYears(2));
        // The held-lock test shows that the job locks this key, which is built from the
        // application name.
        String lockKey = ShardingEnvironmentConstant.applicationName + "_clearData";
        onScheduler(() -> {
            // The minute goes into the module row and into migrationTime alike; thisMinute keeps
            // it from turning over before clearData runs.
            String minute = thisMinute();
            exec(0, "update sharding_history_spare set migration_time = ? where module_name = 'doc'", minute);
            ShardingEnvironmentConstant.enableSpareTable = 2;
            ShardingEnvironmentConstant.moduleName = "doc";
            ShardingEnvironmentConstant.migrationTime = minute;
            ShardingEnvironmentConstant.historyMap = history("doc_documentlogs", "id", "doc_detail", "id");
            if (lockHeld) {
                distributionLock.isSuccessTryLock(lockKey, 60000);
            }
            try {
                docCheckUtil.clearData();
            } finally {
                if (lockHeld) {
                    distributionLock.unLock(lockKey);
                }
            }
        });
    }

    @Test
    void clearDataPurgesOldRowsFromNowTablesAtTheMigrationMinute() throws Exception {
        clearData(false);
        // Log row 1, a year and a day old, and row 3, with operatetype delete, are removed,
        // leaving row 2 at eleven months. In the detail table, the row three years and a day old
        // is removed and the two-year-old row stays.
        assertThat(rows(1, "select id from doc_documentlogs_now")).containsExactly("2");
        assertThat(rows(1, "select id from doc_detail_now")).containsExactly("2");
    }

    @Test
    void clearDataLeavesTheDataAloneWhileItsLockIsHeld() throws Exception {
        clearData(true);
        // With the lock held, nothing is deleted.
        assertThat(rows(1, "select id from doc_documentlogs_now order by 1")).containsExactly("1", "2", "3");
        assertThat(rows(1, "select id from doc_detail_now order by 1")).containsExactly("1", "2");
    }
}
