/*
 * Tests FlowCheckUtil, which the assertions expect to route wfc_requestbase statements to
 * wfc_requestbase_all for archived requests, judged by a cutoff request id and a cutoff time held
 * in its static fields. Tests set those fields by reflection or through checkRequestId, which
 * derives them from spare_cache_time. clearData moves archivable requests and their child rows to
 * the _all tables, and syncDataByRequestIdList refreshes archived copies. Jobs run through
 * onScheduler so no timed job runs beside them.
 */
package com.zalmevel.shardingspare.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.shardingspare.SpareTestSupport;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class FlowCheckUtilTest extends SpareTestSupport {

    private static final String SQL = "select * from wfc_requestbase where requestid = 1";

    private static final String ALL_SQL = "select * from wfc_requestbase_all where requestid = 1";

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final LocalDateTime OLD = LocalDateTime.now().minusYears(2);

    @Autowired
    private FlowCheckUtil flowCheckUtil;

    private static void clearRequests() throws Exception {
        for (int ds = 0; ds < 2; ds++) {
            exec(ds, "delete from wfc_requestbase");
            exec(ds, "delete from wfc_requestbase_all");
            exec(ds, "delete from wfc_operate_todo");
        }
    }

    /**
     * Cutoff request 100 created up to 2025-01-01 00:00:00; request 50 is still live on ds1 and 60
     * on ds0.
     */
    private static void cutoff() throws Exception {
        clearRequests();
        exec(0, "insert into wfc_requestbase values (60, 1, ?, ?)", OLD, OLD);
        exec(1, "insert into wfc_requestbase values (50, 1, ?, ?)", OLD, OLD);
        // Sets the static cutoff by reflection, so the routing tests do not depend on
        // checkRequestId.
        ReflectionTestUtils.setField(FlowCheckUtil.class, "requestId", 100L);
        ReflectionTestUtils.setField(FlowCheckUtil.class, "time", "2025-01-01 00:00:00");
    }

    private void checkRequestId(String spareCacheTime) throws Exception {
        exec(0, "update sharding_history_spare set spare_cache_time = ? where module_name = 'flow'", spareCacheTime);
        ReflectionTestUtils.setField(FlowCheckUtil.class, "requestId", 0L);
        onScheduler(() -> {
            ShardingEnvironmentConstant.enableSpareTable = 2;
            flowCheckUtil.checkRequestId();
        });
    }

    @Test
    void conversionSqlRoutesByTypeThenRequestIdThenCreateTime() throws Exception {
        cutoff();
        WeaverCommonContext context = WeaverCommonContext.getCommonContext();
        // With nothing in the context the query goes to _all. A create time equal to the cutoff
        // time still does, while one second later stays on the live table.
        assertThat(FlowCheckUtil.conversionSql(SQL)).isEqualTo(ALL_SQL);
        context.setKeyWfcCreateTime("2025-01-01 00:00:00");
        assertThat(FlowCheckUtil.conversionSql(SQL)).isEqualTo(ALL_SQL);
        context.setKeyWfcCreateTime("2025-01-01 00:00:01");
        assertThat(FlowCheckUtil.conversionSql(SQL)).isEqualTo(SQL);
        // A request id outranks the create time: 100 equals the cutoff id and goes to _all, 50 is
        // below it but still live on ds1, and 101 is above it.
        context.setKeyWfcRequestId("100");
        assertThat(FlowCheckUtil.conversionSql(SQL)).isEqualTo(ALL_SQL);
        context.setKeyWfcRequestId("50");
        assertThat(FlowCheckUtil.conversionSql(SQL)).isEqualTo(SQL);
        context.setKeyWfcRequestId("101");
        assertThat(FlowCheckUtil.conversionSql(SQL)).isEqualTo(SQL);
        // Spare type 1 forces _all; type 0 keeps the live table even for 40, which
        // checkTableByIDList counts as archived.
        context.setKeyWfcSpareType("1");
        assertThat(FlowCheckUtil.conversionSql(SQL)).isEqualTo(ALL_SQL);
        context.setKeyWfcSpareType("0");
        context.setKeyWfcRequestId("40");
        assertThat(FlowCheckUtil.conversionSql(SQL)).isEqualTo(SQL);
    }

    @Test
    void conversionDmlSqlRewritesOnlyByTypeOrArchivedRequestId() throws Exception {
        cutoff();
        WeaverCommonContext context = WeaverCommonContext.getCommonContext();
        context.setKeyWfcCreateTime("2020-01-01 00:00:00");
        // For DML a create time alone, however old, changes nothing. Id 40, at or below the cutoff
        // and in no live table, goes to _all, while 60 is live on ds0 and -1 is left unchanged.
        assertThat(FlowCheckUtil.conversionDMLSql(SQL)).isEqualTo(SQL);
        context.setKeyWfcRequestId("40");
        assertThat(FlowCheckUtil.conversionDMLSql(SQL)).isEqualTo(ALL_SQL);
        context.setKeyWfcRequestId("60");
        assertThat(FlowCheckUtil.conversionDMLSql(SQL)).isEqualTo(SQL);
        context.setKeyWfcRequestId("-1");
        assertThat(FlowCheckUtil.conversionDMLSql(SQL)).isEqualTo(SQL);
        // The DML spare type overrides the id: 1 routes to _all and 0 keeps 40 on the live table.
        context.setContextWfcDMLSpareType("1");
        assertThat(FlowCheckUtil.conversionDMLSql(SQL)).isEqualTo(ALL_SQL);
        context.setContextWfcDMLSpareType("0");
        context.setKeyWfcRequestId("40");
        assertThat(FlowCheckUtil.conversionDMLSql(SQL)).isEqualTo(SQL);
    }

    @Test
    void checksTellLiveRequestsFromArchivedOnes() throws Exception {
        cutoff();
        // checkTableByID returns 1 only for an id at or below the cutoff that no live table holds
        // on either pool.
        assertThat(FlowCheckUtil.checkTableByID(101L)).isEqualTo(0);
        assertThat(FlowCheckUtil.checkTableByID(50L)).isEqualTo(0);
        assertThat(FlowCheckUtil.checkTableByID(100L)).isEqualTo(1);
        assertThat(FlowCheckUtil.checkTableByIDList(Arrays.asList(101L, 60L, 50L, 40L)))
            .containsOnly(entry(101L, 0), entry(60L, 0), entry(50L, 0), entry(40L, 1));
        // Nothing at or below the cutoff: the query on an empty list fails and is only logged.
        assertThat(FlowCheckUtil.checkTableByIDList(Arrays.asList(101L))).containsOnly(entry(101L, 0));
        // By time, archived means at or before the cutoff time; a date without a time of day gives
        // 0.
        assertThat(FlowCheckUtil.checkTableByTime("2025-01-01 00:00:01")).isEqualTo(0);
        assertThat(FlowCheckUtil.checkTableByTime("2025-01-01 00:00:00")).isEqualTo(1);
        assertThat(FlowCheckUtil.checkTableByTime("2025-01-01")).isEqualTo(0);
    }

    @Test
    void settingsAreWrittenToEveryDataSourceAndReadFromDs0() throws Exception {
        // spare_time is set on ds0 only, while the values the setters write are read on ds1 too,
        // showing that writes reach every pool and reads use ds0.
        exec(0, "update sharding_history_spare set spare_time = '3' where module_name = 'flow'");
        // setSpareTime stores spare_cache_time, as getSpareCacheTime shows, not spare_time; the
        // migration time is stored trimmed.
        FlowCheckUtil.setSpareTime("2.5");
        FlowCheckUtil.updateMigrationTime(" 03:15 ");
        assertThat(FlowCheckUtil.getSpareCacheTime()).isEqualTo(2.5);
        assertThat(FlowCheckUtil.getSpareTime()).isEqualTo(3.0);
        assertThat(FlowCheckUtil.getMigrationTime()).isEqualTo("03:15");
        assertThat(rows(1, "select spare_cache_time, migration_time from sharding_history_spare where module_name = 'flow'"))
            .containsExactly("2.5,03:15");
    }

    @Test
    void checkRequestIdTakesLargestArchivedIdCreatedByTheSpareTimesMidnight() throws Exception {
        // With spare_cache_time 1.5 the cutoff is the midnight a year and six months back; rows
        // sit on both pools before it, at it, one second after it and a day after it.
        LocalDateTime midnight = LocalDate.now().minusYears(1).minusMonths(6).atStartOfDay();
        clearRequests();
        exec(0, "insert into wfc_requestbase_all values (10, 3, ?, ?), (30, 3, ?, ?)", OLD, OLD,
            midnight.plusDays(1), midnight.plusDays(1));
        exec(1, "insert into wfc_requestbase_all values (20, 3, ?, ?), (40, 3, ?, ?)", midnight, midnight,
            midnight.plusSeconds(1), midnight.plusSeconds(1));
        checkRequestId("1.5");
        // 20 is the largest id created by that midnight across both pools: 30 and 40 are larger
        // but later, and 10 is older but smaller.
        assertThat(FlowCheckUtil.getRequestId()).isEqualTo(20L);
        assertThat(rows(1, "select spare_time from sharding_history_spare where module_name = 'flow'")).containsExactly("1.5");
    }

    @Test
    void spareTimeOfWholeYearsMovesTheCutoffByYearsOnly() throws Exception {
        checkRequestId("2");
        LocalDateTime midnight = LocalDate.now().minusYears(2).atStartOfDay();
        // With whole years the cutoff is midnight exactly two years back, with no month part: that
        // instant is archived and one second later is not.
        assertThat(FlowCheckUtil.checkTableByTime(midnight.format(FORMAT))).isEqualTo(1);
        assertThat(FlowCheckUtil.checkTableByTime(midnight.plusSeconds(1).format(FORMAT))).isEqualTo(0);
    }

    @Test
    void clearDataArchivesFinishedRequestsAndTheirChildRowsOnceAtTheMigrationMinute() throws Exception {
        clearRequests();
        table("id BIGINT PRIMARY KEY, requestid BIGINT", "wfc_test_detail", "wfc_test_detail_all");
        // Requests 1 and 4, and 5 on ds1, are expected to move. Request 2, which also has a
        // wfc_operate_todo row, and request 3 stay, and 101 stays because it is above the cutoff
        // id 100.
        exec(0, "insert into wfc_requestbase values (1, 3, ?, ?), (2, 4, ?, ?), (3, 1, ?, ?), (4, 5, ?, ?), (101, 3, ?, ?)",
            OLD, OLD, OLD, OLD, OLD, OLD, OLD, OLD, OLD, OLD);
        exec(1, "insert into wfc_requestbase values (5, 3, ?, ?)", OLD, OLD);
        exec(0, "insert into wfc_operate_todo values (2, 0)");
        // Child rows point at requests 1 to 4 by requestid; those of moved requests follow them to
        // wfc_test_detail_all.
        exec(0, "insert into wfc_test_detail values (11, 1), (12, 2), (13, 3), (14, 4)");
        ReflectionTestUtils.setField(FlowCheckUtil.class, "requestId", 100L);
        onScheduler(() -> {
            String minute = thisMinute();
            exec(0, "update sharding_history_spare set migration_time = ? where module_name = 'flow'", minute);
            ShardingEnvironmentConstant.enableSpareTable = 2;
            ShardingEnvironmentConstant.migrationTime = minute;
            ShardingEnvironmentConstant.historyMap = history("wfc_requestbase", "requestid", "wfc_test_detail", "id");
            FlowCheckUtil.startClear = true;
            flowCheckUtil.clearData();
            // A second tick in the same minute archives nothing more.
            exec(0, "update wfc_requestbase set flowstatus = 3 where requestid = 3");
            flowCheckUtil.clearData();
        });
        assertThat(rows(0, "select requestid from wfc_requestbase order by 1")).containsExactly("2", "3", "101");
        assertThat(rows(0, "select requestid from wfc_requestbase_all order by 1")).containsExactly("1", "4");
        assertThat(rows(1, "select requestid from wfc_requestbase_all")).containsExactly("5");
        assertThat(rows(1, "select requestid from wfc_requestbase")).isEmpty();
        assertThat(rows(0, "select id from wfc_test_detail order by 1")).containsExactly("12", "13");
        assertThat(rows(0, "select id from wfc_test_detail_all order by 1")).containsExactly("11", "14");
    }

    @Test
    void syncDataByRequestIdListReplacesArchivedCopiesWithLiveRows() throws Exception {
        clearRequests();
        LocalDateTime now = LocalDateTime.now().withNano(0);
        exec(1, "insert into wfc_requestbase values (7, 2, ?, ?)", now, now);
        exec(1, "insert into wfc_requestbase_all values (7, 1, ?, ?)", OLD, OLD);
        exec(0, "insert into wfc_requestbase_all values (8, 1, ?, ?)", OLD, OLD);
        // Request 7 is live on ds1 with status 2 and archived there with status 1; 8 exists only
        // in ds0's archive.
        flowCheckUtil.syncDataByRequestIdList(Arrays.asList(7L, 8L));
        // The live row replaces 7's archived copy on its own pool, while 8, with no live row,
        // keeps its copy.
        assertThat(rows(1, "select requestid, flowstatus from wfc_requestbase_all")).containsExactly("7,2");
        assertThat(rows(0, "select requestid, flowstatus from wfc_requestbase_all")).containsExactly("8,1");
    }
}
