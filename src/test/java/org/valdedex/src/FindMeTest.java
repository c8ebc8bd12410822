package org.valdedex.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Job 13: Find Me by the cell position from the server, and its setting. */
public class FindMeTest {

    static void cell(String id) {
        System.setProperty("Cell-ID", id);
        System.setProperty("LAC", "301");
        System.setProperty("com.sonyericsson.java.mcc", "404");
        System.setProperty("com.sonyericsson.java.mnc", "45");
    }

    static GeoCoordinate marker(Phone phone) {
        MyLocationMarker m = phone.midlet.state.myLocationMarker;
        return m == null || !m.visible ? null : m.location;
    }

    @Test
    public void theCellPositionIsShownAndKey0LocatesAgain() throws Exception {
        cell("1022");
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            GeoCoordinate at = Phone.waitFor("my location", 10000, () -> marker(phone));
            assertEquals(12.9560, at.latitude, 1e-9);
            assertEquals(77.5800, at.longitude, 1e-9);
            assertEquals(800f, AppState.searchRadius, 0f);
            phone.midlet.state.myLocationMarker.location = null;
            phone.key(Canvas.KEY_NUM0);
            Phone.waitFor("my location again", 10000, () -> marker(phone));
        }
    }

    @Test
    public void aSubscriberIdentityGivesTheCountryAndNetworkCodes() throws Exception {
        cell("1021");
        System.setProperty("IMSI", "404451234567890");
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            GeoCoordinate at = Phone.waitFor("my location", 10000, () -> marker(phone));
            assertEquals(12.9716, at.latitude, 1e-9);
            assertEquals("45", AppState.carrierCode);
        } finally {
            System.clearProperty("IMSI");
        }
    }

    @Test
    public void stoppingFindMeAsksIsSavedAndKey0ThenAsksToStartIt() throws Exception {
        cell("1021");
        RecordStoreManager stores;
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            Phone.waitFor("my location", 10000, () -> marker(phone));
            phone.command("Settings");
            javax.microedition.lcdui.List settings = (javax.microedition.lcdui.List) phone.waitForScreen("settings",
                    javax.microedition.lcdui.List.class);
            assertEquals("Stop Find Me", settings.getString(1));
            phone.select(1);
            phone.waitForAlert("Find Me feature is started.\nDo you want to stop it?");
            phone.command("No");
            phone.waitForScreen("settings again", javax.microedition.lcdui.List.class);
            assertTrue(AppState.findMeActive);
            phone.select(1);
            phone.waitForAlert("Find Me feature is started.\nDo you want to stop it?");
            phone.command("Yes");
            phone.waitForScreen("map", MapCanvas.class);
            assertFalse(AppState.findMeActive);
            assertNull(marker(phone));
            phone.key(Canvas.KEY_NUM0);
            phone.waitForAlert("Please start Find Me and try again.");
            phone.command("Ok");
            stores = phone.stores();
        }
        try (Phone phone = Phone.start(stores)) {
            phone.waitForScreen("map", MapCanvas.class);
            assertFalse(AppState.findMeActive);
            phone.command("Settings");
            javax.microedition.lcdui.List settings = (javax.microedition.lcdui.List) phone.waitForScreen("settings",
                    javax.microedition.lcdui.List.class);
            assertEquals("Start Find Me", settings.getString(1));
        }
    }

    /** Ticks near me on the search form as its item listener gets it, answers, and presses Down. */
    static void answerNearMe(Phone phone, SearchScreen screen, String answer) throws Exception {
        phone.onEventThread(() -> {
            screen.nearMeGroup.setSelectedIndex(0, true);
            screen.itemStateChanged(screen.nearMeGroup);
        });
        phone.waitForAlert("Find Me feature is stopped.\nDo you want to start it?");
        phone.command(answer);
        phone.waitForScreen("search form", InputForm.class);
        phone.key(Phone.gameKey(Canvas.DOWN));
        assertTrue("MIDlet errors: " + Phone.errors, Phone.errors.isEmpty());
    }

    @Test
    public void theFindMeQuestionReturnsAUsableSearchForm() throws Exception {
        cell("1021");
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            phone.command("Settings");
            phone.waitForScreen("settings", javax.microedition.lcdui.List.class);
            phone.select(1);
            phone.waitForAlert("Find Me feature is started.\nDo you want to stop it?");
            phone.command("Yes");
            phone.waitForScreen("map", MapCanvas.class);
            phone.command("Search");
            phone.waitForScreen("search form", InputForm.class);
            SearchScreen screen = (SearchScreen) MapTest.field(phone.midlet.state.map, "searchPage");
            answerNearMe(phone, screen, "No");
            assertFalse(AppState.findMeActive);
            assertFalse(screen.nearMeGroup.isSelected(0));
            answerNearMe(phone, screen, "Yes");
            assertTrue(AppState.findMeActive);
            assertTrue(screen.nearMeGroup.isSelected(0));
            Phone.waitFor("my location", 10000, () -> marker(phone));
        }
    }
}
