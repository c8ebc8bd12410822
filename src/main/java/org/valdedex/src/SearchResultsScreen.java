/*
 * Shows a search's listings on a form in three tabs: a results list built row by row in appendRow,
 * an address view from buildAddressView and a details view from buildDetailsView. All three lists
 * are children of one WidgetItem that sits under a tab strip. AppState.pendingCount indexes the
 * current listing; it decides which results rows are gray, what the address and details tabs show,
 * and what call, share and save act on. Key presses arrive through handleKey and soft keys through
 * commandAction, which pass results-tab choices to dialSelected and address-tab choices to
 * navigateListing. showResults must run before show and before any of these handlers.
 */
package org.valdedex.src;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import unnamed.ChoiceStrip;
import unnamed.DisplayOwner;
import unnamed.ImageCustomItem;
import unnamed.ImageList;
import unnamed.ItemList;
import unnamed.KeyListener;
import unnamed.ListItem;
import unnamed.TextItem;
import unnamed.WidgetItem;

/**
 * Receives soft-key commands in commandAction, key codes in handleKey, tab changes in
 * onSelectionChanged and alert answers in onCommand, and repaints its background in drawImage.
 * Each showResults call rebuilds one instance in place: widgets, icons and commands made on the
 * first call are kept and cleared rather than created again.
 */
