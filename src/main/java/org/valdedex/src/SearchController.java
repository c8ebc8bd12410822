/*
 * Sends a listing search through one static HttpRequester and handles what comes back. onReplyWith
 * keeps a reply only if its context still equals pendingQuery, parses the XML into the listings
 * and suggestions vectors, writes the raw reply to a record store and opens a results screen.
 * loadCachedResults reads that stored reply back through the same parser, and clearCache deletes
 * it. Failures and empty results raise alerts whose Ok press comes back to onCommand, which
 * returns to the display saved in the map's returnDisplay before the alert. The busy flag is set
 * by search and cleared when a matching reply or type-4 failure arrives, or on reset; addHistory
 * keeps the recent-query lists in AppState.
 */
package org.valdedex.src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs one listing search at a time over a shared HttpRequester. It caches the latest reply in a
 * record store and turns server replies into listings (ConfigData) and suggestion strings.
 */
public final class SearchController implements ByteArraySink, CommandCallback {
	/**
	 * True only after a parsed reply with listings has been shown over a MapCanvas; each new
	 * search and each empty result clear it.
	 */
	public static boolean resultsShown;
	/**
	 * Shared by every instance and built lazily by search with the instance that first needs it as
	 * its sink.
	 */
	private static HttpRequester connection;

	/**
	 * Written as a UTF header in front of each cached reply and passed to RecordNameFilter when
	 * the reply is read back.
	 */
	private static String cacheKey = "lsld.bin";
	/**
	 * Set to the encoded query of the last reply handed to the results screen.
	 */
	public static String lastQuery = "";
	public Vector listings;
	public Vector suggestions;
	/**
	 * Volatile so that writes here are seen by other threads that read it; true from the start of
	 * search until a matching reply, a type-4 failure, reset or a setup exception.
	 */
	public volatile boolean busy;
	/**
	 * URL-encoded form of the latest query; replies and failures whose context differs are
	 * ignored, so a newer search supersedes an older one.
	 */
	private String pendingQuery;
	public SearchResultsScreen resultsView;
	public StreetSmart app;

	public SearchController(StreetSmart app) {
		SearchController.resultsShown = false;
		// Nulling the static connection makes the next search build a new HttpRequester bound to
		// this instance instead of an earlier one.
		SearchController.connection = null;
		this.app = null;
		this.busy = false;
		this.resultsView = null;
		this.app = app;
		this.listings = new Vector();
		this.suggestions = new Vector();
	}

