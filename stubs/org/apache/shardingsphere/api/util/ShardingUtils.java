// Stand-in for the JDBC helper of the maker's sharding-jdbc fork.
package org.apache.shardingsphere.api.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class ShardingUtils {

    /**
     * Closes each one that is not null; an error while closing is ignored.
     */
    public static void closeAll(ResultSet rs, Statement statement, Connection conn) {
        for (AutoCloseable closeable : new AutoCloseable[] {rs, statement, conn}) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
