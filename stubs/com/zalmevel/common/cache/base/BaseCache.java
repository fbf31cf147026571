// Stand-in for the shared cache of the maker's common library: values are kept in this process,
// each until its seconds run out.
package com.zalmevel.common.cache.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class BaseCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public Object get(String module, String key) {
        Object[] entry = entries.get(module + ":" + key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        return entry[0];
    }

    public void set(String module, String key, Object value, int seconds) {
        entries.put(module + ":" + key, new Object[] {value, System.currentTimeMillis() + seconds * 1000L});
    }
}
