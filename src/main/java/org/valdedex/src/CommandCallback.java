package org.valdedex.src;

public interface CommandCallback {

    /**
     * Called with the alert's message and the chosen command's label. Anything thrown here is
     * ignored, and the controller clears its alert state after this returns.
     */
    void onCommand(String alertMessage, String commandActivated, AlertController alertController);
}
