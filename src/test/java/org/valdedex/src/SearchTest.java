package org.valdedex.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.Test;

/** Jobs 6, 7 and 8: search, the results screen and the map's listing keys, clearing. */
public class SearchTest {

    /** Opens the search form from the map, types the query and presses Find. */
    static void search(Phone phone, String query) throws Exception {
        phone.command("Search");
        phone.waitForScreen("search form", InputForm.class);
        SearchScreen screen = (SearchScreen) MapTest.field(phone.midlet.state.map, "searchPage");
        screen.searchField.setString(query);
        final Command find = (Command) MapTest.field(screen, "findCommand");
        final Item button = (Item) MapTest.field(screen, "findItem");
        phone.onEventThread(() -> screen.commandAction(find, button));
    }

    static List<ListingMarker> markers(MapCanvas map) throws Exception {
        List<ListingMarker> found = new ArrayList<>();
        for (Object o : new ArrayList<Object>((Vector<?>) MapTest.field(map, "popups"))) {
            if (o instanceof ListingMarker) {
                found.add((ListingMarker) o);
            }
        }
        return found;
    }

    static List<String> titles(Vector<?> listings) {
        List<String> t = new ArrayList<>();
        for (Object o : listings) {
            t.add(((ConfigData) o).title);
        }
        return t;
    }

    static Form results(Phone phone) throws InterruptedException {
        return (Form) Phone.waitFor("results screen", 20000, () -> {
            SearchResultsScreen view = phone.midlet.state.map.search.resultsView;
            return view != null && phone.current() == view.form ? view.form : null;
        });
    }

    @Test
    public void aQueryBecomesMarkersAndOpensTheResultsScreen() throws Exception {
        try (Phone phone = ShareTest.withResults("pharmacy")) {
            MapCanvas map = phone.midlet.state.map;
            assertEquals(Arrays.asList("City Central Pharmacy", "Lalbagh Pharmacy"), titles(map.search.listings));
            assertEquals(2, markers(map).size());
            assertEquals(2, AppState.totalResults);
            assertTrue(Arrays.asList(phone.stores().listRecordStores()).contains("ValdeDexSearchResult.store"));
            assertEquals(Arrays.asList("pharmacy"), AppState.searchHistory);
            assertTrue(phone.labels().containsAll(Arrays.asList("Map", "Call", "Send as Text Message", "Send as E-mail", "Save As Contact")));

            // Map goes back to the map centred on the current listing
            phone.command("Map");
            phone.waitForScreen("map", MapCanvas.class);
            assertEquals("City Central Pharmacy", map.selectedName);
            // 6 steps to the next listing, and past the last one a popup says so
            phone.key(Canvas.KEY_NUM6);
            assertEquals("Lalbagh Pharmacy", map.selectedName);
            phone.key(Canvas.KEY_NUM6);
            assertEquals("Lalbagh Pharmacy", map.selectedName);
            assertEquals("No more results after the selected result.",
                    MapTest.field(MapTest.popup(map, "_$LISTING_NAV_WARNING$_"), "text"));
            phone.key(Canvas.KEY_NUM4);
            assertEquals("City Central Pharmacy", map.selectedName);
            // * selects the marker of the selected listing, # opens the results list again
            phone.key(Canvas.KEY_STAR);
            assertTrue(markers(map).get(0).isSelected() ^ markers(map).get(1).isSelected());
            phone.key(Canvas.KEY_POUND);
            results(phone);
        }
    }

