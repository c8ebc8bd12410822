package org.valdedex.src;

import java.util.TimerTask;

/**
 * Timer task that calls its target's refresh when it fires.
 */
final class CallbackTimerTask extends TimerTask {
    private Object owner;
    private Refreshable target;

    CallbackTimerTask(Refreshable target) {
        this(target, target);
    }

    CallbackTimerTask(Object owner, Refreshable target) {
        this.owner = owner;
        this.target = target;
    }

    public final void run() {
        Refreshable t = this.target;
        if (t != null) {
            t.refresh();
        }
    }

    /**
     * Drops the references, so a late firing does nothing.
     */
    final void release() {
        this.owner = null;
        this.target = null;
    }
}