public final class SearchResultsScreen
implements CommandListener, ItemStateListener, KeyListener, CommandCallback, DisplayOwner {
    /**
     * saveNewContact writes a contact only while this is true; when it is false, saveNewContact
     * sets it back to true and re-shows this screen instead, still reporting success.
     */
    private boolean pimEnabled = true; // if pim considered, set to true.
    /**
     * Created on the first showResults call and reused; show, the share methods and the alerts all
     * set it as the display to come back to.
     */
    public Form form = null;
    /**
     * Parent widget holding the tab strip and the three lists; the current tab decides which list
     * is unhidden.
     */
    WidgetItem contentItem;
    
    /**
     * Set by the Select command and by one alert answer; the next fire key in handleKey then skips
     * its dialSelected call. Every fire key clears the flag again, so it suppresses at most one
     * fire.
     */
    private boolean skipNextFire = false;
    
    /**
     * Source of the display, the map state in midlet.state.map, the alert queue and
     * platformRequest for dialing.
     */
    public StreetSmart midlet;
    /**
     * Soft-key commands, each made once in showResults and afterwards only added to or removed
     * from the form; commandAction tells them apart by identity, not by label.
     */
    private Command selectCommand,
    mapCommand,
    callCommand,
    saveContactCommand;
    
    private Command sendTextCommand, sendEmailCommand;
    /**
     * Made lazily by showErrorAlert or saveNewContact, whichever runs first, and shared
     * afterwards, so its label is "OK" or "Ok" depending on which one created it.
     */
    private Command okCommand;
    
    /**
     * listings holds ConfigData entries indexed by AppState.pendingCount and by the entryIndex of
     * title, address and phone rows. suggestions holds strings whose positions are the entryIndex
     * of suggestion rows.
     */
    private Vector listings, suggestions;
    
    /**
     * Rows of every listing, suggestion and label, each tagged with a TileIndex by appendRow;
     * handleKey, dialSelected, navigateListing and setRowColors all cast the tags to TileIndex.
     */
    private ItemList resultsList;
    /**
     * Rows for the current listing. Every row is tagged with a Boolean that says whether the
     * cursor may stop there, and rows 0 and 1 are the Previous and Next buttons.
     */
    ItemList addressList;
    /**
     * Title, star strip and attribute rows of currentListing, rebuilt by buildDetailsView.
     */
    private ItemList detailsList;
    /**
     * Most checks compare tab text rather than indexes, because "Details" is removed and re-added
     * per listing and "Search Results" is removed when there is a single listing.
     */
    ChoiceStrip tabBar;
    
    // row of the currently highlighted listing in the results list
    private int selectedRow = 1;
    
    /**
     * Set by showResults from the listing and suggestion counts, together with the next two
     * fields, and zeroed by resetCounters.
     */
    private int resultsTabRow;
    private int detailsTabRow;
    private int addressTabRow;
    
    /**
     * Top edge of the lists, just below the tab strip; showResults computes it once and uses it to
     * place the address and details lists at the same height as the results list.
     */
    private int listTopY;
    
    /**
     * Index at which appendRow adds its next row. It tracks resultsList's item count while rows
     * are appended. showResults sets it back to 0 after each build, so the next build, which
     * starts from a cleared list, begins at row 0.
     */
    private int rowCount;
    /**
     * Address-list row the cursor handling last settled on, or -1 when none has been recorded yet;
     * updateAddressTab reads it when the tab is shown.
     */
    private int focusIndex;
    
    /**
     * Icons shared by all three lists. Their order fixes the icon indexes used in addItem calls: 0
     * Previous, 1 Next, 2 telephone, 3 mobile, 4 SMS, 5 e-mail, 6 separator line, 7 yellow star, 8
     * gray star, 9 check mark.
     */
    private ImageList imageSet;
    /**
     * Number of icons once all are loaded; buildDetailsView stores its star strip at this index,
     * right after the icons.
     */
    private int imageCount;
    /**
     * Up-key state on the address tab. It is set whenever both buttons report enabled. While it is
     * set, an up press with the cursor on row 0 or 1 does nothing, and an up press from any lower
     * row clears it.
     */
    private boolean backedOutOfAddress = false;
    /**
     * Listing at AppState.pendingCount, kept in step by showResults, refreshCurrentListing and
     * navigateListing; Call, Save As Contact and the details tab read it.
     */
    private ConfigData currentListing;
    
    /**
     * Tab labels in strip order: index 0 is the results tab, 1 the address tab and 2 the details
     * tab. The strip's items are compared with these strings.
     */
    private static final String[] tabNames = { "Search Results",
        "Address",
        "Details"
    };
    
    /**
     * Composer for the most recent share; sendText and sendEmail replace it on each use.
     */
    public MessageComposer shareHelper;
    /**
     * Set during the duplicate search of the save command and left on the list and the matching
     * contact, so onCommand can remove that contact when the user chooses to overwrite it.
     */
    private ContactList contactList;
    private Contact currentContact;
    
    // *********************************************************
    public SearchResultsScreen(StreetSmart midlet, Vector listings, Vector suggestions)
    {
        // Only stores the data; the lists, tab strip, icons and commands are made on demand in
        // showResults, which therefore has to run before any handler.
        this.midlet = midlet;
        this.listings = listings;
        this.suggestions = suggestions;
        
        contentItem = null;
        resultsList = null;
        addressList = null;
        detailsList = null;
        tabBar = null;
        imageSet = null;
        okCommand = null;
        shareHelper = null;
        
        rowCount = 0;
        // -1 records that no address row has been focused yet; updateAddressTab treats it as a
        // request to start on the Next button when there are several listings.
        focusIndex = -1;
        imageCount = 0;
    }
    
    // *********************************************************
    // **********************
    synchronized void resetCounters()
    {
        // Synchronized on this screen, the same lock that drawImage takes. The map command calls
        // it before the screen is left; the next showResults computes the row counters again.
        resultsTabRow = 0;
        detailsTabRow = 0;
        addressTabRow = 0;
        rowCount = 0;
        listTopY = 0;
    }
    
    // *********************************************************
    // Row kinds: 1 listing title, 2 address, 3 phone, 4 "More Suggestions"
    // label, 5 suggestion, 6 mobile number, 7 search header, 8 possible
    // matches label.
    private void appendRow(String text, byte rowType, int entryIndex)
    {
        // A first row holding the whole text is added only to get a TextItem that can measure and
        // wrap it; it is removed again below. Icon 2 is the telephone and icon 3 the mobile from
        // imageSet; other row kinds get no icon.
        if (3 == rowType) { // phone : telephone icon
            resultsList.addItem(midlet.getDisplay(), 2, text);
            rowCount++;
        } else if (6 == rowType) { // mobile : mobile icon
            resultsList.addItem(midlet.getDisplay(), 3, text);
            rowCount++;
        } else {
            resultsList.addItem(midlet.getDisplay(), text);
            rowCount++;
        }
        
        // The throwaway row is the last item, so its primary text is styled like the final rows
        // before wrapText measures it.
        ListItem item = resultsList.getItem(resultsList.getItemCount() - 1);
        
        // One TileIndex is shared by all wrapped rows of this entry, so each of them reports the
        // same kind, entry and first row.
        TileIndex rowTag = new TileIndex(this);
        rowTag.rowType = rowType;
        rowTag.entryIndex = entryIndex;
        // firstRow is the index the throwaway row had, which is the index of the entry's first wrapped
        // row once that row is removed. navigateListing selects this index to jump to a listing.
        rowTag.firstRow = resultsList.getItemCount() - 1;
        
        item.tag = rowTag;
        
        TextItem item_part = item.primaryText;
        item_part.setForeground(0xCC0000);
        item_part.useSmallFont(Font.SIZE_SMALL);
        
        // The width left for text is the list width less 24 pixels for the icon and 8 for margins;
        // for a 240-pixel list that is 208.
        Vector lines = item_part.wrapText(text, resultsList.getWidth() - 24 - 8);
        
        // remove extra row (for word-wrapping, I add extra rows, one more than
        // necessary).
        resultsList.removeItem(--rowCount);
        String wrapText1 = null, wrapText2 = null;
        boolean pendingFound = false;
        
        // Each list row shows two wrapped lines, primary and secondary, so lines are taken in
        // pairs: five lines become rows (0,1), (2,3) and (4, null).
        for (int i = 0; i < lines.size(); i = i + 2) {
            wrapText1 = (String) lines.elementAt(i);
            
            // True when a partner line exists; with an odd line count the last row gets a null
            // second line and no secondary text.
            if (i <= lines.size() - 2) {
                wrapText2 = (String) lines.elementAt(i + 1);
                wrapText2 = wrapText2.trim();
            } else {
                wrapText2 = null;
            }
            
            // The icons match those on the throwaway row, so every wrapped row of a phone or
            // mobile entry shows the icon.
            if (3 == rowType) {
                resultsList.addItem(midlet.getDisplay(), 2, wrapText1, wrapText2, false);
            } else if (6 == rowType) {
                resultsList.addItem(midlet.getDisplay(), 3, wrapText1, wrapText2, false);
            } else {
                resultsList.addItem(midlet.getDisplay(), wrapText1, wrapText2);
            }
            
            // rowCount indexes the row just added. The Boolean tag placed here is replaced by
            // rowTag a few lines further down, since that lookup reaches the same last row.
            item = resultsList.getItem(rowCount);
            item.tag = new Boolean(false);
            
            // primary text
            item_part = resultsList.getItemPart(rowCount, 0);
            item_part.useSmallFont(Font.SIZE_SMALL);
            item_part.setForeground(0xCC0000);
            
            // every row of the entry carries the entry's rowTag
            item = resultsList.getItem(resultsList.getItemCount() - 1);
            item.tag = rowTag;
            
            // Rows of the current listing (entryIndex equal to AppState.pendingCount) start gray
            // 0x999999; setRowColors later switches rows between this gray and the normal colors
            // as the selection moves.
            switch (rowType) {
                case 1: // listing title
                    if (AppState.pendingCount == entryIndex) { // current active selection
                        // Labels and the header pass entryIndex -1, which matches no listing
                        // index, so only the current listing's rows turn gray. Only the first
                        // wrapped row of the current listing's title becomes selectedRow, the row
                        // that refreshCurrentListing later turns back to red.
                        if (!pendingFound) {
                            pendingFound = true;
                            selectedRow = rowCount; // set default focus
                        }
                        
                        listings.elementAt(entryIndex);
                        
                        item_part.setForeground(0x999999);
                    } else {
                        item_part.setForeground(0xCC0000);
                    }
                    
                    item_part.setFontStyle(Font.STYLE_BOLD);
                    break;
                case 2: // address
                    item_part.setFontStyle(Font.STYLE_PLAIN);
                    
                    if (AppState.pendingCount == entryIndex) {
                        item_part.setForeground(0x999999);
                        break;
                    }
                    
                    item_part.setForeground(0x000000);
                    break;
                case 3: // phone
                    if (AppState.pendingCount == entryIndex) {
                        item_part.setForeground(0x999999); // light gray
                    }
                    
                    item_part.setFontStyle(Font.STYLE_PLAIN);
                    break;
                // Labels keep fixed colors whichever listing is current.
                case 4: // "More Suggestions" label
                    item_part.setFontStyle(Font.STYLE_BOLD);
                    item_part.setForeground(0x757575);
                    break;
                // Suggestion rows use entryIndex for the suggestion's position and are not
                // compared with AppState.pendingCount, so a suggestion whose index equals the
                // current listing's index is not grayed.
                case 5: // suggestion
                    item_part.setFontStyle(Font.STYLE_UNDERLINED);
                    break;
                case 6: // mobile
                    if (AppState.pendingCount == entryIndex) {
                        item_part.setForeground(0x999999); // light gray
                    }
                    
                    item_part.setFontStyle(Font.STYLE_PLAIN);
                    break;
                case 7: // search header
                    item_part.setFontStyle(Font.STYLE_ITALIC);
                    item_part.setForeground(0x000000);
                    break;
                case 8: // possible matches label
                    item_part.setFontStyle(Font.STYLE_BOLD);
                    item_part.setForeground(0x000000);
                    break;
                default:
                    break;
            }
            
            // The secondary part is null on rows that got only one line, such as the last row when
            // the line count is odd.
            item_part = resultsList.getItemPart(rowCount, 1);
            
            if (null != item_part) { // formatting row item_part 2
                item_part.setForeground(0xCC0000);
                item_part.useSmallFont(Font.SIZE_SMALL);
                
                switch (rowType) {
                    case 1:
                        if (AppState.pendingCount == entryIndex) { // current active selection
                            listings.elementAt(entryIndex);
                            item_part.setForeground(0x999999);
                        } else {
                            item_part.setForeground(0xCC0000);
                        }
                        
                        item_part.setFontStyle(Font.STYLE_BOLD);
                        break;
                    case 2:
                        item_part.setFontStyle(Font.STYLE_PLAIN);
                        
                        if (AppState.pendingCount == entryIndex) {
                            item_part.setForeground(0x999999);
                            break;
                        }
                        
                        item_part.setForeground(0x000000);
                        break;
                    // Unlike the primary part, the secondary part of phone and mobile rows is set
                    // back to red explicitly when the entry is not current.
                    case 3:
                        if (AppState.pendingCount == entryIndex) {
                            item_part.setForeground(0x999999);
                        } else {
                            item_part.setForeground(0xCC0000);
                        }
                        
                        item_part.setFontStyle(Font.STYLE_PLAIN);
                        break;
                    case 4:
                        item_part.setFontStyle(Font.STYLE_BOLD);
                        item_part.setForeground(0x757575);
                        break;
                    case 5:
                        item_part.setFontStyle(Font.STYLE_UNDERLINED);
                        break;
                    case 6:
                        if (AppState.pendingCount == entryIndex) {
                            item_part.setForeground(0x999999);
                        } else {
                            item_part.setForeground(0xCC0000);
                        }
                        
                        item_part.setFontStyle(Font.STYLE_PLAIN);
                        break;
                    case 7:
                        item_part.setFontStyle(Font.STYLE_ITALIC);
                        item_part.setForeground(0x000000);
                        break;
                    case 8:
                        item_part.setFontStyle(Font.STYLE_BOLD);
                        item_part.setForeground(0x000000);
                        break;
                    default:
                        break;
                }
            }
            
            // Moves on to the index that the next added row will get.
            rowCount++;
        }
        
        //      re-assign rowTag information
        item = resultsList.getItem(resultsList.getItemCount() - 1);
        item.tag = rowTag;
    }
    
    
    // *********************************************************
    private void buildAddressView()
    {
        // Rows 0 and 1 are always the Previous and Next buttons; navigateListing, handleKey and
        // onSelectionChanged address them by these indexes. A Boolean tag of true marks a row the cursor
        // may stop on; rows tagged false are skipped.
        ConfigData listing = (ConfigData) listings.elementAt(AppState.pendingCount);
        
        // Index of the next row to be added; after the two buttons it is 2.
        int row = 0;
        
        addressList.clearItems();
        
        addressList.addItem(midlet.getDisplay(), 0, "Previous");
        row++;
        
        TextItem item = addressList.getItemPart(0, 0);
        
        item.useSmallFont(Font.SIZE_SMALL);
        
        ListItem tag = addressList.getItem(0);
        
        // On the first listing, Previous is grayed out, tagged false so the cursor skips it, and
        // disabled; navigateListing checks the tag before moving back.
        if (0 == AppState.pendingCount) {
            item.setForeground(0xC0C0C0);
            tag.tag = new Boolean(false);
            tag.enabled = false;
            tag.tag = new Boolean(false);
        } else {
            item.setForeground(0xCC0000);
            tag.tag = new Boolean(true);
        }
        
        addressList.addItem(midlet.getDisplay(), 1, "Next");
        row++;
        
        item = addressList.getItemPart(1, 0);
        
        item.useSmallFont(Font.SIZE_SMALL);
        
        tag = addressList.getItem(1);
        
        // Next stays active while a later listing exists. With 3 listings it is enabled at index 0
        // and 1 and disabled at index 2, where 3 - 1 > 2 fails.
        if (listings.size() - 1 > AppState.pendingCount) { // enable navigation button
            item.setForeground(0xCC0000);
            tag.tag = new Boolean(true);
            tag.enabled = true;
        } else { // disable navigation button
            item.setForeground(0xC0C0C0);
            tag.tag = new Boolean(false);
            tag.enabled = false;
        }
        
        // *** Add address title (if present)
        String text = null;
        String wrapText1 = null, wrapText2 = null;
        Vector lines = null;
        
        // The title goes through the same measure, remove and re-add steps as in appendRow, with
        // its rows tagged true so the cursor can rest on them.
        if (null != (text = listing.title)) {
            addressList.addItem(midlet.getDisplay(), text);
            
            ListItem item2 = addressList.getItem(row);
            item2.tag = new Boolean(true);
            
            item = addressList.getItemPart(row, 0);
            item.useSmallFont(Font.SIZE_SMALL);
            item.setFontStyle(Font.STYLE_BOLD);
            item.setForeground(0x000000);
            
            // 18 pixels for the icon column and 5 for margin are taken from the list width.
            lines = item.wrapText(text, addressList.getWidth() - 18 - 5);
            
            // remove extra row (for word-wrapping, I add extra rows, one more than
            // necessary).
            addressList.removeItem(row);
            
            for (int j = 0; j < lines.size(); j = j + 2) {
                wrapText1 = (String) lines.elementAt(j);
                
                if (j <= lines.size() - 2) {
                    wrapText2 = (String) lines.elementAt(j + 1);
                    wrapText2 = wrapText2.trim();
                } else {
                    wrapText2 = null;
                }
                
                addressList.addItem(midlet.getDisplay(), wrapText1, wrapText2);
                
                ListItem item3 = addressList.getItem(row);
                item3.tag = new Boolean(true);
                
                // primary text
                item = addressList.getItemPart(row, 0);
                item.useSmallFont(Font.SIZE_SMALL);
                item.setFontStyle(Font.STYLE_BOLD);
                item.setForeground(0x000000);
                item.setVisible(false);
                
                item = addressList.getItemPart(row, 1);
                
                if (null != item) { // formatting row item 2
                    item.useSmallFont(Font.SIZE_SMALL);
                    item.setFontStyle(Font.STYLE_BOLD);
                    item.setForeground(0x000000);
                    item.setVisible(false);
                }
                
                row++;
            }
        }
        
        // *** Add address
        text = "";
        
        // The house number is shown only when the search returned a single listing. For one
        // listing with house number "12", street "Hill St", town "Kandy", region "Central" and
        // postcode "20000", the text is "12, Hill St, Kandy, Central - 20000.".
        if (1 == listings.size() && listing.houseNumber.length() > 0) {
            text += listing.houseNumber + ", ";
            
            text += ((null != listing.street) && (listing.street.length() > 0)) ? listing.street
                    : "";
        } else {
            text += ((null != listing.street) && (listing.street.length() > 0)) ? listing.street
                    : "";
        }
        
        // The comma after the street is added only when a street exists. A house number without a
        // street therefore gives "12, Kandy".
        if ((null != listing.street) && (listing.street.length() > 0)) {
            text += ", ";
        }
        
        text += ((null != listing.town) && (listing.town.length() > 0)) ? listing.town : "";
        
        text += (listing.region != null && listing.region.length() > 0) ? (", " + listing.region) : "";
        text += (listing.postcode != null && listing.postcode.length() > 0) ? (" - "
                + listing.postcode + ".")
                : "";
        
        addressList.addItem(midlet.getDisplay(), text);
        
        ListItem item4 = addressList.getItem(row);
        // The throwaway row is tagged false; it is removed below once the text has been wrapped.
        item4.tag = new Boolean(false);
        
        item = addressList.getItemPart(row, 0);
        item.useSmallFont(Font.SIZE_SMALL);
        item.setVisible(false);
        
        // Wrapped to the list width less 7 pixels, since no icon column is reserved for the
        // address.
        lines = item.wrapText(text, addressList.getWidth() - 2 - 5);
        
        // remove extra row (for word-wrapping, I add extra rows, one more than
        // necessary).
        addressList.removeItem(row);
        
        for (int j = 0; j < lines.size(); j = j + 2) {
            wrapText1 = (String) lines.elementAt(j);
            // Unlike the title, both wrapped lines of the address are trimmed.
            wrapText1 = wrapText1.trim();
            
            if (j <= lines.size() - 2) {
                wrapText2 = (String) lines.elementAt(j + 1);
                wrapText2 = wrapText2.trim();
            } else {
                wrapText2 = null;
            }
            
            addressList.addItem(midlet.getDisplay(), wrapText1, wrapText2);
            
            ListItem item5 = addressList.getItem(row);
            item5.tag = new Boolean(true);
            
            // primary text
            item = addressList.getItemPart(row, 0);
            item.useSmallFont(Font.SIZE_SMALL);
            item.setForeground(0x000000);
            item.setVisible(false);
            
            item = addressList.getItemPart(row, 1);
            
            if (null != item) {
                item.useSmallFont(Font.SIZE_SMALL);
                item.setForeground(0x000000);
                item.setVisible(false);
            }
            
            row++;
        }
        
        // *** Add notes if present
        if (listing.landmark.length() > 0) {
            text = "* " + listing.landmark;
            
            addressList.addItem(midlet.getDisplay(), text);
            
            ListItem item6 = addressList.getItem(row);
            item6.tag = new Boolean(true);
            
            // primary text
            item = addressList.getItemPart(row, 0);
            item.useSmallFont(Font.SIZE_SMALL);
            item.setVisible(false);
            
            lines = item.wrapText(text, addressList.getWidth() - 18 - 5);
            
            // remove extra row (for word-wrapping, I add extra rows, one more than
            // necessary).
            addressList.removeItem(row);
            
            for (int j = 0; j < lines.size(); j = j + 2) {
                wrapText1 = (String) lines.elementAt(j);
                
                if (j <= lines.size() - 2) {
                    wrapText2 = (String) lines.elementAt(j + 1);
                    wrapText2 = wrapText2.trim();
                } else {
                    wrapText2 = null;
                }
                
                addressList.addItem(midlet.getDisplay(), wrapText1, wrapText2);
                
                ListItem item7 = addressList.getItem(row);
                item7.tag = new Boolean(true);
                
                // primary text
                item = addressList.getItemPart(row, 0);
                item.useSmallFont(Font.SIZE_SMALL);
                item.setForeground(0x000000);
                item.setVisible(false);
                
                item = addressList.getItemPart(row, 1);
                
                if (null != item) { // formatting row item 2
                    item.useSmallFont(Font.SIZE_SMALL);
                    item.setForeground(0x000000);
                    item.setVisible(false);
                }
                
                row++;
            }
        }
        
        // *** Add phone numbers
        for (int i = 0; i < listing.landlines.size(); i++) {
            // Each landline is shown as the std code, a dash and the number, with the telephone
            // icon; navigateListing removes the dashes before dialing.
            addressList.addItem(midlet.getDisplay(), 2, listing.stdCode + "-"
                    + (String) listing.landlines.elementAt(i));
            
            ListItem item8 = addressList.getItem(row);
            item8.tag = new Boolean(true);
            
            // primary text
            item = addressList.getItemPart(row++, 0);
            item.useSmallFont(Font.SIZE_SMALL);
            item.setForeground(0xCC0000);
            item.setVisible(true);
        }
        
        // *** Add mobile numbers
        for (int i = 0; i < listing.mobiles.size(); i++) {
            // Mobile numbers are shown as stored, with the mobile icon.
            addressList.addItem(midlet.getDisplay(), 3,
                    (String) listing.mobiles.elementAt(i));
            
            ListItem item9 = addressList.getItem(row);
            item9.tag = new Boolean(true);
            
            // primary text
            item = addressList.getItemPart(row++, 0);
            item.useSmallFont(Font.SIZE_SMALL);
            item.setForeground(0xCC0000);
            item.setVisible(true);
        }
        
        // add separator
        addressList.addItem(midlet.getDisplay(), 6);
        
        // Icon 6 is the gray line image drawn in showResults; its row is tagged false so the
        // cursor passes over it.
        ListItem item10 = addressList.getItem(row);
        item10.tag = new Boolean(false);
        
        row++;
        
        // *** Add "Share this..." label
        addressList.addItem(midlet.getDisplay(), "Share this ...");
        
        // The caption is tagged false and shown in light gray, so the cursor moves from the
        // numbers straight to the share actions.
        ListItem item11 = addressList.getItem(row);
        item11.tag = new Boolean(false);
        
        item = addressList.getItemPart(row++, 0);
        item.setFontStyle(Font.STYLE_ITALIC);
        item.useSmallFont(Font.SIZE_SMALL);
        item.setForeground(0xC0C0C0);
        item.setVisible(false);
        
        // *** Add "Send as SMS" label and icon
        addressList.addItem(midlet.getDisplay(), 4, "Send as SMS");
        
        // navigateListing picks the action by comparing the row text with "Send as SMS" and "Send
        // as e-mail", so these labels must stay identical to the strings there.
        ListItem item12 = addressList.getItem(row);
        item12.tag = new Boolean(true);
        
        item = addressList.getItemPart(row++, 0);
        item.useSmallFont(Font.SIZE_SMALL);
        item.setForeground(0xCC0000);
        item.setVisible(true);
        
        // *** Add "Send as E-mail" label and icon
        addressList.addItem(midlet.getDisplay(), 5, "Send as e-mail");
        
        ListItem item13 = addressList.getItem(row);
        item13.tag = new Boolean(true);
        
        item = addressList.getItemPart(row, 0);
        item.useSmallFont(Font.SIZE_SMALL);
        item.setForeground(0xCC0000);
        item.setVisible(true);
        
        // focus address list
        if (AppState.pendingCount == listings.size() - 1) {
            // On the last listing, which includes a single one, the cursor starts on Previous; on
            // the first of several listings it starts on Next; on a middle listing the selection
            // is left as it was.
            addressList.setSelectedIndex(0);
        } else if (0 == AppState.pendingCount) {
            addressList.setSelectedIndex(1);
        }
    }
    
    // *********************************************************
    // fills the details tab: title, star rating and the listing's details
    private void buildDetailsView()
    {
        // x position at which the next star is drawn into the strip.
        int offset = 0;
        // star count; reused below for the width of a detail label
        int stars = currentListing.stars;
        Image image = null;
        
        TextItem item_part = null;
        int row = 0;
        
        // Every call rebuilds the tab from the start, so it can run again after
        // AppState.pendingCount changes.
        detailsList.clearItems();
        
        // *** Add address title
        detailsList.addItem(midlet.getDisplay(), currentListing.title);
        
        // primary text
        item_part = detailsList.getItemPart(0, 0);
        
        if (null != item_part) {
            item_part.useSmallFont(Font.SIZE_SMALL);
            item_part.setFontStyle(Font.STYLE_BOLD);
        }
        
        int listWidth = detailsList.getWidth();
        // The title is measured with a throwaway row at index 0, as in appendRow; that row is then
        // removed and its wrapped lines are re-added in pairs.
        Vector text = item_part.wrapText(currentListing.title,
                detailsList.getWidth() - 18 - 5);
        // number of title lines; reused below as the width left for a value
        int size = text.size();
        
        //         remove extra row (for word-wrapping, I add extra rows, one
        //         more than necessary).
        detailsList.removeItem(0);
        
        String wrapText1 = null, wrapText2 = null;
        
        // Rows are counted from 0 because the list was cleared, so row indexes the row that each
        // addItem just appended.
        for (int j = 0; j < size; j = j + 2) {
            wrapText1 = (String) text.elementAt(j);
            
            if (j <= text.size() - 2) {
                wrapText2 = (String) text.elementAt(j + 1);
                wrapText2 = wrapText2.trim();
            } else {
                wrapText2 = null;
            }
            
            detailsList.addItem(midlet.getDisplay(), wrapText1, wrapText2);
            
            ListItem item = detailsList.getItem(row);
            item.tag = new Boolean(true);
            
            // primary text
            item_part = detailsList.getItemPart(row, 0);
            item_part.useSmallFont(Font.SIZE_SMALL);
            item_part.setFontStyle(Font.STYLE_BOLD);
            item_part.setForeground(0x000000);
            item_part.setVisible(false);
            
            item_part = detailsList.getItemPart(row, 1);
            
            if (null != item_part) {
                item_part.useSmallFont(Font.SIZE_SMALL);
                item_part.setFontStyle(Font.STYLE_BOLD);
                item_part.setForeground(0x000000);
                item_part.setVisible(false);
            }
            
            row++;
        }
        
        // The strip is one image five stars wide. If the image can't be made, the star row is left
        // out and the attributes follow the title directly.
        try {
            image = Image.createImage(5 * imageSet.getImage(7).getWidth(),
                    imageSet.getImage(7).getHeight());
        } catch (Exception e) {
            image = null;
        }
        
        if (null != image) {
            Graphics g = image.getGraphics();
            g.setColor(0xffffff);
            
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            
            // five stars: yellow for the rating, gray for the rest
            for (int index = 0; index < 5; index++) {
                Image img = null;
                
                // stars counts down once per slot, so a rating of 3 draws yellow, yellow, yellow,
                // gray, gray; a rating of 0 or less draws all gray and one above 5 all yellow.
                if (stars > 0) {
                    img = imageSet.getImage(7);
                } else {
                    img = imageSet.getImage(8);
                }
                
                stars--;
                
                g.drawImage(img, offset, 0, Graphics.TOP | Graphics.LEFT);
                
                offset += img.getWidth();
            }
            
            // The strip is stored at index imageCount, just past the loaded icons, and the row
            // added below refers to it by that index. Removing whatever sits at that index first
            // lets a rebuild replace the earlier strip rather than add a second one behind it.
            ImageList imageList = detailsList.getImageList();
            
            if (null != imageList) {
                if ((imageList.getImageCount() > 0) && (imageCount < imageList.getImageCount())) {
                    imageList.removeImage(imageCount);
                }
            } else {
                // Reached only when the list has no image list.
                imageList = new ImageList();
                detailsList.setImageList(imageList);
            }
            
            imageList.addImage(image);
            
            detailsList.addItem(midlet.getDisplay(), imageCount);
        }
        
        // add details based on type
        int count = currentListing.attributes.size();
        
        // Attributes are StringPair2 entries of label and value; entries with an empty value are
        // skipped.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                StringPair2 field = (StringPair2) currentListing.attributes.elementAt(i);
                
                if (field.second.length() > 0) {
                    // A value of "yes", in any letter case, is shown as the label with check-mark
                    // icon 9 and no value text.
                    if (field.second.equalsIgnoreCase("yes")) {
                        try {
                            // label with a check mark
                            detailsList.addItem(midlet.getDisplay(), -1, -1, 9,
                                    field.first + ": ", null, false);
                            
                            item_part = detailsList.getItemPart(
                                    detailsList.getItemCount() - 1, 0);
                            item_part.setFontStyle(Font.STYLE_BOLD);
                            item_part.useSmallFont(Font.SIZE_SMALL);
                            item_part.setForeground(0x757575);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            // Label and value start as two rows; the steps below may merge them or
                            // split the value over several rows.
                            detailsList.addItem(midlet.getDisplay(), field.first + ": ");
                            
                            item_part = detailsList.getItemPart(
                                    detailsList.getItemCount() - 1, 0);
                            item_part.setFontStyle(Font.STYLE_BOLD);
                            item_part.useSmallFont(Font.SIZE_SMALL);
                            item_part.setForeground(0x757575);
                            
                            // From here on, stars holds the label's pixel width and size holds the
                            // width left beside it: a 200-pixel list and a 60-pixel label give
                            // size 138.
                            stars = item_part.getTextWidth();
                            
                            size = listWidth - stars - 2;
                        } catch (Exception e) {
                        }
                        
                        detailsList.addItem(midlet.getDisplay(), field.second);
                        
                        item_part = detailsList.getItemPart(
                                detailsList.getItemCount() - 1, 0);
                        item_part.useSmallFont(Font.SIZE_SMALL);
                        item_part.setForeground(0x000000);
                        
                        boolean hasToChange = false;
                        String label = "";
                        String val = field.second;
                        
                        // The first wrap is at size - 18, which is 120 pixels in the example
                        // above. If the value needs more than one line there, its first line is
                        // kept to sit beside the label and the rest is wrapped again at nearly the
                        // full width.
                        Vector vec = item_part.wrapText(val, size - 18);
                        
                        if ((null != vec) && (vec.size() > 1)) {
                            hasToChange = true;
                            label = (String) vec.elementAt(0);
                            val = TextItem.replaceAll(val, label, "");
                            // size becomes listWidth - 2, so the remainder is wrapped at listWidth
                            // - 4, which is 196 pixels for a 200-pixel list.
                            size += stars;
                        }
                        
                        vec = item_part.wrapText(val, size - 2);
                        
                        if (null != vec) {
                            int valueLines = vec.size();
                            
                            // Several lines, or a first line split off above, mean the value is
                            // laid out as separate rows that replace the two rows added above.
                            if ((valueLines > 1) || hasToChange) {
                                // Removes the value row; the j == 0 step then removes the label
                                // row.
                                detailsList.removeItem(detailsList.getItemCount() - 1);
                                
                                for (int j = 0; j < valueLines; j++) {
                                    if (j == 0) {
                                        detailsList.removeItem(detailsList.getItemCount() -
                                                1);
                                        
                                        // First row: the label plus the split-off first line, or
                                        // plus the first wrapped line when nothing was split off.
                                        detailsList.addItem(midlet.getDisplay(),
                                                field.first + ": ",
                                                hasToChange ? label
                                                        : (String) vec.elementAt(j),
                                                true);
                                        
                                        item_part = detailsList.getItemPart(
                                                detailsList.getItemCount() - 1, 0);
                                        item_part.setFontStyle(Font.STYLE_BOLD);
                                        item_part.useSmallFont(Font.SIZE_SMALL);
                                        item_part.setForeground(0x757575);
                                        
                                        item_part = detailsList.getItemPart(
                                                detailsList.getItemCount() - 1, 1);
                                        item_part.useSmallFont(Font.SIZE_SMALL);
                                        item_part.setForeground(0x000000);
                                        
                                        String nextLine;
                                        
                                        if (hasToChange) {
                                            nextLine = (String) vec.elementAt(j);
                                        } else {
                                            j++;
                                            nextLine = (String) vec.elementAt(j);
                                        }
                                        
                                        detailsList.addItem(midlet.getDisplay(),
                                                nextLine, "", true);
                                        
                                        item_part = detailsList.getItemPart(
                                                detailsList.getItemCount() - 1, 0);
                                        item_part.setForeground(0x000000);
                                        item_part.useSmallFont(Font.SIZE_SMALL);
                                        
                                        item_part = detailsList.getItemPart(
                                                detailsList.getItemCount() - 1, 1);
                                        item_part.useSmallFont(Font.SIZE_SMALL);
                                        item_part.setForeground(0x000000);
                                    } else {
                                        label = field.first + ": ";
                                        
                                        val = null;
                                        
                                        if (j <= vec.size() - 1) {
                                            val = (String) vec.elementAt(j);
                                        }
                                        
                                        // Each later line gets a row of its own with an empty
                                        // secondary part.
                                        detailsList.addItem(midlet.getDisplay(),
                                                val, "", true);
                                        
                                        item_part = detailsList.getItemPart(
                                                detailsList.getItemCount() - 1, 0);
                                        item_part.setForeground(0x000000);
                                        item_part.useSmallFont(Font.SIZE_SMALL);
                                        
                                        item_part = detailsList.getItemPart(
                                                detailsList.getItemCount() - 1, 1);
                                        
                                        if (null != item_part) {
                                            item_part.setForeground(0x000000);
                                            item_part.useSmallFont(Font.SIZE_SMALL);
                                        }
                                    }
                                }
                            } else {
                                // A one-line value stays on its own row unless it fits beside the
                                // label; the label's width is still held in stars.
                                item_part = detailsList.getItemPart(
                                        detailsList.getItemCount() - 1, 0);
                                item_part.useSmallFont(Font.SIZE_SMALL);
                                
                                // put label and value on one row if they fit
                                if ((item_part.getTextWidth() + stars) < detailsList.getWidth()) {
                                    // The value row and then the label row are removed and
                                    // replaced by one row holding both.
                                    detailsList.removeItem(detailsList.getItemCount() - 1);
                                    detailsList.removeItem(detailsList.getItemCount() - 1);
                                    
                                    detailsList.addItem(midlet.getDisplay(),
                                            field.first + ": ",
                                            (String) vec.elementAt(0), true);
                                    
                                    item_part = detailsList.getItemPart(
                                            detailsList.getItemCount() - 1, 0);
                                    item_part.setFontStyle(Font.STYLE_BOLD);
                                    item_part.useSmallFont(Font.SIZE_SMALL);
                                    item_part.setForeground(0x757575);
                                    
                                    item_part = detailsList.getItemPart(
                                            detailsList.getItemCount() - 1, 1);
                                    item_part.useSmallFont(Font.SIZE_SMALL);
                                    item_part.setForeground(0x000000);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    // *********************************************************
    //     returns a list with default/necessary properties
    private ItemList createList(int width, int height)
    {
        ItemList list = null;
        
        // Every tab list gets the same setup; the callers then set bounds, border and image list.
        list = new ItemList(0, midlet.getDisplay(), width, height);
        
        list.initialize(midlet.getDisplay());
        
        list.setHitAreasVisible(false);
        list.disableScrollBar(false);
        list.freeze(true);
        
        list.enableOutline(true);
        list.disableFixedWidth(false);
        
        list.setBackground(0xffffff);
        
        return list;
    }
    
    
    // *********************************************************
    public final void showResults(String header, OutputStream thumb,
            ConfigStore configStore, boolean pendingUpdate)
    {
        // Turns the URL escapes %20, %26 and %40 in the query back into a space, an ampersand and
        // an at sign before the query appears in the header.
        header = ConfigStore.replaceAll(header, "%20", " ");
        header = ConfigStore.replaceAll(header, "%26", "&");
        header = ConfigStore.replaceAll(header, "%40", "@");
        
        header = "Search Results for \"" + header + "\".";
        
        int y;
        
        // Each stage runs in its own try block and returns on failure, leaving the stages after it
        // unbuilt; only the details stage ignores its failure and continues.
        try {
            if (null == form) {
                form = new Form("StreetSmart");
            }
            
            //do an initialisation
            if (listings.size() > 0) {
                // With no listings, currentListing keeps its previous value, which is null on a
                // first call. buildAddressView then fails on elementAt, and that ends this method
                // at that stage.
                currentListing = (ConfigData) listings.elementAt(AppState.pendingCount);
            }
            
            // Load the StreetSmart widget icons for the list.
            // And do initializations on soft keys and other items.
            if (null == imageSet) {
                // Icons are loaded once, in the order that fixes their indexes. A failed load
                // prints the error and skips the remaining icons, leaving imageCount unchanged.
                this.imageSet = new ImageList();
                Image img = null;
                
                try {
                    img = ConfigStore.loadImage("/PrvSymbol.png");
                    imageSet.addImage(img);
                    
                    img = ConfigStore.loadImage("/NextSymbol.png");
                    imageSet.addImage(img);
                    
                    img = ConfigStore.loadImage("/telephone.png");
                    imageSet.addImage(img);
                    
                    img = ConfigStore.loadImage("/mobile.png");
                    imageSet.addImage(img);
                    
                    img = ConfigStore.loadImage("/send_sms.png");
                    imageSet.addImage(img);
                    
                    img = ConfigStore.loadImage("/send_email.png");
                    imageSet.addImage(img);
                    
                    // separator line
                    ImageCustomItem item2 = null;
                    
                    // The separator is drawn here rather than loaded: a light gray bar 2 pixels
                    // high and 40 pixels narrower than the form.
                    item2 = new ImageCustomItem(null);
                    item2.image = Image.createImage(this.form.getWidth() - 40, 2);
                    
                    Graphics g = item2.image.getGraphics();
                    
                    g.setColor(0xC0C0C0);
                    g.fillRect(0, 0, this.form.getWidth() - 40, 2);
                    
                    imageSet.addImage(item2.image);
                    
                    img = ConfigStore.loadImage("/StarYellow.png");
                    imageSet.addImage(img);
                    
                    img = ConfigStore.loadImage("/StarGray.png");
                    imageSet.addImage(img);
                    
                    img = ConfigStore.loadImage("/CheckedSymbol.png");
                    imageSet.addImage(img);
                    
                    imageCount = imageSet.getImageCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Create and initialize the main widget.
            if (null == contentItem) {
                // Made once; each call empties it and re-adds the strip and the three lists.
                contentItem = new WidgetItem(this);
            }
            
            contentItem.clearChildren();
            // The height is the form height less 60 pixels when DeviceInfoCollector.isRimDevice is
            // set, and less 10 otherwise.
            contentItem.setPreferredSize(form.getWidth(), form.getHeight() -
                    (DeviceInfoCollector.isRimDevice ? 60 : 10));
            
            // The strip is made and laid out once, placed 10 pixels in from the left and top and
            // 25 pixels narrower than the form.
            if (null == tabBar) {
                tabBar = new ChoiceStrip(tabNames, 0, midlet.getDisplay(), form.getWidth() - 20 -
                        5, form.getHeight());
                
                tabBar.setListener(this);
                
                Font tabFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                        Font.SIZE_SMALL);
                tabBar.setFont(tabFont);
                
                tabBar.layoutItems();
                tabBar.setBounds(10, 10, form.getWidth() - 20 - 5, tabBar.getStripHeight());
            }
            
            // The strip is hidden on every call but still added as a child; handleKey moves
            // between its tabs with keys 8 and 9.
            tabBar.setVisible(false);
            
            // The lists start just below the strip, which itself starts 10 pixels from the top.
            y = 10 + tabBar.getStripHeight();
            contentItem.addChild(tabBar);
            
            // select command
            if (null == selectCommand) {
                // Commands are created once and kept across rebuilds, so commandAction can compare
                // them by identity.
                selectCommand = new Command("Select", Command.ITEM, 1);
            }
            
            // call command
            if (null == callCommand) {
                callCommand = new Command("Call", Command.ITEM, 2);
            }
            
            // send SMS command
            if (null == sendTextCommand) {
                sendTextCommand = new Command("Send as Text Message", Command.ITEM, 3);
            }
            
            // send Email command
            if (null == sendEmailCommand) {
                sendEmailCommand = new Command("Send as E-mail", Command.ITEM, 4);
            }
            
            // save to contact command
            if (null == saveContactCommand) {
                saveContactCommand = new Command("Save As Contact", Command.ITEM, 5);
            }
            
            if (null == mapCommand) {
                // Map gets a longer label when DeviceInfoCollector.isRimDevice is set; it is typed
                // EXIT and has the lowest priority of the six commands.
                mapCommand = new Command(DeviceInfoCollector.isRimDevice ? "See on map" : "Map", Command.EXIT, 6);
            }
            
            listTopY = y;
        } catch (Exception e) {
            return;
        }
        
        // results tab view initialization
        try {
            if (null == resultsList) {
                // When DeviceInfoCollector.isRimDevice is set, subtracting -28 makes the list 28
                // pixels taller than the form; elsewhere it is 3 pixels shorter.
                resultsList = createList(form.getWidth(), form.getHeight() -
                        (DeviceInfoCollector.isRimDevice ? -28 : 3));
                
                if (null != imageSet) {
                    resultsList.setImageList(imageSet);
                }
                
                // The visible area starts 10 pixels from the left at y and ends 23 pixels above
                // the form bottom, or 48 pixels above it when DeviceInfoCollector.isRimDevice is
                // set.
                resultsList.setBounds(10, y, form.getWidth() - 10, form.getHeight() -
                        y - 20 - 3 - (DeviceInfoCollector.isRimDevice ? 25 : 0));
                
                resultsList.setHitAreasVisible(true);
                resultsList.setBorderColor(0xCC0000);
                resultsList.setBorderWidth((byte) 5);
            } else {
                // A reused list is emptied, so appendRow starts again from row 0.
                resultsList.clearItems();
            }
            
            contentItem.addChild(resultsList);
            
            // initialize row reference counters
            resultsTabRow = 2;
            // With 3 listings and 4 suggestions, detailsTabRow is 100 + (2 << 1) = 104 and
            // addressTabRow is 104 + 4 + 50 = 158.
            detailsTabRow = 100 + ((listings.size() - 1) << 1);
            addressTabRow = detailsTabRow + suggestions.size() + 50;
        } catch (Exception e) {
            return;
        }
        
        // *** Add header label
        appendRow(header, (byte) 7, -1);
        
        // *** Add listings and suggestions if present
        int counter = listings.size() - AppState.totalResults;
        
        // counter is the number of listings beyond AppState.totalResults; they are placed after a
        // "Possible Matches" label. With 5 listings and totalResults 3, counter is 2 and the label
        // goes before i = 3. With counter 0 or less, i never reaches size - counter, so no label
        // is added.
        try {
            for (int i = 0; i < listings.size(); i++) {
                if (i == listings.size() - counter) { //add possible match title
                    appendRow(counter + " Possible Matches :", (byte) 8, -1);
                }
                
                // With pendingUpdate, the first listing's title row becomes the recolor anchor;
                // appendRow overrides it when the current listing is a later one.
                if ((0 == i) && pendingUpdate) {
                    selectedRow = resultsList.getItemCount(); // set default focus
                }
                
                // Add title row
                appendRow(String.valueOf((i + 1)) + ". "
                        + ((ConfigData) listings.elementAt(i)).title,
                        (byte) 1, i);
                
                // Add address row
                String address = null, value = null;
                
                // The address line is the house number and town, such as "12, Kandy"; the row is
                // left out only when both are empty.
                if (null != (value = ((ConfigData) listings.elementAt(i)).houseNumber) &&
                        (0 != value.length())) {
                    value += ", ";
                } else {
                    value = "";
                }
                
                if (null != (address = value +
                        ((ConfigData) listings.elementAt(i)).town) &&
                        (0 != address.length())) {
                    appendRow(address, (byte) 2, i);
                }
                
                // Add phone number row if present
                if (((ConfigData) listings.elementAt(i)).landlines.size() > 0) {
                    value = null;
                    
                    // A std code gets a dash after it, so "011" and "2345678" show as
                    // "011-2345678"; without a std code the bare number is shown.
                    if ((null == (value = ((ConfigData) listings.elementAt(i)).stdCode)) ||
                            (0 == value.length())) {
                        value = "";
                    } else {
                        value += "-";
                    }
                    
                    appendRow(value +
                            ((ConfigData) listings.elementAt(i)).landlines.firstElement(),
                            (byte) 3, i);
                } else if (((ConfigData) listings.elementAt(i)).mobiles.size() > 0) {
                    // A mobile number is shown only when there is no landline; in both cases just
                    // the first number appears.
                    appendRow((String) ((ConfigData) listings.elementAt(i)).mobiles.firstElement(),
                            (byte) 6, i);
                }
                
                // Add suggestions after the second listing
                if ((1 == i) && (suggestions.size() > 0)) {
                    // Suggestions are placed after the second listing, so they are left out when
                    // there are fewer than two listings; each suggestion row carries its position
                    // as entryIndex.
                    appendRow("More Suggestions :", (byte) 4, -1);
                    
                    for (int j = 0; j < suggestions.size(); j++) {
                        appendRow((String) suggestions.elementAt(j), (byte) 5, j);
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
        
        try {
            // Old items and commands are cleared from the form before the other tabs are built;
            // the commands are added back at the end.
            form.deleteAll();
            
            form.removeCommand(mapCommand);
            form.removeCommand(selectCommand);
            form.removeCommand(callCommand);
            form.removeCommand(saveContactCommand);
            form.removeCommand(sendTextCommand);
            form.removeCommand(sendEmailCommand);
        } catch (Exception e) {
            return;
        }
        
        // -- Initialize address view tab
        try {
            // The address and details lists share the results list's bounds below listTopY and
            // start hidden.
            if (null == addressList) {
                addressList = createList(form.getWidth(), form.getHeight() - 3 -
                        (DeviceInfoCollector.isRimDevice ? 25 : 0));
                
                addressList.setImageList(imageSet);
                
                addressList.setBounds(10, listTopY, form.getWidth() - 10, form.getHeight() -
                        listTopY - 20 - 3 - (DeviceInfoCollector.isRimDevice ? 25 : 0));
                
                addressList.setHitAreasVisible(true);
                addressList.setBorderColor(0xCC0000);
                addressList.setBorderWidth((byte) 5);
            } else {
                addressList.clearItems();
            }
            
            addressList.setHidden(true);
            contentItem.addChild(addressList);
        } catch (Exception e) {
            return;
        }
        
        try {
            // buildAddressView needs the address list and the current listing, both set above.
            buildAddressView();
        } catch (Exception e) {
            return;
        }
        
        // -- Initialize details view
        try {
            if (null == detailsList) {
                detailsList = createList(form.getWidth(), form.getHeight() - 3 -
                        (DeviceInfoCollector.isRimDevice ? 25 : 0));
                
                detailsList.setImageList(imageSet);
                
                detailsList.setBounds(10, listTopY, form.getWidth() - 10, form.getHeight() -
                        listTopY - 20 - 3 - (DeviceInfoCollector.isRimDevice ? 25 : 0));
                
                detailsList.setHitAreasVisible(true);
                detailsList.setBorderColor(0xCC0000);
                detailsList.setBorderWidth((byte) 5);
            } else {
                detailsList.clearItems();
            }
            
            detailsList.setHidden(true);
            contentItem.addChild(detailsList);
        } catch (Exception e) {
            return;
        }
        
        try {
            // remove "Details" tab if the current listing has no details
            if ((0 == currentListing.attributes.size()) &&
                    (0 == currentListing.ratingCount)) {
                // A listing with no attributes and no ratings gets no Details tab, and its details
                // list is not built.
                tabBar.removeItem(tabNames[2]);
            } else {
                buildDetailsView();
            }
        } catch (Exception e) { // ignore exception to display other elements
            // if any.
        }
        
        // The form is cleared again and given only the content item; rowCount is zeroed at the
        // end, ready for the next build.
        try {
            form.deleteAll();
            form.append(contentItem);
            
            form.setItemStateListener(this);
            
            form.addCommand(mapCommand);
            form.addCommand(selectCommand);
            
            // Call is offered only when the listing has at least one number.
            if ((currentListing.mobiles.size() > 0) ||
                    (currentListing.landlines.size() > 0)) {
                form.addCommand(callCommand);
            } else {
                form.removeCommand(callCommand);
            }
            
            form.addCommand(saveContactCommand);
            form.addCommand(sendTextCommand);
            form.addCommand(sendEmailCommand);
            
            // With a single listing, the results tab is removed and the address tab is shown
            // straight away; -1 makes updateAddressTab show it whatever tab is selected.
            if (1 == listings.size()) {
                tabBar.removeItem(tabNames[0]); // remove results tab
                updateAddressTab(-1, true);
            }
            
            // reset counters
            rowCount = 0;
        } catch (Exception e) {
            return;
        }
    }
    
    
    // *********************************************************
    public final Displayable getForm()
    {
        // Null until showResults has run.
        return form;
    }
    
    
    // *********************************************************
    public final void show()
    {
        // returnDisplay is set to this form so the map, alerts and share screens come back here;
        // the command listener is set each time the screen is shown.
        SearchController.resultsShown = true;
        this.form.setCommandListener(this);
        
        midlet.state.map.returnDisplay = this.form;
        midlet.setScreen(form);
        // Focus is placed on the content widget that holds the tabs.
        midlet.getDisplay().setCurrentItem(contentItem);
    }
    
    
    // *********************************************************
    private void updateResultsTab(int currentTab, boolean updateView)
    {
        // Shows the results list when currentTab is -1 or its label is "Search Results", and hides
        // it otherwise; labels are compared because tab indexes shift as tabs are removed.
        boolean hidden = false;
        
        if ((-1 != currentTab) &&
                !tabBar.getItemText(currentTab).equals(tabNames[0])) {
            hidden = true;
        }
        
        resultsList.setHidden(hidden);
        
        if (false == hidden) {
            if (updateView) {
                // With updateView set, the current listing is recolored around the cursor row.
                refreshCurrentListing(true, false);
            }
            
            // Row 0 holds the header, so the cursor is moved to row 1.
            if (resultsList.getSelectedIndex() == 0) {
                resultsList.setSelectedIndex(1);
            }
            
            contentItem.setFocused(resultsList);
        }
    }
    
    // **********************
    private void updateAddressTab(int currentTab, boolean updateView)
    {
        // Follows the same show-or-hide rule as updateResultsTab, for the "Address" label; when
        // shown, it may rebuild the view and then places the cursor on a button.
        boolean hidden = false;
        
        if ((-1 != currentTab) &&
                !tabBar.getItemText(currentTab).equals(tabNames[1])) {
            hidden = true;
        }
        
        addressList.setHidden(hidden);
        
        if (false == hidden) {
            if (true == updateView) {
                buildAddressView();
            }
            
            contentItem.setFocused(addressList);
            
            // First choice: Next when several listings exist and nothing has been focused,
            // otherwise the remembered focusIndex.
            if ((listings.size() > 1) && (-1 == focusIndex)) {
                addressList.setSelectedIndex(1);
            } else {
                addressList.setSelectedIndex(focusIndex);
            }
            
            // The cursor then ends on Next for the first of several listings and on Previous
            // otherwise; with 3 listings and index 1, that is Previous.
            if ((AppState.pendingCount != listings.size() - 1) && (0 == AppState.pendingCount)) {
                addressList.setSelectedIndex(1);
                return;
            }
            
            addressList.setSelectedIndex(0);
        }
    }
    
    
    // *********************************************************
    // set brush color on the rows of a listing
    private void setRowColors(int row, int color)
    {
        // Colors every row of one listing, starting at row and moving forward while the rows carry
        // the same entryIndex. Address rows turn black when color is the normal red and gray when it
        // is the highlight gray; other colors leave them alone. Any exception, such as an index past
        // the end, is printed and ends the walk.
        try {
            // prevRow walks back from the row before row, in step with the forward walk, so rows
            // of the same listing above the starting row are recolored too. This matters because
            // the start is the cursor row, which may be a listing's address or phone row.
            int prevRow = row;
            ListItem item = resultsList.getItem(row);
            TileIndex rowTag = (TileIndex) item.tag;
            ListItem prev = null;
            
            if (row >= 1) {
                prevRow--;
                prev = resultsList.getItem(prevRow);
            }
            
            TileIndex prevTag = null;
            
            if (prev != null) {
                prevTag = (TileIndex) prev.tag;
            }
            
            // The walk stops at the first row whose entryIndex differs from this one.
            int mark = rowTag.entryIndex;
            
            do {
                if ((1 == rowTag.rowType) || (3 == rowTag.rowType) || (6 == rowTag.rowType)) {
                    item.primaryText.setForeground(color);
                    
                    if (item.secondaryText != null) {
                        item.secondaryText.setForeground(color);
                    }
                }
                
                if ((prevTag != null) &&
                        ((1 == prevTag.rowType) || (3 == prevTag.rowType) || (6 == prevTag.rowType)) &&
                        (prevTag.entryIndex == rowTag.entryIndex) && (prev != null)) {
                    prev.primaryText.setForeground(color);
                    
                    if (prev.secondaryText != null) {
                        prev.secondaryText.setForeground(color);
                    }
                }
                
                if (2 == rowTag.rowType) {
                    if (color == 0xCC0000) {
                        item.primaryText.setForeground(0x000000);
                        
                        if (item.secondaryText != null) {
                            item.secondaryText.setForeground(0x000000);
                        }
                    } else if (color == 0x999999) {
                        item.primaryText.setForeground(color);
                        
                        if (item.secondaryText != null) {
                            item.secondaryText.setForeground(color);
                        }
                    }
                }
                
                // Post-increment makes the first pass fetch the starting row again; later passes
                // move one row down.
                item = resultsList.getItem(row++);
                
                if (prev != null) {
                    prev = resultsList.getItem(--prevRow);
                }
                
                // A null row ends the walk at the end of the list.
                if (null == item) {
                    return;
                }
                
                rowTag = (TileIndex) item.tag;
                
                if (prev != null) {
                    prevTag = (TileIndex) prev.tag;
                }
            } while (mark == rowTag.entryIndex);
        } catch (Exception e) {
            String msg = e.toString();
            System.out.println(msg);
        }
    }
    
    
    // *********************************************************
    // set selected listing based on index, then refresh map.
    private void refreshCurrentListing(boolean refresh, boolean viewMap)
    {
        listings.elementAt(AppState.pendingCount);
        
        // The current listing is read again here, so callers may change AppState.pendingCount
        // first and then call this.
        currentListing = (ConfigData) listings.elementAt(AppState.pendingCount);
        
        // Marks the listing on the map, centers the map on it and starts tracking. The latitude
        // and longitude strings are parsed with Double.parseDouble, which throws
        // NumberFormatException on text that isn't a number.
        if (viewMap) {
            // Set the map center co-ordinate and start tracking.
            midlet.state.map.setMarkerSelected(AppState.pendingCount);
            
            midlet.state.map.setCenterPoint(new GeoCoordinate(Double.parseDouble(((ConfigData) listings.elementAt(AppState.pendingCount)).latitude),
                    Double.parseDouble(((ConfigData) listings.elementAt(AppState.pendingCount)).longitude)));
            
            midlet.state.map.trackingStart();
        }
        
        if (refresh) {
            // The old selectedRow is first set back to red and the cursor row then becomes the
            // gray listing. Callers such as navigateListing move the cursor before calling, so the
            // color follows it.
            int currentRow = resultsList.getSelectedIndex();
            
            // set prev row color
            setRowColors(selectedRow, 0xCC0000);
            
            // set or change new row color
            setRowColors(currentRow, 0x999999);
            
            selectedRow = currentRow;
        }
        
        // Call is offered again or withdrawn to match the listing that is now current.
        if ((currentListing.mobiles.size() > 0) || (currentListing.landlines.size() > 0)) {
            form.addCommand(callCommand);
        } else {
            form.removeCommand(callCommand);
        }
    }
    
    
    // *********************************************************
    private void dialSelected()
    {
        ListItem listItem = null;
        TileIndex rowTag = null;
        
        // The cursor row's TileIndex decides the action: dial a number, open a listing's address
        // tab, or run a suggestion search.
        int itemIndex = resultsList.getSelectedIndex();
        TextItem textItem = null;
        
        listItem = resultsList.getItem(itemIndex);
        rowTag = (TileIndex) listItem.tag;
        
        // try to dial if it's phone number.
        if ((3 == rowTag.rowType) || (6 == rowTag.rowType)) {
            // Only the row's primary text is dialed, with dashes removed: "011-2345678" becomes
            // tel:0112345678. Nothing is dialed when DeviceInfoCollector.isRimDevice is set.
            String number = null;
            textItem = listItem.primaryText;
            
            number = textItem.getText();
            number = ConfigStore.replaceAll(number, "-", "");
            
            try {
                if (DeviceInfoCollector.isRimDevice) {
                    return;
                }
                
                midlet.platformRequest("tel:" + number);
            } catch (Exception e) {
                String msg = e.toString();
                System.out.println(msg);
            }
        } else if (1 == rowTag.rowType) { // switch to the
            // selected listing's details.
            try {
                // The chosen listing becomes current and its rows are recolored; the Details tab
                // is then removed or appended to match it before the view moves to the address
                // tab.
                AppState.pendingCount = rowTag.entryIndex;
                
                refreshCurrentListing(true, false);
                
                ConfigData listing = (ConfigData) listings.elementAt(AppState.pendingCount);
                // set default tab
                if ((listing.attributes.size() <= 0) &&
                        (listing.ratingCount <= 0)) {
                    tabBar.removeItem(tabNames[2]);
                } else { // put last if exists
                    if (!tabBar.getItemText(tabBar.items.size() - 1).equals(tabNames[2])) {
                        tabBar.addItem(tabNames[2]);
                    }
                }
                
                int currentTab = tabBar.getSelectedIndex();
                // With the results tab selected, this shows the results list and recolors it.
                // scrollRight then moves to the tab on its right, which updateAddressTab reads in
                // order to show and rebuild the address view.
                updateResultsTab(currentTab, true);
                tabBar.scrollRight();
                
                currentTab = tabBar.getSelectedIndex();
                updateAddressTab(currentTab, true);
                
                // Details are rebuilt only when the Details tab is present as the last tab.
                if (tabBar.getItemText(tabBar.items.size() - 1).equals(tabNames[2])) {
                    buildDetailsView();
                }
            } catch (Exception e) {
            }
        } else if (5 == rowTag.rowType) { // perform search based on the selected
            // suggestion.
            try {
                String search = new String();
                
                // The suggestion text is read from the search controller's list by the row's
                // entryIndex, and the search is started with AppState.footer appended.
                search = (String) midlet.state.map.search.suggestions.elementAt(((TileIndex) listItem.tag).entryIndex);
                midlet.state.map.startSearch(search + ", " + AppState.footer);
            } catch (Exception e) {
            }
        }
    }
    
    
    // *********************************************************
    private void navigateListing()
    {
        ListItem listItem = null;
        Boolean enabled;
        
        // scroll or dial
        listItem = addressList.getItem(addressList.getSelectedIndex());
        // Only rows tagged true act. Previous and Next are tagged false when no listing exists in
        // that direction, so AppState.pendingCount stays within the listings.
        enabled = (Boolean) listItem.tag;
        
        if ((null != enabled) && enabled.booleanValue()) {
            // scroll backward
            if (0 == addressList.getSelectedIndex()) {
                // Moves to the previous listing, then puts the results cursor on that listing's
                // first row, so that refreshCurrentListing, called last, grays the right rows.
                AppState.pendingCount--;
                
                // Looks up the first results row of the listing just selected. Rows of kind 4 and
                // 5 are skipped because their entryIndex counts suggestions, not listings, and could
                // hold the same number.
                for (int i = 0; i < resultsList.getItems().size(); i++) {
                    ListItem resultItem = resultsList.getItem(i);
                    TileIndex rowTag = (TileIndex) resultItem.tag;
                    
                    if ((4 != rowTag.rowType) &&
                            (5 != rowTag.rowType) &&
                            rowTag.entryIndex == AppState.pendingCount) {
                        resultsList.setSelectedIndex(rowTag.firstRow);
                        break;
                    }
                }
                
                currentListing = (ConfigData) listings.elementAt(AppState.pendingCount);
                
                // Previous is disabled on the first listing, so the cursor and focusIndex move to
                // Next.
                if (0 == AppState.pendingCount) {
                    addressList.setSelectedIndex(1);
                    focusIndex = 1;
                }
                
                ConfigData listing = (ConfigData) listings.elementAt(AppState.pendingCount);
                
                // Applies the same Details tab rule as dialSelected: the tab is removed when there
                // are no attributes or ratings, and appended at the end when it is missing.
                if ((listing.attributes.size() <= 0) &&
                        (listing.ratingCount <= 0)) {
                    tabBar.removeItem(tabNames[2]);
                } else {
                    if (!tabBar.getItemText(tabBar.items.size() - 1).equals(tabNames[2])) {
                        tabBar.addItem(tabNames[2]);
                    }
                }
                
                // buildAddressView runs before refreshCurrentListing, and both run after the
                // results cursor has been moved.
                buildAddressView();
                
                refreshCurrentListing(true, false);
            } else if (1 == addressList.getSelectedIndex()) { // scroll forward
                // Takes the same steps as the backward case, one listing forward.
                AppState.pendingCount++;
                
                for (int i = 0; i < resultsList.getItems().size(); i++) {
                    ListItem resultItem = resultsList.getItem(i);
                    TileIndex rowTag = (TileIndex) resultItem.tag;
                    
                    if ((4 != rowTag.rowType) &&
                            (5 != rowTag.rowType) &&
                            rowTag.entryIndex == AppState.pendingCount) {
                        resultsList.setSelectedIndex(rowTag.firstRow);
                        break;
                    }
                }
                
                currentListing = (ConfigData) listings.elementAt(AppState.pendingCount);
                
                // focus previous button on the last listing
                if (AppState.pendingCount == listings.size() - 1) {
                    // Next is disabled on the last listing, so the cursor and focusIndex move to
                    // Previous.
                    addressList.setSelectedIndex(0);
                    focusIndex = 0;
                }
                
                ConfigData listing = (ConfigData) listings.elementAt(AppState.pendingCount);
                // set default tab
                if ((listing.attributes.size() <= 0) &&
                        (listing.ratingCount <= 0)) {
                    tabBar.removeItem(tabNames[2]);
                } else { // put last if exists
                    if (!tabBar.getItemText(tabBar.items.size() - 1).equals(tabNames[2])) {
                        tabBar.addItem(tabNames[2]);
                    }
                }
                
                buildAddressView();
                
                refreshCurrentListing(true, false);
            }
        }
        
        // Details are rebuilt for the new listing only when the Details tab is present as the last
        // tab.
        if (tabBar.getItemText(tabBar.items.size() - 1).equals(tabNames[2])) {
            buildDetailsView();
        }
        
        // share, or dial if it's phone number.
        try {
            TextItem textItem = null;
            
            // listItem is the row read before any rebuild, so its text and icon still describe the
            // row the user selected.
            textItem = listItem.primaryText;
            
            if (textItem.getText().equals("Send as SMS")) {
                sendText();
            } else if (textItem.getText().equals("Send as e-mail")) {
                sendEmail();
            }
            
            // Only rows with the telephone (2) or mobile (3) icon are dialed; the buttons, share
            // rows and text rows return here.
            if ((2 != listItem.iconIndex) && (3 != listItem.iconIndex)) {
                return;
            }
            
            String number = null;
            textItem = listItem.primaryText;
            
            number = textItem.getText();
            // Dashes added for display are stripped, and nothing is dialed when
            // DeviceInfoCollector.isRimDevice is set.
            number = ConfigStore.replaceAll(number, "-", "");
            
            try {
                if (DeviceInfoCollector.isRimDevice) {
                    return;
                }
                
                midlet.platformRequest("tel:" + number);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        } catch (Exception e) {
        }
    }
    
    // *********************************************************
    public final boolean handleKey(int key)
    {
        // Key 8 moves the strip one tab left unless the first tab is already selected; failures
        // while scrolling are ignored.
        if (8 == key) { // scroll tabs backward
            if (tabBar.getSelectedIndex() > 0) {
                try {
                    tabBar.scrollLeft();
                } catch (Exception e) {
                }
            }
        } else if (4 == key) {
            // Skip disabled scroll buttons on the first/last listing.
            ListItem scrollBtn;
            
            // On the address tab of the first listing, a cursor on a disabled Previous button is
            // moved to Next and then on by advanceAddressCursor, and the widget is redrawn.
            if ((0 == addressList.getSelectedIndex()) &&
                    (0 == AppState.pendingCount) &&
                    tabBar.getItemText(tabBar.getSelectedIndex()).equals(tabNames[1])) {
                scrollBtn = addressList.getItem(0);
                
                // If the prev button is disabled, switch to next button
                if (!scrollBtn.enabled) {
                    addressList.setSelectedIndex(1);
                    advanceAddressCursor();
                    
                    contentItem.redraw();
                }
            }
            
            // In the same way, on the last listing a cursor on a disabled Next button is moved to
            // row 2 and advanced past rows that can't be selected.
            if ((1 == addressList.getSelectedIndex()) &&
                    (listings.size() - 1 == AppState.pendingCount) &&
                    tabBar.getItemText(tabBar.getSelectedIndex()).equals(tabNames[1])) {
                scrollBtn = addressList.getItem(1);
                
                // If the next button is disabled, move past it
                if (!scrollBtn.enabled) {
                    addressList.setSelectedIndex(2);
                    advanceAddressCursor();
                    
                    contentItem.redraw();
                }
            }
        } else if (9 == key) { // scroll tabs forward
            // Key 9 moves one tab right while a tab exists to the right.
            if (tabBar.items.size() > (tabBar.getSelectedIndex() + 1)) {
                try {
                    tabBar.scrollRight();
                } catch (Exception e) {
                }
            }
        } else if (5 == key) { // fire
            // When DeviceInfoCollector.isRimDevice is set, fire on the address tab runs
            // navigateListing; otherwise fire on the first tab runs dialSelected unless
            // skipNextFire is set. A failure in either one only triggers a redraw.
            if (DeviceInfoCollector.isRimDevice && tabBar.getItemText(tabBar.getSelectedIndex()).equalsIgnoreCase(tabNames[1])) {
                try {
                    navigateListing();
                } catch (Exception e) {
                    contentItem.redraw();
                }
            } else if ((tabBar.getSelectedIndex() == 0) && !this.skipNextFire) {
                // result view.
                try {
                    dialSelected();
                } catch (Exception e) {
                    contentItem.redraw();
                }
            }
            
            // Cleared on every fire key, whether or not it blocked a dial.
            this.skipNextFire = false;
        } else if (7 == key) { // move up
            if (tabBar.getItemText(tabBar.getSelectedIndex()).equals(tabNames[0])) {
                int cur = resultsList.getSelectedIndex();
                
                // cur is 0 on the first header row, and no move is made from there.
                if (cur != 0) { // ensure we're not on the header
                    int top = cur - 1;
                    
                    if (top >= 0) {
                        ListItem item = resultsList.getItem(top);
                        int rowType = ((TileIndex) item.tag).rowType;
                        ListItem nextRow;
                        
                        // skip rows that are only text
                        if ((7 == rowType) || (2 == rowType) ||
                                (4 == rowType) || (8 == rowType)) {
                            // When the row above is the header, an address row or a label, the
                            // scan goes up to the nearest header, title, phone, mobile or
                            // suggestion row and selects the row just below it. Example: title at
                            // 5, address at 6, cursor on the phone at 7; the scan passes 6, stops
                            // at 5 and selects 6.
                            for (int i = top; i >= 0; i--) {
                                nextRow = resultsList.getItem(i);
                                rowType = ((TileIndex) nextRow.tag).rowType;
                                
                                if ((6 == rowType) || (3 == rowType) ||
                                        (5 == rowType) || (1 == rowType) ||
                                        (7 == rowType)) {
                                    resultsList.setSelectedIndex(i + 1);
                                    return true;
                                }
                            }
                            
                            return true;
                        }
                    } else {
                        // Reached only when the index is negative; the cursor is put on row 2.
                        resultsList.setSelectedIndex(2);
                    }
                }
            } else if (tabBar.getItemText(tabBar.getSelectedIndex()).equals(tabNames[1])) {
                // The flag is set when both buttons report enabled; see backedOutOfAddress for how
                // it blocks the move up from the buttons.
                if (addressList.getItem(0).enabled &&
                        addressList.getItem(1).enabled) {
                    backedOutOfAddress = true;
                }
                
                int itemIndex = addressList.getSelectedIndex();
                
                if ((itemIndex > 1) || !backedOutOfAddress) {
                    backedOutOfAddress = false;
                    
                    ListItem listItem = null;
                    
                    itemIndex--;
                    
                    if (itemIndex >= 0) {
                        listItem = addressList.getItem(itemIndex);
                    }
                    
                    // Above the buttons, a row tagged false starts an upward scan for the nearest
                    // row tagged true; the row below it is selected and the found row is recorded
                    // in focusIndex. A row tagged true is recorded directly.
                    if ((itemIndex >= 2) && (null != listItem)) {
                        if (!((Boolean) listItem.tag).booleanValue()) {
                            for (int i = itemIndex; i >= 0; i--) {
                                ListItem current = addressList.getItem(i);
                                
                                if (((Boolean) current.tag).booleanValue()) {
                                    addressList.setSelectedIndex(i + 1);
                                    focusIndex = i;
                                    return true;
                                }
                                
                                if ((0 == i) && !((Boolean) current.tag).booleanValue()) {
                                    // If the scan reaches row 0 and that row is tagged false, row
                                    // 2 is selected and focusIndex is set to 1.
                                    addressList.setSelectedIndex(i + 2);
                                    focusIndex = i + 1;
                                }
                            }
                            
                            return true;
                        }
                        
                        focusIndex = itemIndex;
                    } else if ((1 == itemIndex) && !((Boolean) listItem.tag).booleanValue()) {
                        // Moving up onto a Next button tagged false goes on to row 0, Previous.
                        itemIndex--;
                        
                        addressList.setSelectedIndex(itemIndex);
                        focusIndex = itemIndex;
                    }
                }
            }
        } else if (6 == key) { // move down
            if (tabBar.getItemText(tabBar.getSelectedIndex()).equals(tabNames[0])) {
                // On the results tab, the row after the cursor decides. Address rows and labels
                // are skipped by a forward scan to the next header, title, phone, mobile or
                // suggestion row, and the row before that one is selected.
                int itemIndex = resultsList.getSelectedIndex();
                int nextRowIndex = itemIndex + 1;
                
                if (nextRowIndex < resultsList.getItemCount()) {
                    ListItem listItem = null;
                    int rowType;
                    
                    listItem = resultsList.getItem(nextRowIndex);
                    rowType = ((TileIndex) listItem.tag).rowType;
                    
                    // skip rows that are only text
                    if ((2 == rowType) || (4 == rowType) || (8 == rowType)) {
                        for (int i = nextRowIndex; i < resultsList.getItemCount() - 1; i++) {
                            listItem = resultsList.getItem(i);
                            rowType = ((TileIndex) listItem.tag).rowType;
                            
                            if ((6 == rowType) || (3 == rowType) ||
                                    (5 == rowType) || (1 == rowType) ||
                                    (7 == rowType)) {
                                resultsList.setSelectedIndex(i - 1);
                                break;
                            }
                        }
                    }
                    
                    // When the next row is the second-to-last, the cursor is put on the last row;
                    // the scan above never looks at the last row.
                    if (nextRowIndex == resultsList.getItemCount() - 2) {
                        resultsList.setSelectedIndex(resultsList.getItemCount() - 1);
                    }
                }
            } else if (tabBar.getItemText(tabBar.getSelectedIndex()).equals(tabNames[1])) {
                // On the address tab, the move down goes through advanceAddressCursor.
                advanceAddressCursor();
            }
        }
        
        // Every key is reported as handled, including keys not matched above.
        return true;
    }
    
    
    /**
     * Looks one row below the cursor. If that row is tagged false, it scans forward for the next
     * row tagged true, selects the row before it and stores the found row in focusIndex; otherwise
     * it stores the next row's index as is, which is the item count when the cursor is on the last
     * row. Example: cursor on 3, rows 4 and 5 false, row 6 true, so row 5 is selected and
     * focusIndex becomes 6.
     */
    private void advanceAddressCursor()
    {
        ListItem item = null;
        int itemIndex = addressList.getSelectedIndex() + 1;
        Boolean tag = null;
        
        if (itemIndex < addressList.getItemCount()) {
            item = addressList.getItem(itemIndex);
            tag = (Boolean) item.tag;
        }
        
        // skip rows that can't be selected
        if ((null != item) && !tag.booleanValue()) {
            for (int i = itemIndex;
            i < addressList.getItemCount() - 1; i++) {
                item = addressList.getItem(i);
                tag = (Boolean) item.tag;
                
                if (tag.booleanValue()) {
                    addressList.setSelectedIndex(i - 1);
                    focusIndex = i;
                    return;
                }
            }
        } else {
            focusIndex = itemIndex;
        }
    }
    
    
    /**
     * Handles the soft keys. Map leaves for the map, and Select acts on the current tab. Save As
     * Contact checks the phone's contacts for a duplicate first, Call dials the listing's first
     * number, and the two share commands open a composer.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == mapCommand) {
            try {
                midlet.state.map.addMenuCommands(false);
                // The listings are shown on the map; refreshCurrentListing with viewMap then only
                // marks and centers the current listing and leaves the row colors alone.
                midlet.state.showListings(midlet.state.map.search.listings,
                        false, false, false);
                
                refreshCurrentListing(false, true);
                
                resetCounters();
                // The search drops its reference to this view, and System.gc is requested before
                // the map is shown.
                midlet.state.map.search.resultsView = null;
                
                System.gc();
                
                midlet.state.map.show();
                
                // If alerts are queued, the newest one is put over the map.
                if (midlet.alertQueue.isEmpty()) {
                    return;
                }
                
                midlet.getDisplay().setCurrent(((AlertController) midlet.alertQueue.lastElement()).alert);
            } catch (Exception e) {
                String msg = e.toString();
                System.out.println(msg);
            }
        } else if (c == selectCommand) {
            if (tabBar.getItemText(tabBar.getSelectedIndex()).equalsIgnoreCase(tabNames[0])) {
                //dial number if one exists or go to detail for proper listing if listing
                this.skipNextFire = true;
                // Setting skipNextFire first means the next fire key in handleKey doesn't call
                // dialSelected again.
                dialSelected();
            } else if (tabBar.getItemText(tabBar.getSelectedIndex()).equalsIgnoreCase(tabNames[1])) {
                navigateListing();
            }
            
            contentItem.refreshState();
        } else if (c == saveContactCommand) {
            try {
                boolean hasContacts = false;
                PIM pim = PIM.getInstance();
                boolean really_Exist = false;
                boolean result = true;
                contactList = null;
                currentContact = null;
                
                try {
                    String[] listNames = null;
                    
                    // get the PIM contact list for address book
                    listNames = pim.listPIMLists(PIM.CONTACT_LIST);
                    
                    // openPIMList without a name opens the default contact list, so each pass
                    // opens that same list. Once a pass gets the list's items, every path ends in
                    // break and no further pass runs.
                    if (null != listNames) {
                        for (int count = 0; count < listNames.length; count++) {
                            contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
                                    PIM.READ_WRITE);
                            
                            Enumeration contacts = null;
                            
                            if ((null != contactList) && (null != (contacts = contactList.items()))) {
                                while (contacts.hasMoreElements()) {
                                    hasContacts = true;
                                    currentContact = (Contact) contacts.nextElement();
                                    
                                    // information of the listing
                                    String newNamePart;
                                    String newAddressPart;
                                    String newPostCodePart;
                                    String newStreetPart;
                                    
                                    // Missing listing fields are compared as empty strings, and
                                    // the locality is compared with "town, region", the same text
                                    // that saveNewContact writes.
                                    if (null == (newNamePart = currentListing.title)) {
                                        newNamePart = "";
                                    }
                                    
                                    if (null == (newAddressPart = ((null == currentListing.town) ? ""
                                            : currentListing.town) + ", " +
                                            currentListing.region)) {
                                        
                                        newAddressPart = "";
                                    }
                                    
                                    if (null == (newPostCodePart = currentListing.postcode)) {
                                        newPostCodePart = "";
                                    }
                                    
                                    if (null == (newStreetPart = currentListing.street)) {
                                        newStreetPart = "";
                                    }
                                    
                                    // Fields the list doesn't support are neither read nor
                                    // compared; without given-name support, no contact can match.
                                    boolean nameSupported = contactList.isSupportedArrayElement(Contact.NAME,
                                            Contact.NAME_GIVEN);
                                    boolean addressSupported = contactList.isSupportedArrayElement(Contact.ADDR,
                                            Contact.ADDR_LOCALITY);
                                    boolean postCodeSupported = contactList.isSupportedArrayElement(Contact.ADDR,
                                            Contact.ADDR_POSTALCODE);
                                    boolean streetSupported = contactList.isSupportedArrayElement(Contact.ADDR,
                                            Contact.ADDR_STREET);
                                    
                                    // information from the address book
                                    String getNamePart = "";
                                    
                                    // Only the first NAME value that has a given name, and the
                                    // first ADDR value that has each part, are compared.
                                    if (nameSupported) {
                                        int contactVals = currentContact.countValues(Contact.NAME);
                                        
                                        for (int i = 0; i < contactVals; i++) {
                                            String[] parts = currentContact.getStringArray(Contact.NAME, i);
                                            
                                            if ((null != parts) && (null != parts[Contact.NAME_GIVEN])) {
                                                getNamePart = parts[Contact.NAME_GIVEN];
                                                break;
                                            }
                                        }
                                    }
                                    
                                    String getAddressPart = "";
                                    
                                    if (addressSupported) {
                                        int contactVals = currentContact.countValues(Contact.ADDR);
                                        
                                        for (int i = 0; i < contactVals; i++) {
                                            String[] parts = currentContact.getStringArray(Contact.ADDR, i);
                                            
                                            if ((null != parts) && (null != parts[Contact.ADDR_LOCALITY])) {
                                                getAddressPart = parts[Contact.ADDR_LOCALITY];
                                                break;
                                            }
                                        }
                                    }
                                    
                                    String getPostCodePart = "";
                                    
                                    if (postCodeSupported) {
                                        int contactVals = currentContact.countValues(Contact.ADDR);
                                        
                                        for (int i = 0; i < contactVals; i++) {
                                            String[] parts = currentContact.getStringArray(Contact.ADDR, i);
                                            
                                            if ((null != parts) && (null != parts[Contact.ADDR_POSTALCODE])) {
                                                getPostCodePart = parts[Contact.ADDR_POSTALCODE];
                                                break;
                                            }
                                        }
                                    }
                                    
                                    String getStreetPart = "";
                                    
                                    if (streetSupported) {
                                        int contactVals = currentContact.countValues(Contact.ADDR);
                                        
                                        for (int i = 0; i < contactVals; i++) {
                                            String[] parts = currentContact.getStringArray(Contact.ADDR, i);
                                            
                                            if ((null != parts) && (null != parts[Contact.ADDR_STREET])) {
                                                getStreetPart = parts[Contact.ADDR_STREET];
                                                break;
                                            }
                                        }
                                    }
                                    
                                    //compare each record of the address book
                                    if (nameSupported && !really_Exist &&
                                            newNamePart.equalsIgnoreCase(getNamePart)) {
                                        // A contact is a duplicate when its given name equals the
                                        // listing title, ignoring case, and each supported address
                                        // part matches too; any mismatch clears the flag before
                                        // the next contact is checked.
                                        really_Exist = true;
                                    }
                                    
                                    if (addressSupported) {
                                        if (really_Exist &&
                                                !newAddressPart.equalsIgnoreCase(getAddressPart)) {
                                            really_Exist = false;
                                        }
                                    }
                                    
                                    if (streetSupported) {
                                        if (really_Exist &&
                                                !newStreetPart.equalsIgnoreCase(getStreetPart)) {
                                            really_Exist = false;
                                        }
                                    }
                                    
                                    if (postCodeSupported) {
                                        if (really_Exist &&
                                                !newPostCodePart.equalsIgnoreCase(getPostCodePart)) {
                                            really_Exist = false;
                                        }
                                    }
                                    
                                    // On a match, currentContact stays on that contact so
                                    // onCommand can remove it.
                                    if (really_Exist) {
                                        break;
                                    }
                                }
                                
                                // On a match the user is asked before anything is written; the
                                // answer arrives in onCommand. Without a match a new
                                // contact is added whether or not the list had any contacts.
                                if (really_Exist) {
                                    Command overWriteCommand = new Command("Yes", Command.OK,
                                            2);
                                    Command ignoreCommand = new Command("No", Command.CANCEL, 1);
                                    
                                    Command[] ALERT_CMDS = new Command[2];
                                    ALERT_CMDS[0] = overWriteCommand;
                                    ALERT_CMDS[1] = ignoreCommand;
                                    
                                    midlet.state.map.returnDisplay = this.form;
                                    
                                    midlet.showAlert(
                                            "StreetSmart",
                                            "The listing already exists in your contacts. Do you want to overwrite it?",
                                            this, AlertType.CONFIRMATION, ALERT_CMDS);
                                    
                                    // The break leaves the list loop; result stays true, so no
                                    // error alert follows the question.
                                    break;
                                } else if (!hasContacts) {
                                    result = saveNewContact();
                                    break;
                                } else {
                                    result = saveNewContact();
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or writing contacts sets result to false, which
                    // shows the error alert.
                    result = false;
                }
                
                if (!result) {
                    showErrorAlert();
                }
            } catch (Exception e) {
            }
        } else if (c == okCommand) {
            // do nothing!
        } else if (c == callCommand) {
            //dial number
            String number = null;
            
            try {
                // The first mobile is preferred. A landline is dialed as the std code followed by
                // the number with no dash, so "011" and "2345678" give tel:0112345678.
                if (currentListing.mobiles.size() > 0) {
                    number = (String) currentListing.mobiles.firstElement();
                } else if (currentListing.landlines.size() > 0) {
                    number = currentListing.stdCode +
                            (String) currentListing.landlines.firstElement();
                }
                
                // Nothing is dialed when there is no number or when
                // DeviceInfoCollector.isRimDevice is set.
                if ((null == number) || DeviceInfoCollector.isRimDevice) {
                    return;
                }
                
                midlet.platformRequest("tel:" + number);
            } catch (Exception e) {
                String msg = e.toString();
                System.out.println(msg);
            }
        } else if (c == sendTextCommand) {
            sendText();
        } else if (c == sendEmailCommand) {
            sendEmail();
        }
    }
    
    
    // *********************************************************
    private void sendText()
    {
        // Each share builds a new composer for the listing at AppState.pendingCount; the final
        // argument is true here and false in sendEmail, and returnDisplay makes the composer come
        // back to this form.
        if (null != shareHelper) {
            shareHelper = null;
        }
        
        shareHelper = new MessageComposer(midlet, "StreetSmart",
                ((ConfigData) listings.elementAt(AppState.pendingCount)), true);
        
        if (null != shareHelper) {
            midlet.state.map.returnDisplay = this.form;
            shareHelper.show(form);
        }
    }
    
    
    // *********************************************************
    private void sendEmail()
    {
        if (null != shareHelper) {
            shareHelper = null;
        }
        
        // Same as sendText, with the final argument false.
        shareHelper = new MessageComposer(midlet, "StreetSmart",
                ((ConfigData) listings.elementAt(AppState.pendingCount)), false);
        
        if (null != shareHelper) {
            midlet.state.map.returnDisplay = this.form;
            shareHelper.show(form);
        }
    }
    
    
    /**
     * Shows a retry message with a single button, then comes back to this form.
     */
    private void showErrorAlert()
    {
        if (null == okCommand) {
            okCommand = new Command("OK", Command.BACK, 1);
        }
        
        Command[] ALERT_CMDS = new Command[1];
        ALERT_CMDS[0] = okCommand;
        
        midlet.state.map.returnDisplay = this.form;
        midlet.showAlert("StreetSmart",
                "Hmm. Something's fishy. Wait a sec, and try again.", this,
                AlertType.INFO, ALERT_CMDS);
    }
    
    /**
     * Writes currentListing as a new contact in the default contact list and reports success with
     * an alert. Returns false on any exception, so callers can show the error alert.
     */
    private boolean saveNewContact()
    {
        boolean result = false;
        
        try {
            if (pimEnabled) {
                PIM pim = PIM.getInstance();
                ContactList list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
                        PIM.READ_WRITE);
                
                Contact newContact = list.createContact();
                
                // The name and address arrays are sized to what this list supports; each part is
                // set only where isSupportedArrayElement allows it.
                String[] newName = new String[list.stringArraySize(
                        Contact.NAME)];
                String[] newAddress = new String[list.stringArraySize(
                        Contact.ADDR)];
                
                // The given name is the listing title, added only when the title is non-empty.
                if ((currentListing.title.length() > 0) &&
                        list.isSupportedArrayElement(Contact.NAME,
                        Contact.NAME_GIVEN)) {
                    newName[Contact.NAME_GIVEN] = currentListing.title;
                    newContact.addStringArray(Contact.NAME, Contact.ATTR_NONE,
                            newName);
                }
                
                if (list.isSupportedArrayElement(Contact.ADDR,
                        Contact.ADDR_LOCALITY)) {
                    // The locality is "town, region", the same text the duplicate check compares.
                    newAddress[Contact.ADDR_LOCALITY] = currentListing.town + ", " +
                            currentListing.region;
                }
                
                if (list.isSupportedArrayElement(Contact.ADDR,
                        Contact.ADDR_POSTALCODE)) {
                    newAddress[Contact.ADDR_POSTALCODE] = currentListing.postcode;
                }
                
                if (list.isSupportedArrayElement(Contact.ADDR,
                        Contact.ADDR_STREET)) {
                    newAddress[Contact.ADDR_STREET] = currentListing.street;
                }
                
                // The address array is added as a home address whenever ADDR is supported, even if
                // none of its parts were set.
                if (list.isSupportedField(Contact.ADDR)) {
                    newContact.addStringArray(Contact.ADDR, Contact.ATTR_HOME,
                            newAddress);
                }
                
                // Up to three mobile numbers are stored, all marked as mobile.
                if ((currentListing.mobiles.size() > 0) &&
                        list.isSupportedField(Contact.TEL)) {
                    newContact.addString(Contact.TEL, Contact.ATTR_MOBILE,
                            (String) currentListing.mobiles.firstElement());
                    
                    if (currentListing.mobiles.size() > 1) {
                        newContact.addString(Contact.TEL, Contact.ATTR_MOBILE,
                                (String) currentListing.mobiles.elementAt(1));
                    }
                    
                    if (currentListing.mobiles.size() > 2) {
                        newContact.addString(Contact.TEL, Contact.ATTR_MOBILE,
                                (String) currentListing.mobiles.elementAt(2));
                    }
                }
                
                // Up to four landlines are stored with the std code in front, marked work, home,
                // fax and other in that order. With std code "011" and landlines "111" and "222",
                // "011111" becomes the work number and "011222" the home number.
                if ((currentListing.landlines.size() > 0) &&
                        list.isSupportedField(Contact.TEL)) {
                    newContact.addString(Contact.TEL, Contact.ATTR_WORK,
                            currentListing.stdCode +
                            (String) currentListing.landlines.firstElement());
                    
                    if (currentListing.landlines.size() > 1) {
                        newContact.addString(Contact.TEL, Contact.ATTR_HOME,
                                currentListing.stdCode +
                                (String) currentListing.landlines.elementAt(1));
                    }
                    
                    if (currentListing.landlines.size() > 2) {
                        newContact.addString(Contact.TEL, Contact.ATTR_FAX,
                                currentListing.stdCode +
                                (String) currentListing.landlines.elementAt(2));
                    }
                    
                    if (currentListing.landlines.size() > 3) {
                        newContact.addString(Contact.TEL, Contact.ATTR_OTHER,
                                currentListing.stdCode +
                                (String) currentListing.landlines.elementAt(3));
                    }
                }
                
                // The list is closed whether or not the commit succeeds; a failed commit is
                // rethrown and ends in the outer catch with false.
                try {
                    newContact.commit();
                } catch (PIMException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    list.close();
                }
                
                try {
                    // Success is reported with the shared OK command, created here as "Ok" when no
                    // alert has made it yet.
                    if (null == okCommand) {
                        okCommand = new Command("Ok", Command.BACK, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                Command[] ALERT_CMDS = new Command[1];
                ALERT_CMDS[0] = okCommand;
                
                midlet.state.map.returnDisplay = this.form;
                midlet.showAlert("StreetSmart",
                        "Successfully saved to contacts.", this, AlertType.INFO,
                        ALERT_CMDS);
            } else {
                // With pimEnabled false the write is skipped, the flag is turned back on and the
                // screen is re-shown; this path also returns true.
                pimEnabled = true;
                show();
            }
            
            result = true;
        } catch (Exception e) { // the callers show the error alert on false
        }
        
        return result;
    }
    
    
    //******************************************************************
    //Called when a tab was selected by the user on the choicestrip.
    public final void onSelectionChanged(int ix)
    {
        // Called with the new tab index. Each list is shown or hidden by comparing that tab's
        // label, so exactly one list is visible afterwards.
        int currentTab = ix;
        
        updateResultsTab(currentTab, false);
        
        // Check to see if address tab is selected and if the cursor is on previous button
        if (tabBar.getItemText(currentTab).equalsIgnoreCase(tabNames[1]) &&
                (addressList.getSelectedIndex() == 0) &&
                (0 == AppState.pendingCount)) {
            // On the address tab of the first listing with the cursor on Previous, the cursor is
            // moved before updateAddressTab places it: to Next with more than two listings, and to
            // row 2 with a single listing. With two listings it is left where it is.
            if (listings.size() > 2) {
                addressList.setSelectedIndex(1);
            } else if (1 == listings.size()) {
                addressList.setSelectedIndex(2);
            }
        }
        
        updateAddressTab(currentTab, false);
        
        boolean hidden = false;
        
        if ((-1 != currentTab) &&
                !tabBar.getItemText(currentTab).equals(tabNames[2])) {
            hidden = true;
        }
        
        // The details list is focused on its first row when its tab is chosen.
        detailsList.setHidden(hidden);
        
        if (false == hidden) {
            contentItem.setFocused(detailsList);
            detailsList.setSelectedIndex(0);
        }
    }
    
    
    // *********************************************************
    // Sets the background image of the content item and redraws it.
    public final void drawImage(Image img)
    {
        // Synchronized on this, the same lock that resetCounters uses. Nothing happens before
        // showResults has made the content item, and any failure while drawing is ignored.
        synchronized (this) {
            try {
                if (null != contentItem) {
                    contentItem.setBackground(img, 0, 0);
                    contentItem.redraw();
                }
            } catch (Exception e) {
            }
        }
    }
    
    
    // Handles the choice made on an alert. If overwriting the listing is
    // chosen the old contact is removed and the listing saved again.
    public final void onCommand(String mesg, String itemSelected,
            AlertController ctrl)
    {
        // Alerts are told apart by their message text, which must match the strings passed to
        // showAlert exactly. Whatever the answer, the display returns to returnDisplay at the end.
        if (mesg.equals("The listing already exists in your contacts. Do you want to overwrite it?")) {
            if (itemSelected.equals("Yes")) {
                pimEnabled = true;
                
                //if found delete the contact and add the new one
                try {
                    // Removes the contact that the save search matched from the list it came from;
                    // a failure is printed and the new contact is saved anyway.
                    contactList.removeContact(currentContact);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (!saveNewContact()) {
                    showErrorAlert();
                }
            } else {
                itemSelected.equals("No");
            }
        } else if (mesg.equals("Hmm. Something's fishy. Wait a sec, and try again.")) {
            itemSelected.equals("OK");
        } else if (mesg.equals("Hmm. Something's fishy. Wait a sec, and try again.")) {
            if (itemSelected.equals("OK")) {
                this.skipNextFire = true;
                new WorkerThread(this).start();
            }
        } else if (mesg.equals("Successfully saved to contacts.")) {
            itemSelected.equals("Ok");
        }
        
        // Return to the previous screen.
        ctrl.setCurrent(midlet.state.map.returnDisplay);
    }
    
    
    // *********************************************************
    public final void itemStateChanged(Item item)
    {
    }
}
