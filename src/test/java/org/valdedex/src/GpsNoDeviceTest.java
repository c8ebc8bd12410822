package org.valdedex.src;

import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GpsDevice;

/** Job 14's error path: Bluetooth is there but no GPS device answers the search. */
public class GpsNoDeviceTest {

    @BeforeClass
    public static void bluetoothWithoutDevice() throws Exception {
        GpsDevice.startBluetooth(false);
    }

    @Test
    public void anEmptySearchSaysNoDeviceWasFound() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            Phone.waitFor("start-up GPS try over", 10000, () -> !AppState.gpsEnabled);
            phone.waitForScreen("map", MapCanvas.class);
            phone.command("Start GPS Me");
            phone.waitForScreen("GPS type", javax.microedition.lcdui.Form.class);
            phone.command("Start");
            Phone.waitFor("the error form", 30000, () -> phone.current() instanceof InputForm
                    && ((StringItem) ((InputForm) phone.current()).get(0)).getText().startsWith("No devices was found."));
            assertFalse(AppState.gpsEnabled);
            phone.command("OK");
            phone.waitForScreen("map", MapCanvas.class);
        }
    }
}
