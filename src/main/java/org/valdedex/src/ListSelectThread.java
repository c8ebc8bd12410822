package org.valdedex.src;

final class ListSelectThread extends Thread {
    private GpsSetupScreen target;

    ListSelectThread(GpsSetupScreen screen) {
        target = screen;
    }

    public final void run() {
        // The selection is read when the thread runs, not when it was created.
        int selected = target.deviceList.getSelectedIndex();
        target.connectDevice(selected);
    }

}
