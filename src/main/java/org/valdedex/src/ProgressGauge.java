package org.valdedex.src;

/**
 * Gauge whose value bounces between 0 and its maximum on a background thread.
 */
public final class ProgressGauge extends javax.microedition.lcdui.Gauge implements Runnable {
    /**
     * Max value.
     */
    private int maxValue = 10;

    /**
     * Increment step.
     */
    private int step = 1;

    /**
     * Whether the gauge has been stopped.
     */
    private volatile boolean stopped = false;

    /**
     * Gauge constructor; the maximum is always 10 and the value starts at 1.
     *
     * @param label the gauge label
     * @param maxValue not used
     * @param initialValue not used
     */
    public ProgressGauge(final String label, final int maxValue, final int initialValue) {
        // The maximum is fixed at 10 and the value starts at 1, whatever arguments are passed.
        super(label, false, 10, 1);
        this.maxValue = 10;
        // The worker starts inside the constructor, so the value may already be changing before
        // the gauge is appended to a form.
        new Thread(this).start();
    }

    /**
     * Moves the value one step at a time, reversing at either end, until
     * stopped.
     */
    public final void run() {
        while (!this.stopped) {
            // Starting at 1, the value rises to 10, flips the step, falls to 0, and flips again.
            // With a 100 ms sleep, one full cycle is 20 ticks, about 2 s.
            final int value = this.getValue() + this.step;
            if (value == this.maxValue) {
                this.step = -1;
            } else if (value == 0) {
                this.step = 1;
            }
            this.setValue(value);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stops the progress gauge worker.
     */
    final void stop() {
        // The loop ends only after its current sleep, so it can stop up to about 100 ms later.
        this.stopped = true;
    }
}
