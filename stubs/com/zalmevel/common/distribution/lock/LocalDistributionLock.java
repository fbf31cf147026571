// Stand-in for the maker's distributed lock service: a lock held in this process only. A key is
// held until unLock or until its lease runs out.
package com.zalmevel.common.distribution.lock;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class LocalDistributionLock implements DistributionLockInterface {

    private final Map<String, Long> leaseEnds = new HashMap<>();

    @Override
    public synchronized Boolean isSuccessTryLock(String key, long leaseMillis) {
        long now = System.currentTimeMillis();
        Long leaseEnd = leaseEnds.get(key);
        if (leaseEnd != null && leaseEnd > now) {
            return false;
        }
        leaseEnds.put(key, now + leaseMillis);
        return true;
    }

    @Override
    public synchronized void unLock(String key) {
        leaseEnds.remove(key);
    }
}
