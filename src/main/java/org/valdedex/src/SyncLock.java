package org.valdedex.src;

/**
 * Package-visible fields only; the class does no locking itself.
 */
public final class SyncLock {
    Object lock;
    Integer counter;
    int count;

    public SyncLock() {
        lock = new Object();
        counter = new Integer(0);
        count = 0;
    }

}
