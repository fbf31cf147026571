// Stand-in for the sharding data source of the maker's sharding-jdbc fork: it only holds the
// named data sources (ds0, ds1, ...); it does no routing.
package org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource;

import java.util.Map;

import javax.sql.DataSource;

/**
 * Unlike ShardingSphere's ShardingDataSource, which is itself a javax.sql.DataSource, this stub
 * implements no DataSource and gives no connections.
 */
public class ShardingDataSource {

    private final Map<String, DataSource> dataSourceMap;

    public ShardingDataSource(Map<String, DataSource> dataSourceMap) {
        this.dataSourceMap = dataSourceMap;
    }

    public Map<String, DataSource> getDataSourceMap() {
        return dataSourceMap;
    }
}
