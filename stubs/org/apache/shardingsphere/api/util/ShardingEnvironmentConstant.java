// Stand-in for the settings holder of the maker's sharding-jdbc fork: the static values the start
// fills from the application's settings and the jobs read.
package org.apache.shardingsphere.api.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShardingEnvironmentConstant {

    public static String applicationName = "";

    public static String moduleName = "";

    public static String migrationTime = "";

    public static String spareTime = "";

    public static String spareCacheTime = "";

    public static Integer connSize = 0;

    public static Integer enableSpareTable = 0;

    public static int delayTime = 0;

    public static boolean enableCompareEnable = false;

    /**
     * History table to its key column, in the order the tables were configured.
     */
    public static Map<String, String> historyMap = new LinkedHashMap<>();
}
