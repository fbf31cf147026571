/*
 * Tests how ShardingDataCompareUtil copies a table into its _all or _now copy: completeData over
 * an update_time range, compensateScheduled for yesterday's rows, and checkDataCompare for a
 * recent window whose start it caches. It also tests page, which cuts id lists. Scheduled methods
 * run through onScheduler, with the settings they read set inside the job.
 */
package com.zalmevel.shardingspare.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalmevel.common.cache.base.BaseCache;
import com.zalmevel.shardingspare.SpareTestSupport;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ShardingDataCompareUtilTest extends SpareTestSupport {

    private static final String COLUMNS = "id BIGINT PRIMARY KEY, val VARCHAR(10), update_time DATETIME";

    @Autowired
    private ShardingDataCompareUtil compareUtil;

    @Autowired
    private BaseCache baseCache;

    @Test
    void completeDataCopiesMissingRowsWithinTheGivenTimes() throws Exception {
        table(COLUMNS, "cmp_t", "cmp_t_all");
        exec(0, "insert into cmp_t values (1, 'a', '2026-01-01'), (2, 'b', '2026-03-01'), (3, 'c', '2026-06-01'), (4, 'd', '2026-11-01')");
        exec(1, "insert into cmp_t values (5, 'e', null)");
        exec(0, "insert into cmp_t_all values (2, 'b', '2026-03-01')");
        // Only rows 2 and 3 fall between the bounds; 2 is already in cmp_t_all, 3 is copied, and
        // rows outside the bounds stay behind.
        compareUtil.completeData("cmp_t", "id", "2026-02-01 00:00:00", "2026-07-01 00:00:00");
        assertThat(rows(0, "select id from cmp_t_all order by 1")).containsExactly("2", "3");
        // A null upper bound leaves the range open above and adds 4; a null lower bound adds 1.
        compareUtil.completeData("cmp_t", "id", "2026-10-01 00:00:00", null);
        assertThat(rows(0, "select id from cmp_t_all order by 1")).containsExactly("2", "3", "4");
        compareUtil.completeData("cmp_t", "id", null, "2026-02-01 00:00:00");
        assertThat(rows(0, "select id from cmp_t_all order by 1")).containsExactly("1", "2", "3", "4");
        // Each pool copies only its own rows, and row 5 on ds1 has a null update_time, so only a
        // call with both bounds null copies it.
        assertThat(rows(1, "select id from cmp_t_all")).isEmpty();
        compareUtil.completeData("cmp_t", "id", null, null);
        assertThat(rows(1, "select id from cmp_t_all")).containsExactly("5");
    }

    private void compensate(String module, String copy) throws Exception {
        table(COLUMNS, "cs_t", copy);
        LocalDateTime yesterday = LocalDate.now().minusDays(1).atStartOfDay();
        // Yesterday's rows at 10:00 and 23:59:59 are in the window; row 2, one second before
        // yesterday began, is not.
        exec(1, "insert into cs_t values (1, 'new', ?), (2, 'old', ?), (3, 'new', ?)", yesterday.plusHours(10),
            yesterday.minusSeconds(1), yesterday.plusHours(23).plusMinutes(59).plusSeconds(59));
        exec(1, "insert into " + copy + " values (1, 'old', ?)", yesterday.minusDays(3));
        onScheduler(() -> {
            ShardingEnvironmentConstant.enableSpareTable = 2;
            ShardingEnvironmentConstant.moduleName = module;
            ShardingEnvironmentConstant.historyMap = history("cs_t", "id");
            compareUtil.compensateScheduled();
        });
        // The copy's old row 1 is overwritten with the new value, not duplicated.
        assertThat(rows(1, "select id, val from " + copy + " order by 1")).containsExactly("1,new", "3,new");
    }

    @Test
    void compensateScheduledCopiesYesterdaysRowsToAllForFlowAndToNowForDoc() throws Exception {
        compensate("flow", "cs_t_all");
        compensate("doc", "cs_t_now");
    }

    @Test
    void checkDataCompareCopiesRowsUpdatedInItsWindowAndCachesTheWindowStart() throws Exception {
        table(COLUMNS, "cd_t", "cd_t_all");
        LocalDateTime now = LocalDateTime.now();
        exec(0, "insert into cd_t values (1, 'new', ?), (2, 'new', ?)", now.minusMinutes(5), now.minusMinutes(30));
        exec(0, "insert into cd_t_all values (1, 'old', ?), (2, 'old', ?)", now.minusDays(1), now.minusDays(1));
        String cacheKey = ShardingEnvironmentConstant.applicationName + "_dateStr";
        // Stores null under the window key so the first run does not start from a window left by a
        // startup run.
        baseCache.set("shardingCompare", cacheKey, null, 0);
        Runnable compare = () -> {
            ShardingEnvironmentConstant.enableSpareTable = 2;
            ShardingEnvironmentConstant.delayTime = 0;
            ShardingEnvironmentConstant.historyMap = history("cd_t", "id");
            compareUtil.checkDataCompare();
        };
        onScheduler(compare::run);
        // Row 1, updated five minutes ago, is copied; row 2, updated thirty minutes ago, falls
        // outside the first window and keeps its old value.
        assertThat(rows(0, "select id, val from cd_t_all order by 1")).containsExactly("1,new", "2,old");
        String windowStart = (String) baseCache.get("shardingCompare", cacheKey);
        // The cached start is expected about ten seconds before the run: no earlier than 12
        // seconds before the run began and no later than 9 seconds before it ended.
        assertThat(LocalDateTime.parse(windowStart, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            .isBetween(now.minusSeconds(12), LocalDateTime.now().minusSeconds(9));
        // The next run starts where the last one was cached, so a change before it is not copied.
        exec(0, "update cd_t set val = 'newer' where id = 1");
        // The update leaves update_time five minutes back, before the cached start, so row 1 is
        // not copied again.
        onScheduler(compare::run);
        assertThat(rows(0, "select id, val from cd_t_all order by 1")).containsExactly("1,new", "2,old");
    }

    @Test
    void pageCutsOneBasedPages() {
        List<Long> ids = new ArrayList<>();
        for (long i = 0; i < 4500; i++) {
            ids.add(i);
        }
        // Page 3 of size 2000 starts at index 4000 and holds the last 500 of 4500; page 0 acts as
        // page 1, page 4 is past the end, and a null list gives an empty page.
        assertThat(compareUtil.page(ids, 2000, 3)).hasSize(500).startsWith(4000L);
        assertThat(compareUtil.page(ids, 2000, 0)).isEqualTo(compareUtil.page(ids, 2000, 1)).hasSize(2000).startsWith(0L);
        assertThat(compareUtil.page(ids, 2000, 4)).isEmpty();
        assertThat(compareUtil.page(null, 2000, 1)).isEmpty();
        assertThat(compareUtil.page(Arrays.asList(7L), 2000, 1)).containsExactly(7L);
    }
}
