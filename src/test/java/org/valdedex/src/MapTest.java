package org.valdedex.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Jobs 3, 4, 5 and 21: tiles, pan, zoom, Refresh My Map, full record store. */
public class MapTest {

    /** As the start command has it: a known cell, and Bluetooth with the GPS device. */
    @BeforeClass
    public static void phoneAsStarted() throws Exception {
        FindMeTest.cell("1021");
        System.setProperty("com.nokia.mid.networksignal", "GSM");
        stubs.GpsDevice.startBluetooth(true);
    }

    @After
    public void server() throws Exception {
        Phone.startServer();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static List<String> tileStores(Phone phone) {
        List<String> tiles = new ArrayList<>();
        for (String s : phone.stores().listRecordStores()) {
            if (s.matches("-?\\d+\\.-?\\d+\\.\\d+")) {
                tiles.add(s);
            }
        }
        return tiles;
    }

    static int zoom(MapCanvas map) throws Exception {
        return (Integer) field(map, "zoomLevel");
    }

    /** The popup with this caption, or null. */
    static TextPopup popup(MapCanvas map, String caption) throws Exception {
        for (Object o : new ArrayList<Object>((java.util.Vector<?>) field(map, "popups"))) {
            if (o instanceof TextPopup && ((TextPopup) o).caption.equals(caption)) {
                return (TextPopup) o;
            }
        }
        return null;
    }

    static boolean gridReady(MapCanvas map) throws Exception {
        MapTile[][] grid = (MapTile[][]) field(map, "tileGrid");
        for (MapTile[] column : grid) {
            for (MapTile t : column) {
                if (t == null || t.state != 5 || t.image == null) {
                    return false;
                }
            }
        }
        return grid.length > 0;
    }

    static void waitForGrid(MapCanvas map) throws Exception {
        Phone.waitFor("all tiles drawn", 30000, () -> {
            try {
                return gridReady(map);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void tilesAreFetchedKeptOnePerStoreAndReadBackWithoutTheServer() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            MapCanvas map = phone.midlet.state.map;
            waitForGrid(map);
            List<String> stored = tileStores(phone);
            MapTile[][] grid = (MapTile[][]) field(map, "tileGrid");
            assertEquals(grid.length * grid[0].length, stored.size());
            assertTrue(stored.contains(grid[0][0].getName()));
            // with the server down, Refresh My Map draws every tile again from its store
            Phone.stopServer();
            phone.command("Refresh My Map");
            waitForGrid(map);
            assertEquals(stored, tileStores(phone));
        }
    }

    @Test
    public void panningAcrossATileEdgeLoadsANewColumnAndZoomStopsAtItsLimits() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            MapCanvas map = phone.midlet.state.map;
            waitForGrid(map);
            List<String> before = tileStores(phone);
            for (int i = 0; i < 30; i++) {
                phone.key(Phone.gameKey(Canvas.RIGHT));
            }
            Phone.waitFor("new tiles after 600 px right", 20000, () -> tileStores(phone).size() > before.size());
            waitForGrid(map);

            int level = zoom(map);
            phone.key(Canvas.KEY_NUM2);
            assertEquals(level - 1, zoom(map));
            for (int i = zoom(map); i >= 0; i--) {
                phone.key(Canvas.KEY_NUM2);
            }
            assertEquals(0, zoom(map));
            assertEquals("You are at maximum Zoom. Zoom-In not possible.", field(popup(map, "_$ZOOM_LAVEL_WARNING$_"), "text"));
            for (int i = 0; i <= 14; i++) {
                phone.key(Canvas.KEY_NUM8);
            }
            assertEquals(13, zoom(map));
            assertEquals("You are at the minimum Zoom. Zoom-Out not possible.", field(popup(map, "_$ZOOM_LAVEL_WARNING$_"), "text"));
            waitForGrid(map);
        }
    }

    static final String NETWORK_ERROR = "Oops! Network error, please check your network settings and retry using 'Menu' > 'Refresh My Map'.";
    static final String NO_CONNECTION = "Oops! Unable to establish network connection.\nPlease check your network settings.";

    /**
     * Answers every alert with Ok until the map's network alert has come and the map has kept the
     * screen for 3 s; checks that the network alert came once and the others were connection alerts.
     */
    static void answerUntilNetworkError(Phone phone) throws Exception {
        List<String> seen = new ArrayList<>();
        long[] quiet = { System.currentTimeMillis() };
        Phone.waitFor("network error alert, then the map", 60000, () -> {
            if (phone.current() instanceof javax.microedition.lcdui.Alert) {
                seen.add(((javax.microedition.lcdui.Alert) phone.current()).getString());
                try {
                    phone.command("Ok");
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                quiet[0] = System.currentTimeMillis();
                return false;
            }
            return seen.contains(NETWORK_ERROR) && phone.current() instanceof MapCanvas
                    && System.currentTimeMillis() - quiet[0] > 3000;
        });
        assertEquals(seen.toString(), 1, java.util.Collections.frequency(seen, NETWORK_ERROR));
        assertEquals(seen.toString(), seen.size() - 1, java.util.Collections.frequency(seen, NO_CONNECTION));
    }

    @Test
    public void withTheServerOffFromTheFirstStartTheAlertsLeadToTheMapAndRefreshRecovers() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.waitForScreen("terms", InputForm.class);
            Phone.stopServer();
            phone.command("Yes");
            answerUntilNetworkError(phone);
            phone.command("Refresh My Map");
            answerUntilNetworkError(phone);
            Phone.startServer();
            phone.command("Refresh My Map");
            waitForGrid(phone.midlet.state.map);
            assertFalse(phone.current() instanceof javax.microedition.lcdui.Alert);
        }
    }

    /** Room for this many stores only: a further tile save finds the store full. */
    static final class SmallStore extends MemoryRecordStoreManager {
        public int getSizeAvailable(RecordStoreImpl rs) {
            return listRecordStores().length > 12 ? 0 : 1 << 20;
        }
    }

    @Test
    public void aFullStoreDeletesTheOldestTilesAndSavesAgain() throws Exception {
        try (Phone phone = Phone.start(new SmallStore())) {
            phone.acceptTerms();
            MapCanvas map = phone.midlet.state.map;
            waitForGrid(map);
            List<String> first = tileStores(phone);
            phone.key(Canvas.KEY_NUM8);
            waitForGrid(map);
            List<String> now = tileStores(phone);
            String level = "." + zoom(map);
            assertTrue("a tile of the new level is stored: " + now, now.stream().anyMatch(s -> s.endsWith(level)));
            assertFalse("the oldest tiles went", now.containsAll(first));
        }
    }

    @Test
    public void projectionPutsEachPointInsideItsTile() {
        TileCache tiles = new TileCache(null);
        for (double[] p : new double[][] { { 12.9716, 77.5946 }, { -33.86, 151.21 }, { 51.5, -0.12 }, { 0.0001, 0.0001 },
                { 84.9, -179.9 }, { -84.9, 179.9 } }) {
            for (int zoom = 0; zoom <= 13; zoom++) {
                GeoCoordinate point = new GeoCoordinate(p[0], p[1]);
                MapTile tile = tiles.latLngToTile(point, zoom);
                assertTrue(Arrays.toString(p) + " at zoom " + zoom + " in " + tile.getName(), tile.area.contains(point));
                TileRef next = (TileRef) tiles.offsetTile(tile, 1, 0);
                assertEquals(tile.area.northEast.longitude, next.area.southWest.longitude, 1e-9);
            }
        }
    }
}
