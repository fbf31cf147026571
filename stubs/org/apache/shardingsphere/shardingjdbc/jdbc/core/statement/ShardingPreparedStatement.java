// Stand-in for the statement of the maker's sharding-jdbc fork: only the static routing state the
// first commit reads.
package org.apache.shardingsphere.shardingjdbc.jdbc.core.statement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.shardingsphere.api.config.sharding.ShardingRuleConfiguration;

/**
 * Unlike ShardingSphere's ShardingPreparedStatement, which is a JDBC PreparedStatement, this stub
 * has no statement methods and cannot run SQL.
 */
public class ShardingPreparedStatement {

    public static HashMap<String, String> vipKeyMap = new HashMap<>();

    public static Set<String> allKeySet = new HashSet<>();

    public static ShardingRuleConfiguration shardingRuleBak;
}
