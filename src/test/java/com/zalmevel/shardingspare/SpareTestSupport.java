/*
 * Base for the integration tests: they share one Spring test context, the SQL schema is loaded
 * once per JVM into both test databases, and helpers run SQL straight on a named pool, outside
 * sharding. Jobs that touch static settings go through onScheduler so they do not race the timed
 * jobs. After each test the common context is cleared and historyMap is restored.
 */
package com.zalmevel.shardingspare;

import com.zalmevel.framework.context.WeaverCommonContext;
import com.zalmevel.shardingspare.util.ShardingDataCompareUtil;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.shardingsphere.api.util.ShardingEnvironmentConstant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.StreamUtils;

/**
 * The application's own context on the test databases spare_test0 (ds0) and spare_test1 (ds1),
 * with schema.sql loaded into each.
 */
@SpringBootTest
public abstract class SpareTestSupport {

    /**
     * Static because JUnit creates a new instance for every test, so an instance field would
     * reload the schema each time.
     */
    private static boolean schemaLoaded;

    @Autowired
    private ThreadPoolTaskScheduler taskScheduler;

    public interface Job {
        void run() throws Exception;
    }

    @BeforeEach
    void loadSchema() throws Exception {
        if (!schemaLoaded) {
            String schema = StreamUtils.copyToString(new ClassPathResource("schema.sql").getInputStream(), StandardCharsets.UTF_8);
            // Removes -- comments up to the line end before splitting on semicolons, and skips
            // blank pieces such as the text after the last semicolon.
            for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    exec(0, sql);
                    exec(1, sql);
                }
            }
            // Set only after the script ran on both pools, so a failure leaves it false and the
            // next test runs the whole script again.
            schemaLoaded = true;
        }
    }

    @AfterEach
    protected void clearContext() {
        WeaverCommonContext context = WeaverCommonContext.getCommonContext();
        context.setKeyWfcSpareType(null);
        context.setKeyWfcRequestId(null);
        context.setKeyWfcCreateTime(null);
        context.setContextWfcDMLSpareType(null);
        // Tests replace the map, so it goes back to the single wfc_requestbase entry after each
        // one.
        ShardingEnvironmentConstant.historyMap = history("wfc_requestbase", "requestid");
    }

    /**
     * Runs a job on the one scheduling thread, so no timed job runs beside it, then puts back the
     * test settings that keep the timed jobs idle (historyMap goes back after each test).
     */
    protected void onScheduler(Job job) throws Exception {
        // get() blocks the test until the job ends and rethrows any failure from it, wrapped in an
        // ExecutionException.
        taskScheduler.submit(() -> {
            try {
                job.run();
            } finally {
                // In finally, so a job that throws still leaves these values reset.
                ShardingEnvironmentConstant.enableSpareTable = 1;
                ShardingEnvironmentConstant.moduleName = "flow";
                ShardingEnvironmentConstant.delayTime = 60;
                ShardingEnvironmentConstant.migrationTime = "";
            }
            return null;
        }).get();
    }

    /**
     * The current minute as HH:mm, waiting first when the minute is about to end.
     */
    protected static String thisMinute() throws InterruptedException {
        // From second 55 on it sleeps six seconds into the next minute; e.g. at 10:41:57 it
        // returns 10:42 at about 10:42:03, while before second 55 at least five seconds of the
        // minute remain.
        if (LocalTime.now().getSecond() >= 55) {
            Thread.sleep(6000);
        }
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    protected static Map<String, String> history(String... tableAndKey) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments are read as table, key pairs in order; an odd count throws
        // ArrayIndexOutOfBoundsException at the last one.
        for (int i = 0; i < tableAndKey.length; i += 2) {
            map.put(tableAndKey[i], tableAndKey[i + 1]);
        }
        return map;
    }

    /**
     * Drops and creates each table on both data sources.
     */
    protected static void table(String columns, String... names) throws Exception {
        for (String name : names) {
            for (int ds = 0; ds < 2; ds++) {
                exec(ds, "drop table if exists " + name);
                exec(ds, "create table " + name + " (" + columns + ")");
            }
        }
    }

    protected static void exec(int ds, String sql, Object... params) throws Exception {
        // Looks up the raw pool named ds plus the index in the sharded data source's map, so SQL
        // runs as written on that one database; parameters bind from position 1.
        try (Connection conn = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap().get("ds" + ds).getConnection();
            PreparedStatement pst = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                pst.setObject(i + 1, params[i]);
            }
            pst.execute();
        }
    }

    /**
     * Each row's columns joined by a comma, in the query's order.
     */
    protected static List<String> rows(int ds, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = ShardingDataCompareUtil.shardingDataSource.getDataSourceMap().get("ds" + ds).getConnection();
            ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                // A NULL column joins as the text null, and numbers come back as the driver
                // formats them, e.g. 2.5.
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    columns.add(rs.getString(c));
                }
                rows.add(String.join(",", columns));
            }
        }
        return rows;
    }
}
