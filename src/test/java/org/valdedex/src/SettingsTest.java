package org.valdedex.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Jobs 16, 17, 18 and 19: updates, Restore To Defaults, Help, key hints. */
public class SettingsTest {

    @After
    public void plainServer() throws Exception {
        Phone.stopServer();
        Phone.data = java.nio.file.Paths.get("stubs", "data");
        Phone.startServer();
    }

    /** The server stand-in answering with another current version. */
    static void serverVersion(String version) throws Exception {
        Path data = Files.createTempDirectory("data");
        for (String f : new String[] { "cells.txt", "listings.txt", "barred.txt" }) {
            Files.copy(Phone.data.resolve(f), data.resolve(f), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(data.resolve("version.txt"), Arrays.asList("version\t" + version,
                "link\thttp://127.0.0.1:" + Phone.PORT + "/download/StreetSmart.jad", "maplink\thttp://127.0.0.1/maps"));
        Phone.stopServer();
        Phone.data = data;
        Phone.startServer();
    }

    static javax.microedition.lcdui.List open(Phone phone, String command) throws Exception {
        phone.command(command);
        return (javax.microedition.lcdui.List) phone.waitForScreen(command, javax.microedition.lcdui.List.class);
    }

    static String page(Phone phone) throws Exception {
        InputForm form = (InputForm) phone.waitForScreen("page", InputForm.class);
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void checkForUpdatesWithTheSameVersionSaysNoNewGoodies() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            open(phone, "Settings");
            phone.select(0);
            phone.waitForAlert("No new goodies at this time, but check back real soon.");
            phone.command("Ok");
            phone.waitForScreen("settings", javax.microedition.lcdui.List.class);
        }
    }

    @Test
    public void aNewerVersionPromptsOnceAtStartAndYesOpensTheLinkAndExits() throws Exception {
        serverVersion("1.0.0.14");
        FindMeTest.cell("1021");
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            phone.waitForAlert("Nova has new goodies for you.\nInstall?");
            phone.command("No");
            phone.waitForScreen("map", MapCanvas.class);
            open(phone, "Settings");
            phone.select(0);
            phone.waitForAlert("Nova has new goodies for you.\nInstall?");
            phone.command("Yes");
            Phone.waitFor("exit", 5000, () -> phone.ended);
            assertEquals("http://127.0.0.1:" + Phone.PORT + "/download/StreetSmart.jad",
                    Phone.platformRequests.get(Phone.platformRequests.size() - 1));
        }
    }

    @Test
    public void restoreToDefaultsDeletesTheStoresAndTheNextStartAsksTheTermsAgain() throws Exception {
        RecordStoreManager stores;
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            MapTest.waitForGrid(phone.midlet.state.map);
            open(phone, "Settings");
            phone.select(2);
            phone.waitForAlert("Hey! Nova's about to wipe out your search history, map cache,user settings, and reset to defaults.\nYou sure about this?");
            phone.command("No");
            phone.waitForScreen("settings", javax.microedition.lcdui.List.class);
            assertTrue(phone.stores().listRecordStores().length > 1);
            phone.select(2);
            phone.waitForAlert("Hey! Nova's about to wipe out your search history, map cache,user settings, and reset to defaults.\nYou sure about this?");
            phone.command("Yes");
            phone.waitForAlert("Cool. You did it. Now , give Nova a hand and manually restart your favourite app.");
            String[] left = phone.stores().listRecordStores();
            assertTrue(left == null || left.length == 0);
            assertFalse(phone.labels().contains("Exit"));
            phone.command("Ok");
            Phone.waitFor("exit", 5000, () -> phone.ended);
            stores = phone.stores();
        }
        try (Phone phone = Phone.start(stores)) {
            phone.waitForScreen("terms again", InputForm.class);
        }
    }

    @Test
    public void helpPagesOpenAndBackReturns() throws Exception {
        FindMeTest.cell("1021");
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            String[] starts = { "Menu Navigation", "ZOOMING", "\u00a9 2008", "TERMS & CONDITIONS", "PRIVACY POLICY" };
            for (int i = 0; i < starts.length; i++) {
                open(phone, "Help");
                phone.select(i);
                String text = page(phone);
                assertTrue(text, text.startsWith(starts[i]));
                if (i == 2) {
                    assertTrue(text, text.contains("Version: 1.0.0.13"));
                    assertTrue(text, text.contains("Find Me: Supported"));
                    assertTrue(text, text.contains("[1021:301:45:404]"));
                }
                phone.command("OK");
                phone.waitForScreen("map", MapCanvas.class);
            }
        }
    }

    @Test
    public void keyHintsRotateWhenIdleAndAKeyRemovesThem() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            MapCanvas map = phone.midlet.state.map;
            Phone.waitFor("a key hint", 30000, () -> {
                try {
                    return MapTest.popup(map, "_$HELP_MSG$_");
                } catch (Exception e) {
                    return null;
                }
            });
            phone.key(Canvas.KEY_NUM2);
            assertEquals(null, MapTest.popup(map, "_$HELP_MSG$_"));
        }
    }
}
