package com.sun.cdc.io.j2me.slow;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.io.Connection;

import com.sun.cdc.io.ConnectionBaseInterface;

/** slow:// for the tests: a device that takes 2 s to answer, with nothing; counts the opens. */
public final class Protocol implements ConnectionBaseInterface {
    public static final AtomicInteger opens = new AtomicInteger();

    public Connection openPrim(String name, int mode, boolean timeouts) {
        opens.incrementAndGet();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        return null;
    }
}
