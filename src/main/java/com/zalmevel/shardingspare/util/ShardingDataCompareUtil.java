/*
 * Copies rows from each sharded base table into its companion table, named with an "_all" suffix
 * or, when moduleName is "doc" or "odoc", a "_now" suffix, on every data source named "ds0" up to
 * "ds" plus connSize minus one. checkDataCompare ticks every second but acts only every delayTime
 * ticks: it takes a distributed lock, reads the start time from the shared cache, runs compareData
 * for each table and data source on the executor, waits on a latch, then stores the next start
 * time. compensateScheduled redoes the previous day minute by minute each night, and completeData
 * backfills rows on request. All copying except completeData's is deleteDataForId then insertBatch
 * on one connection, so an existing target row is replaced rather than duplicated.
 */
package com.zalmevel.shardingspare.util;

import com.zalmevel.common.cache.base.BaseCache;
import com.zalmevel.common.distribution.lock.DistributionLockInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.shardingsphere.api.util.ShardingUtils;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.ShardingDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

import static org.apache.shardingsphere.api.util.ShardingEnvironmentConstant.applicationName;
import static org.apache.shardingsphere.api.util.ShardingEnvironmentConstant.connSize;
import static org.apache.shardingsphere.api.util.ShardingEnvironmentConstant.delayTime;
import static org.apache.shardingsphere.api.util.ShardingEnvironmentConstant.enableSpareTable;
import static org.apache.shardingsphere.api.util.ShardingEnvironmentConstant.historyMap;
import static org.apache.shardingsphere.api.util.ShardingEnvironmentConstant.moduleName;

/**
 * 数据补偿同步类，定时对比分表数据，比较增量，将数据同步到all表
 * 
 * 
 */
@Component
@ConditionalOnProperty(prefix = "weaver", name = "props.enableCompareEnable", havingValue = "true", matchIfMissing = false)
public class ShardingDataCompareUtil {

    // 定时运行索引
    private static long index = 0;

    /**
     * Every method except the three helpers reads the data source map from this static field, so
     * it has to be set before any scheduled run fires.
     */
    public static ShardingDataSource shardingDataSource;

    /**
     * Cache region that, together with the application-scoped date key, holds the update_time
     * lower bound for the next compare run.
     */
    private static final String moduleKey = "shardingCompare";

    /**
     * Page size for the nightly copy: 4500 ids give 4500 / 2000 = 2 plus 1 for the remainder, so 3
     * pages of 2000, 2000 and 500.
     */
    private final int countLimit = 2000;

    /**
     * Runs the compareData tasks; checkDataCompare blocks on its latch until every task has ended,
     * so each run waits for the slowest task.
     */
    @Resource(name = "shardingSyncExecutor")
    private ThreadPoolTaskExecutor threadPoolExecutor;

    /**
     * Shares the last compare timestamp across nodes for 3600 seconds, so any node that wins the
     * lock continues from the same point.
     */
    @Autowired
    BaseCache baseCache;

    /**
     * Lets only one node at a time run each scheduled job; both jobs release their key in a
     * finally block and ignore unlock errors.
     */
    @Autowired
    private DistributionLockInterface distributionLock;

    // 日志
    private final static Logger logger = LoggerFactory.getLogger("sys.sharding.log");