	/**
	 * Puts a trimmed, non-empty query at the front of one of three AppState history lists, chosen
	 * case-insensitively by historyType; any other type, or any exception such as a null list, is
	 * ignored.
	 */
	public static void addHistory(String query, String historyType) {
		if (query == null)
			return;
		try {
			Vector history = null;
			query = query.trim();

			if (query.length() == 0)
				return;

			if (historyType.equalsIgnoreCase("SearchH")) {
				history = AppState.searchHistory;
			} else if (historyType.equalsIgnoreCase("SmsH")) {
				history = AppState.mobileHistory;
			} else if (historyType.equalsIgnoreCase("EmailH")) {
				history = AppState.emailHistory;
			} else {
				return;
			}

			// Keeps at most five entries, newest first: adding f to [a,b,c,d,e] drops e and gives
			// [f,a,b,c,d], while repeating c moves it to the front as [c,a,b,d,e].
			if (!history.contains(query)) {
				if (history.size() >= 5)
					history.removeElementAt(history.size() - 1);
			} else {
				history.removeElement(query);
			}

			history.insertElementAt(query, 0);

			String properties = "";
			for (int i = 0; i < history.size(); i++) {
				String hist = (String) history.elementAt(i);
				// Joins the entries into one string, each flattened to a single line and followed
				// by the separator.
				hist = hist.replace('\n', ' ');
				hist = hist.trim();
				properties = properties + hist + "<[~^`]>";
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Abandons any search in flight: clears the results, removes the map popup keyed "$_SQ_$" and,
	 * if a connection exists, cancels its type-4 requests, the operation code search sends with.
	 */
	public final void reset() {
		try {
			// Emptying pendingQuery means a late reply or failure for an earlier non-empty query
			// no longer matches in onReplyWith or onFailureWith.
			pendingQuery = "";
			busy = false;
			try {
				if (suggestions != null)
					suggestions.removeAllElements();
				if (listings != null)
					listings.removeAllElements();
			} catch (Exception ex) {
			}
			app.state.map.removePopup("$_SQ_$", false);
			if (connection == null) {
				return;
			}
			connection.cancelByType((byte) 4);
		} catch (Exception ex) {
		}
	}


	/**
	 * Starts an asynchronous search. The reply arrives in onReplyWith, or a failure in onFailureWith,
	 * both matched by pendingQuery. busy stays true until one of those clears it or setting up the
	 * request throws.
	 */
	public final void search(String query) {
		try {
			busy = true;
			// Built on first use and reused for every later search, since the field is static.
			if (connection == null) {
				connection = new HttpRequester(app, this);
			}

			try {
				String lat = "";
				String lon = "";
				try {
					// With near-me selected, a ready GPS fix wins; otherwise cell coordinates are
					// used only if both parts are non-empty.
					if (AppState.nearMeSelected) {
						if (AppState.checkReady()) {
							lat = AppState.gpsLatitude;
							lon = AppState.gpsLongitude;
						} else if (AppState.cellLat.length() != 0 && AppState.cellLon.length() != 0) {
							lat = AppState.cellLat;
							lon = AppState.cellLon;
						}
					}
				} catch (Exception ex) {
				}

				try {
					// If nothing was found above, the last stored location, if any, is the
					// fallback, whether or not near-me is selected.
					if (lat.equalsIgnoreCase("") && lon.equalsIgnoreCase("") && AppState.lastLocation != null) {
						lat = String.valueOf(AppState.lastLocation.latitude);
						lon = String.valueOf(AppState.lastLocation.longitude);
					}
				} catch (Exception ex) {
				}

				// The AppState strings can be null; normalising them to empty keeps the trims and
				// the emptiness test below from throwing.
				if (lat == null) lat = "";
				if (lon == null) lon = "";

				lat = lat.trim();
				lon = lon.trim();

				// Encodes three characters for the URL: "tea & cake" becomes "tea %26 cake" and
				// then "tea%20%26%20cake".
				pendingQuery = ConfigStore.replaceAll(query, "&", "%26");
				pendingQuery = ConfigStore.replaceAll(pendingQuery, "@", "%40");
				pendingQuery = ConfigStore.replaceAll(pendingQuery, " ", "%20");

				try {
					// Old results are dropped before the request goes out, so the record store and
					// markers never show the previous query while this one is pending.
					clearCache();
					app.state.map.removeMarkers();
					SearchController.resultsShown = false;
				} catch (Exception ex) {
				}

				// The encoded query is also passed as the context that onReplyWith and onFailureWith
				// compare with pendingQuery. Location is sent as "lat,lon" only when both parts
				// are non-empty, else "".
				connection.searchListings(pendingQuery, 4, 1500,
						(!lat.equals("") && !lon.equals(""))
								? new StringBuffer(String.valueOf(lat)).append(",").append(lon).toString() : "",
						pendingQuery);
				// Forces onReplyWith to build a new SearchResultsScreen for this query.
				resultsView = null;
			} catch (Exception ex) {
				// A failure while setting up leaves no request pending, so busy must be cleared
				// here; no reply or failure will arrive to clear it.
				clearCache();
				busy = false;
			}
		} catch (Exception ex) {
			busy = false;
		}
	}

	/**
	 * Returns the payload of the first record matching cacheKey, or null when the store is empty,
	 * has no match or any step fails. The store is created if missing and closed on both the
	 * normal and the failure path.
	 */
	private byte[] readCachedResults() {
		byte[] data = null;
		try {
			RecordNameFilter nameFilter = new RecordNameFilter(cacheKey);
			// The opened store is kept in the controller's shared store field, the same field
			// onReplyWith writes through.
			app.getController().store = RecordStore.openRecordStore("ValdeDexSearchResult.store", true);
			app.getController().store.enumerateRecords(nameFilter, null, false);
			// getNumRecords counts every record, not only matches, so the filtered enumeration
			// below decides whether a record is found.
			if (app.getController().store.getNumRecords() > 0) {
				RecordNameFilter nameFilter2 = new RecordNameFilter(cacheKey);
				RecordEnumeration enumeration2 = app.getController().store.enumerateRecords(nameFilter2, null, false);
				if (enumeration2.hasNextElement()) {
					final byte[] buffer = enumeration2.nextRecord();
					final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
					final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
					// skip the cache key written in front of the payload
					dataInputStream.readUTF();
					// On a stream over an in-memory array, available() is the exact count of
					// remaining bytes, so data receives the whole reply after the header.
					data = new byte[dataInputStream.available()];
					dataInputStream.read(data);
					byteArrayInputStream.close();
				} else {
					data = null;
				}
			}
			app.getController().store.closeRecordStore();

		} catch (Exception ex) {
			try {
				app.getController().store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Restores the last saved reply: parses it into listings and suggestions and shows the
	 * listings only if at least one survived parsing.
	 */
	public final void loadCachedResults() {
		byte[] cached = readCachedResults();
		if (cached != null) {
			parseResults(cached);
			if (listings.size() > 0) {
				app.state.showListings(listings, false, true, true);
			}
		}
	}

	/**
	 * Zeroes the result count and deletes the whole results store; failures, such as the store not
	 * existing, are ignored.
	 */
	public static void clearCache() {
		try {
			AppState.totalResults = 0;
			RecordStore.deleteRecordStore("ValdeDexSearchResult.store");
		} catch (Exception ex) {
		}
	}

	/**
	 * Rebuilds listings and suggestions from an XML reply. Returns true only when the root is
	 * Result and the walk ends without an exception; an Error root or any other root gives false.
	 * Each level of the pull loop repeats until the END_TAG that closes it, and unknown children
	 * are consumed with nextText.
	 */
	private boolean parseResults(byte[] data) {
		boolean parsed = true;
		try {
			suggestions.removeAllElements();
			listings.removeAllElements();
			KXmlParser parser = new KXmlParser();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			InputStreamReader reader = new InputStreamReader(bais);
			parser.setInput(reader);
			// Every getName().trim() in this walk assumes the current event is a tag; a text
			// event, such as whitespace between elements, has no name, so the trim throws and the
			// parse fails.
			int event = parser.next();
			String tag = parser.getName().trim();

			if (tag.equals("Error")) {
				parsed = false;
			} else if (tag.equals("Result")) {
				// The first attribute of Result is taken as the total count, whatever its name; a
				// non-numeric value throws and fails the parse.
				AppState.totalResults = Integer.parseInt(parser.getAttributeValue(0));
				event = parser.next();
				while (XmlPullParser.END_TAG != event) {
					String tag2 = parser.getName().trim();

					if (tag2.equals("ListingResultSet")) {
						event = parser.next();
						while (XmlPullParser.END_TAG != event) {
							String tag3 = parser.getName().trim();

							if (tag3.equals("Listing")) {
								ConfigData listing = new ConfigData();
								event = parser.next();
								// Set when a required field (name, listingID, streetAddress, city,
								// latitude or longitude) is empty; such a listing is not added.
								boolean skip = false;
								while (XmlPullParser.END_TAG != event) {
									String tag4 = parser.getName();

									// The position this listing will have if it is added;
									// rewritten for every child, always with the same value.
									listing.index = listings.size();
									if (tag4.equalsIgnoreCase("name")) {
										String val = parser.nextText();
										if (val.trim().length() == 0) {
											// Each empty required field calls decrementResultCount
											// once, so a listing with two empty fields lowers the
											// total by up to two.
											decrementResultCount();
											skip = true;
										}
										listing.title = val.trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("listingID")) {
										String val = parser.nextText();
										if (val.trim().length() == 0) {
											decrementResultCount();
											skip = true;
										}
										listing.listingId = val.trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("streetAddress")) {
										String val = parser.nextText();
										if (val.trim().length() == 0) {
											decrementResultCount();
											skip = true;
										}
										listing.street = val.trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("locality")) {
										listing.town = parser.nextText().trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("landmark")) {
										listing.landmark = parser.nextText().trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("pin")) {
										listing.postcode = parser.nextText().trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("city")) {
										String val = parser.nextText();
										if (val.trim().length() == 0) {
											decrementResultCount();
											skip = true;
										}
										listing.region = val.trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("category")) {
										listing.category = parser.nextText().trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("stdCode")) {
										listing.stdCode = parser.nextText().trim();
										event = parser.next();
										continue;
									} else if (tag4.startsWith("landlinePhone")) {
										listing.landlines.addElement(parser.nextText().trim());
										event = parser.next();
										continue;
									} else if (tag4.startsWith("cellPhone")) {
										listing.mobiles.addElement(parser.nextText().trim());
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("email")) {
										listing.email = parser.nextText().trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("url")) {
										listing.url = parser.nextText().trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("latitude")) {
										String val = parser.nextText();
										if (val.trim().length() == 0) {
											decrementResultCount();
											skip = true;
										}
										listing.latitude = val.trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("longitude")) {
										String val = parser.nextText();
										if (val.trim().length() == 0) {
											decrementResultCount();
											skip = true;
										}
										listing.longitude = val.trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("errorMargin")) {
										listing.errorMargin = parser.nextText().trim();
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("attributes")) {
										event = parser.next();
										while (XmlPullParser.END_TAG != event) {
											tag4 = parser.getName().trim();

											// A fresh pair for each child of attributes; only
											// children named attribute are stored, and a label
											// inside one is read and dropped.
											StringPair2 attr = new StringPair2();
											if (tag4.equals("attribute")) {
												event = parser.next();
												while (XmlPullParser.END_TAG != event) {
													tag4 = parser.getName().trim();

													if (tag4.equalsIgnoreCase("name")) {
														attr.first = parser.nextText().trim();
														event = parser.next();
														continue;
													} else if (tag4.equalsIgnoreCase("value")) {
														attr.second = parser.nextText().trim();
														event = parser.next();
														continue;
													} else if (tag4.equalsIgnoreCase("label")) {
														tag4 = parser.nextText().trim();
														event = parser.next();
														continue;
													}
													tag4 = parser.nextText();
													event = parser.next();
												}
												listing.attributes.addElement(attr);
											}
											event = parser.next();
										}
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("rating")) {
										event = parser.next();
										while (XmlPullParser.END_TAG != event) {
											tag4 = parser.getName().trim();

											if (tag4.equalsIgnoreCase("count")) {
												// Decimal values are truncated, so an average of 4.7
												// gives 4 stars.
												listing.ratingCount = (int) Double.parseDouble(parser.nextText().trim());
												event = parser.next();
												continue;
											} else if (tag4.equalsIgnoreCase("average")) {
												listing.stars = (int) Double.parseDouble(parser.nextText().trim());
												event = parser.next();
												continue;
											}
											tag4 = parser.nextText();
											event = parser.next();
										}
										event = parser.next();
										continue;
									} else if (tag4.equalsIgnoreCase("listingURL")) {
										tag4 = parser.nextText();
										event = parser.next();
										continue;
									}
									// Unknown children are read as text and discarded; one with
									// nested elements makes nextText throw and fails the whole
									// parse.
									tag4 = parser.nextText();
									event = parser.next();
								}
								if (!skip) {
									listings.addElement(listing);
								}
								event = parser.next();

							} else {
								event = parser.next();
							}

						}
						event = parser.next();
						continue;
					} else if (tag2.equals("SearchSuggestionResultSet")) {
						event = parser.next();
						while (XmlPullParser.END_TAG != event) {
							tag2 = parser.getName().trim();

							// Reads the query children of each Suggestion into suggestions; other
							// children are skipped as text.
							while (tag2.equalsIgnoreCase("Suggestion")) {
								tag2 = parser.getName();

								event = parser.next();
								while (XmlPullParser.END_TAG != event) {
									tag2 = parser.getName().trim();

									if (tag2.equals("query")) {
										String query = parser.nextText().trim();
										suggestions.addElement(query);
										event = parser.next();
										continue;
									}
									parser.nextText();
									event = parser.next();
								}

							}
							event = parser.next();
							continue;
						}
						event = parser.next();
						continue;
					}
					event = parser.next();
				}
			} else {
				// Any other root is read as text and the parse is reported as failed.
				parsed = false;
				tag = parser.nextText();
			}
		} catch (Exception ex) {
			parsed = false;
		}
		try {
			if (listings.size() > 0)
				AppState.footer = ((ConfigData) listings.firstElement()).region;
		} catch (Exception ex) {
			parsed = false;
		}

		// True even when no listing survived, so callers check listings.size() separately.
		return parsed;
	}

	/**
	 * Lowers the expected total by one for a dropped listing, but only while no more listings have
	 * been kept than the total, and never below zero: with a total of 10 and 3 kept it becomes 9.
	 */
	private void decrementResultCount() {
		if (listings.size() <= AppState.totalResults) {
			AppState.totalResults--;
		}
		if (AppState.totalResults < 0)
			AppState.totalResults = 0;
	}

	/**
	 * Handles a search reply only if requestData equals pendingQuery, so replies to superseded
	 * queries are dropped. A parsed reply with listings is cached and shown in a results screen. A
	 * parsed reply with none raises the no-matches alert, and a reply that fails to parse raises
	 * the network-error alert.
	 */
	public final void onReplyWith(byte[] results, Object requestData) {
		try {
			if (pendingQuery.equals(requestData)) {
				// An empty body ends the search quietly, with no alert.
				if (results.length <= 0) {
					busy = false;
					return;
				}
				try {
					busy = false;
					app.state.map.removePopup("$_SQ_$", false);
					if (parseResults(results)) {
						app.state.showListings(listings, true, true, false);
						app.state.map.clearMarkerSelection();
						if (listings.size() > 0) {
							final byte[] data = results;
							// Repeats until the cache write succeeds or fails with anything other
							// than a full store, or a full store frees no old store. Deleting first
							// keeps exactly one record, the one readCachedResults reads.
							while (true) {
								try {
									try {
										RecordStore.deleteRecordStore("ValdeDexSearchResult.store");
									} catch (Exception ex) {
									}
									app.getController().store = RecordStore.openRecordStore("ValdeDexSearchResult.store", true);
									final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
									final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
									dataOutputStream.writeUTF(SearchController.cacheKey);
									dataOutputStream.write(data, 0, data.length);
									dataOutputStream.flush();
									final byte[] array = byteArrayOutputStream.toByteArray();
									app.getController().store.addRecord(array, 0, array.length);
									dataOutputStream.close();
									app.getController().store.closeRecordStore();
								} catch (RecordStoreFullException ex) {
									// store full: free old stores and retry the write if any went
									final int stores = AppState.cachedItems == null ? -1 : AppState.cachedItems.size();
									app.getController().deleteOldRecordStores(-1);
									try {
										app.getController().store.closeRecordStore();
									} catch (Exception e) {
									}
									ex.printStackTrace();
									if (AppState.cachedItems.size() != stores) {
										continue;
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								break;
							}
							// Built once per search, since search sets resultsView to null; it is
							// given the same listings and suggestions vectors.
							if (resultsView == null) {
								resultsView = new SearchResultsScreen(app, listings, suggestions);
							}
							AppState.pendingCount = 0;
							try {
								// lastQuery is set before showResults, so it changes even if
								// showing throws; such a throw ends the handler with busy cleared.
								SearchController.lastQuery = (String) requestData;
								resultsView.showResults((String) requestData, null, null, true);
							} catch (Exception ex) {
								busy = false;
								return;
							}

							if (resultsView != null) {
								if (resultsView.contentItem != null) {
									// The results item gets the current map buffer and offsets as
									// its background, if the map has a buffer.
									if (app.state.map.buffer != null) {
										resultsView.contentItem.setBackground(app.state.map.buffer, AppState.mapOffsetX, AppState.mapOffsetY);
									}
								}
							}
							// The results screen is displayed only when the map is the current
							// display; otherwise the listings stay in memory and in the cache.
							if (app.getDisplay().getCurrent() instanceof MapCanvas) {
								SearchController.resultsShown = true;
								app.state.map.show();
								resultsView.show();
							}
						} else {
							SearchController.resultsShown = false;
							Command[] commands = {new Command("Ok", Command.BACK, 1)};
							// Saved so that onCommand can return there once the alert's Ok is
							// pressed.
							app.state.map.returnDisplay = app.getDisplay().getCurrent();
							app.showAlert("StreetSmart", "Sorry,we found no matches.", this, AlertType.INFO, commands);
						}
					} else {
						busy = false;
						Command okCmd = new Command("Ok", Command.BACK, 1);

						Command[] commands = {okCmd};
						app.state.map.returnDisplay = app.getDisplay().getCurrent();
						// A reply that does not parse as a Result, including an Error reply, is
						// reported as a network error.
						app.showAlert("StreetSmart", "Oops! network error. Wait a sec, and try again.", this, AlertType.INFO, commands);

						try {
							app.state.map.search.busy = false;
							app.state.map.removePopup("$_SQ_$", false);
							app.state.map.show();
						} catch (Exception e) {
						}
					}
				} catch (Exception ex) {
					busy = false;
				}
				// Cleared on every matching reply, whichever branch ran.
				busy = false;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Does nothing; replies are handled in onReplyWith.
	 */
	public final void onReply(byte[] buffer, byte operationType) {
	}

	/**
	 * Reports a failed search with a network alert, but only for type-4 operations whose context
	 * still equals pendingQuery; the map's menu commands are restored for every failure.
	 */
	public final void onFailureWith(byte operation, Object context) {
		app.state.map.addMenuCommands(false);
		if (pendingQuery.equals(context)) {
			if (operation == 4) {
				busy = false;
				app.state.map.removePopup("$_SQ_$", false);
				Command okCommand = new Command("Ok", Command.BACK, 1);
				Command[] commands = {okCommand};
				ExitCommandListener listener = new ExitCommandListener(this, okCommand);

				// When an alert is already showing, the map becomes the return target instead, so
				// dismissing this alert does not go back to an alert.
				if (!(app.getDisplay().getCurrent() instanceof Alert)) {
					app.state.map.returnDisplay = app.getDisplay().getCurrent();
				} else {
					app.state.map.returnDisplay = app.state.map;
				}
				app.showAlert("StreetSmart", "Oops! Unable to establish network connection.\nPlease check your network settings.", this, AlertType.ALARM, commands);
			}
		}
	}

	public final void onFailure(byte operation) {
	}

	/**
	 * Dispatches on the exact alert text, so these strings must match the alert texts exactly;
	 * every case then returns to the display saved in returnDisplay.
	 */
	public final void onCommand(String message, String selectedButton, AlertController dialog) {
		if (message.equals("Application memory full. Cannot save data!")) {
			if (selectedButton.equals("Ok")) {
				app.state.map.addMenuCommands(false);
			}
		} else if (message.equals("Sorry,we found no matches.")) {
			if (selectedButton.equals("Ok")) {
				app.state.map.addMenuCommands(false);
			}
		} else if (message.equals("Oops! Unable to establish network connection.\nPlease check your network settings.") && selectedButton.equals("Ok")) {
			// Besides restoring the menu, this case clears busy, removes the search popup and
			// shows the map before returning to the saved display.
			busy = false;
			app.state.map.addMenuCommands(false);
			try {
				app.state.map.removePopup("$_SQ_$", false);
				app.state.map.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		dialog.setCurrent(app.state.map.returnDisplay);
	}
}