    @Test
    public void noMatchesAndNoServerGiveTheirAlertsAndAnEmptyQueryCancels() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            search(phone, "   ");
            phone.waitForScreen("map after an empty query", MapCanvas.class);
            search(phone, "zoo");
            phone.waitForAlert("Sorry,we found no matches.");
            phone.command("Ok");
            phone.waitForScreen("map", MapCanvas.class);
            Phone.stopServer();
            search(phone, "cafe");
            phone.waitForAlert("Oops! Unable to establish network connection.\nPlease check your network settings.");
            phone.command("Ok");
        } finally {
            Phone.startServer();
        }
    }

    /** No room for the search results' cache: the old stores go, then the results open uncached. */
    static final class NoCacheRoom extends org.microemu.util.MemoryRecordStoreManager {
        public int getSizeAvailable(org.microemu.util.RecordStoreImpl rs) {
            try {
                return rs.getName().equals("ValdeDexSearchResult.store") ? 0 : 1 << 20;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    @Test
    public void resultsOpenWhenTheirCacheFindsTheStoreFull() throws Exception {
        try (Phone phone = Phone.start(new NoCacheRoom())) {
            phone.acceptTerms();
            MapTest.waitForGrid(phone.midlet.state.map);
            search(phone, "pharmacy");
            results(phone);
        }
    }

    @Test
    public void aSecondFindWhileSearchingAsksFirst() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            phone.midlet.state.map.search.busy = true;
            search(phone, "cafe");
            phone.waitForAlert("Search in progress. Do you want to stop it and start a new search?");
            phone.command("No");
        }
    }

    @Test
    public void clearSearchResultsAsksThenRemovesMarkersListingsAndCache() throws Exception {
        try (Phone phone = ShareTest.withResults("cafe")) {
            phone.command("Map");
            MapCanvas map = phone.waitForScreen("map", MapCanvas.class) == null ? null : phone.midlet.state.map;
            int shown = markers(map).size();
            assertTrue(shown > 1);
            phone.command("Clear Search Results");
            phone.waitForAlert("Sure you want to do this?");
            phone.command("No");
            phone.waitForScreen("map", MapCanvas.class);
            assertEquals(shown, markers(map).size());
            phone.command("Clear Search Results");
            phone.waitForAlert("Sure you want to do this?");
            phone.command("Yes");
            phone.waitForScreen("map", MapCanvas.class);
            assertEquals(0, markers(map).size());
            assertEquals(0, map.search.listings.size());
            assertFalse(Arrays.asList(phone.stores().listRecordStores()).contains("ValdeDexSearchResult.store"));
        }
    }

    /** The parser's rules: blank required fields drop a listing, suggestions are read, Error fails. */
    @Test
    public void parserDropsIncompleteListingsReadsSuggestionsAndRejectsErrors() throws Exception {
        try (Phone phone = Phone.start(null)) {
            phone.acceptTerms();
            SearchController search = phone.midlet.state.map.search;
            Method parse = SearchController.class.getDeclaredMethod("parseResults", byte[].class);
            parse.setAccessible(true);
            String listing = "<Listing><name>%s</name><listingID>L9</listingID><streetAddress>1 Road</streetAddress>"
                    + "<city>Bangalore</city><stdCode>080</stdCode><landlinePhone1>2222</landlinePhone1>"
                    + "<attributes><attribute><name>Parking</name><value>Yes</value></attribute></attributes>"
                    + "<rating><count>12</count><average>4.6</average></rating>"
                    + "<latitude>12.9</latitude><longitude>77.6</longitude></Listing>";
            String xml = "<Result total=\"3\"><ListingResultSet>" + String.format(listing, "Good Cafe")
                    + String.format(listing, " ") + "</ListingResultSet><SearchSuggestionResultSet>"
                    + "<Suggestion><query>cafes</query></Suggestion><Suggestion><query>tea</query></Suggestion>"
                    + "</SearchSuggestionResultSet></Result>";
            assertEquals(Boolean.TRUE, parse.invoke(search, xml.getBytes("UTF-8")));
            assertEquals(Arrays.asList("Good Cafe"), titles(search.listings));
            assertEquals(2, AppState.totalResults);
            ConfigData kept = (ConfigData) search.listings.firstElement();
            assertEquals("080", kept.stdCode);
            assertEquals(4, kept.stars);
            assertEquals(12, kept.ratingCount);
            assertEquals("Parking", ((StringPair2) kept.attributes.firstElement()).first);
            assertEquals(Arrays.asList("cafes", "tea"), new ArrayList<Object>(search.suggestions));
            assertEquals(Boolean.FALSE, parse.invoke(search, "<Error>down</Error>".getBytes("UTF-8")));
        }
    }

    /** The results screen's tabs: Address and then Details (attributes) for a listing that has them. */
    @Test
    public void theTabsGoFromTheResultsToTheAddressAndTheDetails() throws Exception {
        try (Phone phone = ShareTest.withResults("coffee cafe")) {
            SearchResultsScreen view = phone.midlet.state.map.search.resultsView;
            assertEquals(Arrays.asList("Brahmin's Coffee Bar", "Indiranagar Coffee House"),
                    titles(phone.midlet.state.map.search.listings));
            assertTrue(phone.midlet.state.map.search.suggestions.contains("Cafe Restaurant"));
            assertEquals(Arrays.asList("Search Results", "Address", "Details"),
                    Arrays.asList(view.tabBar.getItemText(0), view.tabBar.getItemText(1), view.tabBar.getItemText(2)));
            phone.onEventThread(() -> view.tabBar.scrollRight());
            assertEquals(1, view.tabBar.getSelectedIndex());
            unnamed.ItemList details = (unnamed.ItemList) MapTest.field(view, "detailsList");
            assertTrue(details.isHidden());
            phone.onEventThread(() -> view.tabBar.scrollRight());
            assertEquals(2, view.tabBar.getSelectedIndex());
            assertFalse(details.isHidden());
            assertTrue(details.getItemCount() > 0);
        }
    }
}
