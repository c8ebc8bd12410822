package org.valdedex.src;

/**
 * What the handset offers beyond MIDP.
 */
final class DeviceConfig {
    /**
     * True when the phone book API (JSR-75 PIM) is present, which the Add Contact commands need.
     */
    static final boolean extraCommands = System.getProperty("microedition.pim.version") != null;
}