    /**
     * 补充数据
     */
    public void completeData(String tableName, String keyName, String startTime, String endTime) {
        // Works through each data source in keyset pages of up to 1000 ids, and selects only ids
        // absent from the "_all" table, so rows already copied are not inserted again.
        Map<String, DataSource> dataSourceMap = shardingDataSource.getDataSourceMap();
        for (int i = 0; i < connSize; i++) {
            String dsName = "ds" + i;
            DataSource dataSource = dataSourceMap.get(dsName);

            boolean flag = true;
            // Starting below zero makes the first page begin at the smallest non-negative id.
            Long maxId = -1L;
            while (flag) {
                Connection dbConnection = null;
                PreparedStatement statement = null;
                ResultSet rs = null;
                try {
                    List<Long> idList = new ArrayList<>();
                    String selectIdSql;
                    // Each branch adds only the update_time bounds that were given, so the number
                    // of placeholders always matches the parameters bound below.
                    if (startTime != null && endTime != null) {
                        // 时间范围
                        selectIdSql = "select " + keyName + " from " + tableName + " where " + keyName + "> " + maxId
                            + " and update_time>= ? and update_time<= ? and "
                            + keyName + " not in (select " + keyName + " from " + tableName + "_all where " + keyName
                            + " > " + maxId + " ) order by " + keyName + " asc limit 1000";
                    } else if (startTime != null) {
                        // 开始时间--新增的数据
                        selectIdSql = "select " + keyName + " from " + tableName + " where " + keyName + "> " + maxId
                            + " and update_time>= ?" + " and " + keyName + " not in (select " + keyName
                            + " from " + tableName + "_all where " + keyName + " > " + maxId + " ) order by " + keyName
                            + " asc limit 1000";
                    } else if (endTime != null) {
                        // 结束时间前的数据
                        selectIdSql = "select " + keyName + " from " + tableName + " where " + keyName + "> " + maxId
                            + " and update_time<= ?" + " and " + keyName + " not in (select " + keyName
                            + " from " + tableName + "_all where " + keyName + " > " + maxId + " ) order by " + keyName
                            + " asc limit 1000";
                    } else {
                        // 之前没首次同步的数据
                        selectIdSql = "select " + keyName + " from " + tableName + " where " + keyName + "> " + maxId
                            + " and " + keyName + " not in (select " + keyName + " from " + tableName + "_all where "
                            + keyName + " > " + maxId + " ) order by " + keyName + " asc limit 1000";
                    }

                    // A new connection is taken for every page and closed in the finally block, so
                    // each batch stands alone.
                    dbConnection = dataSource.getConnection();
                    statement = dbConnection.prepareStatement(selectIdSql);
                    // 时间条件按出现顺序绑定参数
                    int paramIndex = 1;
                    // Placeholders are bound in the order they appear: with both bounds, 1 is
                    // startTime and 2 is endTime; with only endTime, 1 is endTime.
                    if (startTime != null) {
                        statement.setString(paramIndex++, startTime);
                    }
                    if (endTime != null) {
                        statement.setString(paramIndex++, endTime);
                    }
                    rs = statement.executeQuery();
                    // Ids arrive in ascending order, so maxId ends as the largest id of the page
                    // and the next query starts just after it.
                    while (rs.next()) {
                        Long id = rs.getLong(keyName);
                        idList.add(id);
                        // 游标移动到当前最大的id记录
                        maxId = id;
                    }
                    // A short page means no rows are left, but its ids are still inserted before
                    // the loop ends.
                    if (idList.size() < 1000) {
                        flag = false;
                    }
                    if (idList.size() > 0) {
                        String idStr = StringUtils.join(idList.toArray(), ",");

                        // No delete comes first here because the query already excluded ids
                        // present in "_all".
                        String sql = "insert into " + tableName + "_all select * from " + tableName + " WHERE " + keyName
                            + " in( " + idStr + " )";
                        statement.execute(sql);
                    } else {
                        flag = false;
                    }
                } catch (Exception e) {
                    // Any failure ends the work for this data source only; the outer loop moves on
                    // to the next one.
                    logger.error("startComplete execute error===>{}", e.toString());
                    flag = false;
                } finally {
                    ShardingUtils.closeAll(rs, statement, dbConnection);
                }
            }

        }
    }

