// Stand-in for the distributed lock interface of the maker's common library.
package com.zalmevel.common.distribution.lock;

public interface DistributionLockInterface {

    /**
     * True when the key was free and is now held for leaseMillis, false while another holds it.
     */
    Boolean isSuccessTryLock(String key, long leaseMillis);

    void unLock(String key);
}
