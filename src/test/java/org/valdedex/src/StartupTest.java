package org.valdedex.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Jobs 1, 2, 20 and 21: terms, start-up, exit, settings kept across starts. */
public class StartupTest {

    @BeforeClass
    public static void cell() {
        System.setProperty("Cell-ID", "1021");
        System.setProperty("LAC", "301");
        System.setProperty("com.sonyericsson.java.mcc", "404");
        System.setProperty("com.sonyericsson.java.mnc", "45");
    }

    @AfterClass
    public static void server() {
        Phone.stopServer();
    }

    @Test
    public void acceptedTermsStartTheMapWithItsMenuAndAreNotAskedAgain() throws Exception {
        RecordStoreManager stores;
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            assertTrue(phone.labels().containsAll(Arrays.asList("Search", "Find Me", "Clear Search Results",
                    "Refresh My Map", "Settings", "Help", "Exit")));
            // the settings request at start reached the server: the cell's position came back
            Phone.waitFor("cell position", 10000, () -> "12.9716".equals(AppState.cellLat));
            assertEquals("77.5946", AppState.cellLon);
            stores = phone.stores();
        }
        try (Phone phone = Phone.start(stores)) {
            phone.waitForScreen("map without terms", MapCanvas.class);
            assertFalse(AppState.showTerms);
        }
    }

    @Test
    public void declinedTermsEndTheMidletAndComeAgain() throws Exception {
        RecordStoreManager stores;
        try (Phone phone = Phone.start(null)) {
            phone.waitForScreen("terms", InputForm.class);
            phone.command("No");
            Phone.waitFor("end", 5000, () -> phone.ended);
            stores = phone.stores();
        }
        try (Phone phone = Phone.start(stores)) {
            phone.waitForScreen("terms again", InputForm.class);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            phone.command("Exit");
            Phone.waitFor("end", 5000, () -> phone.ended);
        }
    }

    @Test
    public void historiesAndFlagsSurviveARestart() throws Exception {
        RecordStoreManager stores;
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            SearchController.addHistory("pharmacy", "SearchH");
            // 60 characters of two bytes each: the saved record keeps the lists after them
            SearchController.addHistory(new String(new char[60]).replace('\0', '\u00e9'), "SearchH");
            SearchController.addHistory("9876543210", "SmsH");
            SearchController.addHistory("a@b.example", "EmailH");
            AppState.findMeActive = false;
            phone.midlet.getController().saveConfig();
            stores = phone.stores();
        }
        try (Phone phone = Phone.start(stores)) {
            phone.waitForScreen("map", MapCanvas.class);
            assertEquals(2, AppState.searchHistory.size());
            assertEquals(Arrays.asList("9876543210"), AppState.mobileHistory);
            assertEquals(Arrays.asList("a@b.example"), AppState.emailHistory);
            assertFalse(AppState.findMeActive);
        }
    }
}
