package org.valdedex.src;

/**
 * Package-visible fields only; the class does no locking itself.
 */
public final class SyncLock {
    Object waitLock;
    Integer countLock;
    int count;

    public SyncLock() {
        waitLock = new Object();
        countLock = new Integer(0);
        count = 0;
    }

}