    /**
     * 归档前一天的历史增量数据，根据数据的修改时间将数据写到对应的_all或者_now分表，每天凌晨2.30执行
     */
    @Scheduled(cron = "0 30 02 * * ?")
    public void compensateScheduled() {
        // Both jobs do nothing unless enableSpareTable is exactly 2.
        if (enableSpareTable != 2) {
            return;
        }
        String distributionLockKey = applicationName + "_compensateScheduled";
        try {
            // The lock is tried with the value 60000; if another node holds it, this run skips all
            // work.
            Boolean successTryLock = distributionLock.isSuccessTryLock(distributionLockKey, 60 * 1000);
            if (successTryLock) {
                Map<String, DataSource> dataSourceMap = shardingDataSource.getDataSourceMap();
                for (Map.Entry<String, String> entry : historyMap.entrySet()) {
                    String tableName = entry.getKey();
                    String keyStr = entry.getValue();
                    for (int i = 0; i < connSize; i++) {
                        Connection conn = null;
                        PreparedStatement pst = null;
                        ResultSet rs = null;
                        try {
                            String dsName = "ds" + i;
                            // One connection per data source serves all 1440 minute windows and is
                            // closed only after the last window.
                            conn = dataSourceMap.get(dsName).getConnection();
                            DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, -1);
                            // The day is always yesterday relative to when the job runs.
                            String timeStr = dFormat.format(calendar.getTime());// 归档前一天的数据
                            String syncSelectSql;
                            // Windows chain: the first covers 00:00:00 to 00:00:59, and because
                            // the finally block sets oldTime to newTime, the next covers 00:00:59
                            // to 00:01:59, up to 23:59:59.
                            String oldTime = timeStr + " 00:00:00";
                            for (int k = 0; k < 24; k++) {
                                for (int j = 0; j < 60; j++) {
                                    String newTime = "";
                                    try {
                                        // Zero-pads hour and minute: k = 7 and j = 5 give
                                        // "yyyy-MM-dd 07:05:59".
                                        if (String.valueOf(k).length() == 1) {
                                            newTime = timeStr + " 0" + k + ":";
                                        } else {
                                            newTime = timeStr + " " + k + ":";
                                        }
                                        if (String.valueOf(j).length() == 1) {
                                            newTime = newTime + "0" + j + ":" + "59";
                                        } else {
                                            newTime = newTime + j + ":" + "59";
                                        }

                                        syncSelectSql = "";

                                        // The query picks ids updated in the window that have no
                                        // target row updated in the same window, so a target copy
                                        // with an older update_time gets refreshed.
                                        if (moduleName.equals("doc") || moduleName.equals("odoc")) {
                                            syncSelectSql =
                                                "select " + keyStr + " id from " + tableName + " WHERE update_time>=? and update_time<=? and "
                                                    + keyStr + " not in(select " + keyStr + " from " + tableName
                                                    + "_now WHERE update_time>=? and update_time<=?)";
                                        } else {
                                            syncSelectSql =
                                                "select " + keyStr + " id from " + tableName + " WHERE update_time>=? and update_time<=? and "
                                                    + keyStr + " not in(select " + keyStr + " from " + tableName
                                                    + "_all WHERE update_time>=? and update_time<=?)";

                                        }
                                        logger.info("sync addData===>{}===>{}===>{}===>{}===>{}", tableName, dsName,
                                            oldTime, newTime, syncSelectSql);
                                        // Releases the previous window's result set and statement
                                        // while keeping the connection open.
                                        ShardingUtils.closeAll(rs, pst, null);
                                        pst = conn.prepareStatement(syncSelectSql);
                                        // Four placeholders: the window bounds for the source
                                        // table, then the same bounds for the subquery on the
                                        // target.
                                        pst.setString(1, oldTime);
                                        pst.setString(2, newTime);
                                        pst.setString(3, oldTime);
                                        pst.setString(4, newTime);
                                        rs = pst.executeQuery();
                                        List<Long> list = new ArrayList<>();
                                        while (rs.next()) {
                                            list.add(rs.getLong("id"));
                                        }
                                        if (list.size() > 0) {
                                            logger.info("sync addData list--->{}--->{}--->{}", tableName, dsName, list);

                                            if (moduleName.equals("doc") || moduleName.equals("odoc")) {
                                                // Long lists go through page so each delete and
                                                // insert carries at most countLimit ids.
                                                if (list.size() > countLimit) {
                                                    int totalPage =
                                                        list.size() / countLimit + ((list.size() % countLimit == 0) ? 0 : 1);
                                                    for (int currentPage = 1; currentPage <= totalPage; currentPage++) {
                                                        List<Long> currentPageList = page(list, countLimit, currentPage);
                                                        // Deleting before inserting removes the old copy, so
                                                        // the insert does not add a second row for the same
                                                        // id.
                                                        deleteDataForId(tableName + "_now", currentPageList, conn,
                                                            keyStr);
                                                        insertBatch(tableName, tableName + "_now", currentPageList,
                                                            conn, keyStr);
                                                    }
                                                } else {
                                                    deleteDataForId(tableName + "_now", list, conn, keyStr);
                                                    insertBatch(tableName, tableName + "_now", list, conn, keyStr);
                                                }
                                            } else {
                                                if (list.size() > countLimit) {
                                                    int totalPage =
                                                        list.size() / countLimit + ((list.size() % countLimit == 0) ? 0 : 1);
                                                    for (int currentPage = 1; currentPage <= totalPage; currentPage++) {
                                                        List<Long> currentPageList = page(list, countLimit, currentPage);
                                                        deleteDataForId(tableName + "_all", currentPageList, conn,
                                                            keyStr);
                                                        insertBatch(tableName, tableName + "_all", currentPageList,
                                                            conn, keyStr);
                                                    }
                                                } else {
                                                    deleteDataForId(tableName + "_all", list, conn, keyStr);
                                                    insertBatch(tableName, tableName + "_all", list, conn, keyStr);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failed window is logged with its hour and minute and
                                        // skipped; the loop continues with the next minute.
                                        logger.error(
                                            "ShardingDataCompareUtil sync error===>{}===>{}===>{}===>{}===>{}",
                                            dsName, tableName, k, j, e.getMessage());
                                    } finally {
                                        // Runs even after an error, so the next window still
                                        // starts where this one ended.
                                        oldTime = newTime;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error("ShardingDataCompareUtil sync error===>{}===>{}", tableName, e.getMessage());
                        } finally {
                            ShardingUtils.closeAll(rs, pst, conn);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("compensateScheduled error===>{}", e.getMessage());
        } finally {
            try {
                // Runs whether or not the lock was taken; unlock errors are dropped.
                distributionLock.unLock(distributionLockKey);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 定时检查每天历史数据比较增量数据,每隔指定秒执行一次
     */
    @Scheduled(fixedRate = 1 * 1000)
    public void checkDataCompare() {
        // Skips when spare tables are off or no table is configured.
        if (enableSpareTable != 2 || historyMap.size() <= 0) {
            return;
        }

        // Static counter of one-second ticks: with delayTime 5, ticks 1 to 4 return early, tick 5
        // resets it and does the work.
        index++;// 定时器索引自增
        logger.info("checkDataCompare logger===>{}===>{}===>{}===>{}", enableSpareTable, historyMap.size(), index,
            delayTime);
        if (index < delayTime) {
            return;// 未到达执行周期，结束运行
        }
        index = 0;
        // The lock key uses only the first table of historyMap, so one lock covers all tables in
        // the run.
        String tableKey = historyMap.entrySet().iterator().next().getKey();
        // 加锁处理
        String distributionLockKey = applicationName + "_" + "checkDataCompare_" + tableKey;
        String dateCacheKey = applicationName + "_" + "dateStr";
        try {
            // The lock is tried with the value 1000 - 200 = 800; a node that fails logs and waits
            // for its next cycle.
            Boolean successTryLock = distributionLock.isSuccessTryLock(distributionLockKey, 1000 - 200);
            if (successTryLock) {
                DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                // Now minus 10 seconds becomes both this run's reference point and, through the
                // cache, the next run's lower bound.
                calendar.add(Calendar.SECOND, -10);
                String timeStr = dFormat.format(calendar.getTime());// 获取当前时间点
                try {
                    // 校验时间开始时间
                    String dateStr;
                    Object object = baseCache.get(moduleKey, dateCacheKey);
                    if (object != null) {
                        dateStr = (String)object;
                    } else {
                        // With nothing cached, the bound goes back a further delayTime + 1200
                        // seconds: for delayTime 60, that is 10 + 60 + 1200 = 1270 seconds before
                        // now.
                        calendar.add(Calendar.SECOND, -(delayTime + 1200));
                        dateStr = dFormat.format(calendar.getTime());
                    }

                    logger.info("checkDataCompare dateStrA===>{}===>{}==={}===>{}===>{}", dateStr, timeStr, delayTime,
                        moduleName, dateCacheKey);

                    Map<String, DataSource> dataSourceMap = shardingDataSource.getDataSourceMap();

                    // One count per table and data source; each task counts down in its finally
                    // block, so await returns even when tasks fail.
                    CountDownLatch countDownLatch = new CountDownLatch(historyMap.size() * connSize);
                    for (Map.Entry<String, String> entry : historyMap.entrySet()) {
                        String tableName = entry.getKey();
                        String keyStr = entry.getValue();
                        logger.info("checkDataCompare===>{}===>{}===>{}===>{}", tableName, keyStr, connSize, dateStr);
                        for (int i = 0; i < connSize; i++) {
                            String dsName = "ds" + i;
                            // The lambda needs an effectively final copy because dateStr is
                            // assigned in two branches.
                            String finalDateStr = dateStr;
                            threadPoolExecutor.execute(() -> {
                                try {
                                    // The target suffix follows the same module rule as the
                                    // nightly job.
                                    if (moduleName.equals("doc") || moduleName.equals("odoc")) {
                                        compareData(tableName, tableName + "_now", dataSourceMap.get(dsName), keyStr,
                                            finalDateStr);
                                    } else {
                                        compareData(tableName, tableName + "_all", dataSourceMap.get(dsName), keyStr,
                                            finalDateStr);
                                    }
                                } catch (Exception e) {
                                    logger.info("checkDataCompare error===>{}===>{}===>{}", dsName, tableName,
                                        e.getMessage());
                                } finally {
                                    countDownLatch.countDown();
                                }
                            });
                        }
                    }
                    countDownLatch.await();
                } catch (Exception e) {
                    logger.error("checkDataCompare error===>{}===>{}", tableKey, e.getMessage());
                } finally {
                    // 更新时间,所有节点的时间限制
                    baseCache.set(moduleKey, dateCacheKey, timeStr, 3600);
                    try {
                        distributionLock.unLock(distributionLockKey);
                    } catch (Exception e) {
                    }
                }
            } else {
                // Not getting the lock is logged and the cache is left unchanged.
                logger.error("============checkDataCompare fail tryLock============{}", distributionLockKey);
            }
        } catch (Exception e) {
            logger.error("tryLock error--->{}--->{}", distributionLockKey, e.getMessage());
        }

    }

    /**
     * compareData 对比数据
     */
    public void compareData(String tableName, String appointTableName, DataSource dataSource, String keyStr,
        String dateStr) {
        // Scans pages of up to 500 ids updated since dateStr and rewrites each page into the
        // target table; a page that fails to copy is logged and the scan goes on, while a failed
        // query stops it.
        boolean flag = true;
        Long maxId = -1L;
        String selectIdSql = null;
        int compareSize = 500;// 比较的记录数量
        while (flag) {
            Connection conn = null;
            PreparedStatement pst = null;
            ResultSet rs = null;
            try {
                List<Long> idList = new ArrayList<>();
                // 每次取500行进行比较
                selectIdSql = "select " + keyStr + " as id from " + tableName + " where " + keyStr + " > " + maxId
                    + " and update_time >= '" + dateStr + "' ORDER BY " + keyStr + " asc limit " + compareSize;

                conn = dataSource.getConnection();
                pst = conn.prepareStatement(selectIdSql);
                rs = pst.executeQuery(selectIdSql);
                while (rs.next()) {
                    Long id = rs.getLong("id");
                    idList.add(id);
                    // 游标移动到当前最大的id记录
                    maxId = id;
                }
                // A page shorter than compareSize is the last one, but it is still copied.
                if (idList.size() < compareSize) {
                    flag = false;
                }

                if (idList.size() > 0) {
                    // 将数据新增或者更新到对应的表
                    try {
                        // 先将更新的数据删除，然后批量插入
                        deleteDataForId(appointTableName, idList, conn, keyStr);
                        insertBatch(tableName, appointTableName, idList, conn, keyStr);
                    } catch (Exception e) {
                        logger.error("compareData execute error===>{}===>{}====>{}", tableName, idList, e.getMessage());
                    }
                } else {
                    flag = false;
                }
            } catch (Exception e) {
                logger.error("compareData execute error===>{}===>{}===>{}", tableName, selectIdSql, e);
                flag = false;
            } finally {
                // Each page uses and closes its own connection; deleteDataForId and insertBatch
                // run on it before it is closed.
                ShardingUtils.closeAll(rs, pst, conn);
            }
        }
    }

    /**
     * 批量插入数据到对应的表
     */
    public void insertBatch(String tableName, String appointTableName, List<Long> idList, Connection conn,
        String keyStr) {
        // Copies whole rows by id list: ids 3, 7 and 9 give "insert into T_all select * from T
        // WHERE id in( 3,7,9 )", which needs both tables to have the same column layout. Every
        // caller passes a non-empty list.
        PreparedStatement pst = null;
        try {
            String idStr = StringUtils.join(idList.toArray(), ",");

            String sql = "insert into " + appointTableName + " select * from " + tableName + " WHERE " + keyStr
                + " in( " + idStr + " )";
            pst = conn.prepareStatement(sql);
            pst.executeUpdate(sql);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller carries on as if the insert
            // worked.
            logger.error("insertBatch error===>{}===>{}===>{}===>{}===>{}", tableName, appointTableName, idList, keyStr,
                e.getMessage());
        } finally {
            if (pst != null) {
                try {
                    pst.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * 如果数据ID存在则先删除相关记录，再向历史表插入即可
     */
    public void deleteDataForId(String tableName, List<Long> idList, Connection conn, String keyStr) {
        // Removes the target rows for the given ids before insertBatch copies them again; errors
        // are logged and not rethrown, so the insert still runs.
        PreparedStatement pst = null;
        String sql = null;
        try {
            String idStr = StringUtils.join(idList.toArray(), ",");

            sql = "delete from " + tableName + " where " + keyStr + " in(" + idStr + ")";

            pst = conn.prepareStatement(sql);
            pst.executeUpdate();
        } catch (Exception e) {
            logger.error("deleteDataForId error===>{}===>{}===>{}===>{}===>{}", tableName, idList, keyStr, sql,
                e.getMessage());
        } finally {
            if (pst != null) {
                try {
                    pst.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * 单页处理
     */
    public List<Long> page(List<Long> dataList, int pageSize, int currentPage) {
        // Pages are 1-based: for 4500 ids and pageSize 2000, page 3 gives currIdx 4000 and the
        // loop takes 500 ids. A page past the end, a null list or an empty list yields an empty
        // list.
        List<Long> currentPageList = new ArrayList<>();
        if (dataList != null && dataList.size() > 0) {
            int currIdx = currentPage > 1 ? (currentPage - 1) * pageSize : 0;
            for (int i = 0; i < pageSize && i < dataList.size() - currIdx; i++) {
                Long data = dataList.get(currIdx + i);
                currentPageList.add(data);
            }
        }
        return currentPageList;
    }
}
