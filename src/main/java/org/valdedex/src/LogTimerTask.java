package org.valdedex.src;

import java.util.Date;
import java.util.TimerTask;

/**
 * Timer task that logs the ending time and then hands the callback state to
 * the HTTP requester.
 */
final class LogTimerTask extends TimerTask {
    private ConnectionState owner;
    private final ConnectionState callback;

    LogTimerTask(final ConnectionState owner, final ConnectionState callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * Exceptions are swallowed, because a TimerTask that throws ends its Timer's thread and
     * cancels the other tasks.
     */
    public final void run() {
        try {
            System.out.println(new StringBuffer("\r\nEnding timer: ").append(this.owner.kind).append(", ")
                    .append(new Date().toString()).toString());
            // The ending line is logged even when there is no callback; the connection is released
            // only when a callback is present.
            if (this.callback == null) {
                return;
            }
            HttpRequester.releaseConnectionOf(this.owner.requester, this.callback);
        } catch (Exception e) {
        }
    }
}
