package org.valdedex.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GpsDevice;

/** Jobs 14 and 15: GPS Me over Bluetooth from the GPS device stand-in, and the GPS upload. */
public class GpsTest {

    @BeforeClass
    public static void bluetooth() throws Exception {
        FindMeTest.cell("1021");
        System.setProperty("com.nokia.mid.networksignal", "GSM");
        GpsDevice.startBluetooth(true);
    }

    @Test
    public void eachConnectAttemptStopsWaitingAfterItsOwnTimeout() throws Exception {
        long start = System.currentTimeMillis();
        try {
            unnamed.ConnectorThread.openConnection("slow://device", 2, 300);
            org.junit.Assert.fail("connected");
        } catch (javax.microedition.io.ConnectionNotFoundException e) {
        }
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertEquals(2, com.sun.cdc.io.j2me.slow.Protocol.opens.get());
    }

    /** Menu > Start GPS Me, Bluetooth, the first device found. */
    static void connect(Phone phone) throws Exception {
        Phone.waitFor("start-up GPS try over", 10000, () -> !AppState.gpsEnabled);
        phone.waitForScreen("map", MapCanvas.class);
        phone.command("Start GPS Me");
        Form type = (Form) phone.waitForScreen("GPS type", Form.class);
        assertEquals("BLUETOOTH", ((javax.microedition.lcdui.ChoiceGroup) type.get(0)).getString(0));
        phone.command("Start");
        javax.microedition.lcdui.List devices = (javax.microedition.lcdui.List) phone.waitForScreen("device list",
                javax.microedition.lcdui.List.class);
        assertTrue(devices.size() >= 1);
        phone.select(0);
        Phone.waitFor("GPS on", 20000, () -> AppState.gpsEnabled);
        phone.waitForScreen("map", MapCanvas.class);
    }

    @Test
    public void fixesMoveTheMarkerAndStopGpsMeEndsThem() throws Exception {
        List<double[]> track = GpsDevice.readTrack(java.nio.file.Paths.get("stubs", "data", "track.txt"));
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            connect(phone);
            Phone.waitFor("Stop GPS Me in the menu", 5000, () -> phone.labels().contains("Stop GPS Me"));
            GeoCoordinate first = Phone.waitFor("a GPS fix on the map", 20000, () -> {
                GeoCoordinate at = FindMeTest.marker(phone);
                return at != null && at.latitude != 12.9716 ? at : null;
            });
            assertTrue(onTrack(track, first));
            Phone.waitFor("the marker moves", 20000, () -> {
                GeoCoordinate at = FindMeTest.marker(phone);
                return at != null && at.latitude != first.latitude;
            });
            assertTrue(AppState.gpsFix.satellites >= 4);
            phone.command("Stop GPS Me");
            assertFalse(AppState.gpsEnabled);
            assertTrue(phone.labels().contains("Start GPS Me"));
        }
    }

    /** A cell the server does not know leaves Find Me without a position before GPS Me. */
    @Test
    public void withAnUnknownCellGpsMeStillConnectsAndTheMapFollowsTheTrack() throws Exception {
        List<double[]> track = GpsDevice.readTrack(java.nio.file.Paths.get("stubs", "data", "track.txt"));
        FindMeTest.cell("7777");
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            connect(phone);
            GeoCoordinate first = Phone.waitFor("a GPS fix on the map", 20000, () -> FindMeTest.marker(phone));
            assertTrue(onTrack(track, first));
            GeoCoordinate centre = centre(phone);
            Phone.waitFor("the marker and the map move on", 20000, () -> {
                GeoCoordinate at = FindMeTest.marker(phone);
                GeoCoordinate now = centre(phone);
                return at != null && at.latitude != first.latitude && now.latitude != centre.latitude
                        && Math.abs(now.latitude - at.latitude) < 0.01 && Math.abs(now.longitude - at.longitude) < 0.01;
            });
        } finally {
            FindMeTest.cell("1021");
        }
    }

    static GeoCoordinate centre(Phone phone) {
        try {
            return (GeoCoordinate) MapTest.field(phone.midlet.state.map, "centerPoint");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean onTrack(List<double[]> track, GeoCoordinate at) {
        for (double[] p : track) {
            if (Math.abs(p[0] - at.latitude) < 1e-6 && Math.abs(p[1] - at.longitude) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSeventhStoredFixIsUploadedAndTheStoreDeleted() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            // six records from earlier fixes wait in the store
            phone.onEventThread(() -> {
                try {
                    RecordStore store = RecordStore.openRecordStore("ValdeDexGCID.store", true);
                    for (int i = 0; i < 6; i++) {
                        byte[] r = ("12.97,77.59,900,0,0,2026/11/17 10:0:" + i + ",1021,301,45,404,404,GSM,1,,,,,,").getBytes();
                        store.addRecord(r, 0, r.length);
                    }
                    store.closeRecordStore();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            connect(phone);
            java.nio.file.Path log = Phone.OUT.resolve("gps-uploads.log");
            Phone.waitFor("upload", 30000, () -> Files.exists(log));
            Phone.waitFor("store deleted", 10000,
                    () -> !Arrays.asList(phone.stores().listRecordStores()).contains("ValdeDexGCID.store"));
            List<String> lines = Files.readAllLines(log);
            assertEquals(7, lines.size());
            String[] fix = lines.get(6).split(",", -1);
            assertEquals(19, fix.length);
            java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
            assertTrue(fix[5], fix[5].startsWith(today.getYear() + "/" + today.getMonthValue() + "/" + today.getDayOfMonth() + " "));
            assertEquals(Arrays.asList("1021", "301", "45", "404", "404", "GSM", "1"), Arrays.asList(fix).subList(6, 13));
        }
    }
}
