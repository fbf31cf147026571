// Stand-in for the routing state of the maker's sharding-jdbc fork: the masters taken out of
// read/write splitting.
package org.apache.shardingsphere.api.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataUtil {

    public static List<String> closeMasterSlaveRouterList = new CopyOnWriteArrayList<>();
}
