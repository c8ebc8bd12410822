/*
 * Builds and drives the LCDUI search form: a query field, a Find button or command, a near-me
 * checkbox and example text, plus a History command and list when AppState.searchHistory has
 * entries. show rebuilds every item from scratch because reset nulls them first, so show must run
 * before showWithQuery or any command that touches searchField. Find stores the trimmed query in
 * the shared history, capped at five entries, then copies the near-me box into AppState. It then
 * hands the query to the map canvas's searchAddress and returns to the map. Cancel and an empty
 * Find go straight back to the map, while a History selection or Back puts a query back into the
 * form.
 */
package org.valdedex.src;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.DisplayOwner;

public final class SearchScreen implements CommandListener, ItemCommandListener, ItemStateListener, DisplayOwner {


	/**
	 * Source of the display and of app.state.map, the map canvas that owns the running search and
	 * receives the query.
	 */
	private StreetSmart app;

	/* Display component classes */
	Form resultForm;

	private Command	cancelCommand;
	private Command	findCommand;
	private Command	historyCommand;
	private Command	backCommand;

	private StringItem	findItem;
	private ImageItem	 logoImage;
	private ImageItem	 redLineImage;

	TextField	searchField;
	private List						historyList;
	ChoiceGroup					nearMeGroup;
	private StringItem	sampleItem;
	private StringItem	exampleItem;
	private String[]		historyItems;


	public SearchScreen(StreetSmart app)
	{
		String[] nearMeLabels = {
			"Search near me."
		};
		this.app = app;
		reset();

	}

	/**
	 * Nulls every item and command so the next show builds fresh ones. restoreSearch checks
	 * resultForm, so after reset it does nothing until show runs again.
	 */
	private void reset()
	{
		resultForm = null;
		cancelCommand = null;
		findCommand = null;
		backCommand = null;
		historyCommand = null;
		logoImage = null;
		findItem = null;
		searchField = null;
		nearMeGroup = null;
		exampleItem = null;
		sampleItem = null;
		historyList = null;
		historyItems = null;
		redLineImage = null;

	}

	public final void show()
	{
		// Because reset runs first, every null check below succeeds and each show creates new
		// items and commands.
		this.reset();
		if (resultForm == null)
			resultForm = InputForm.createWithListener("StreetSmart", this);

		if (cancelCommand == null)
			cancelCommand = new Command("Cancel", Command.EXIT, 3);

		if (findCommand == null)
			findCommand = new Command("Find", DeviceInfoCollector.isRimDevice ? Command.BACK : Command.ITEM,
					DeviceInfoCollector.isRimDevice ? 1 : 2);

		if (!DeviceInfoCollector.isRimDevice) {
			findItem = new StringItem("", "Find", Item.BUTTON);
			findItem.setDefaultCommand(findCommand);
			findItem.setItemCommandListener(this);
		}

		if (backCommand == null)
			backCommand = new Command("Back", Command.EXIT, 1);

		// Logo
		try {
			// Load failures for the logo and the red line are swallowed, and the form is still
			// built.
			if (logoImage == null) {
				Image image1 = ConfigStore.loadImage("/ValdedexSS.png");
				logoImage = new ImageItem("", image1, ImageItem.LAYOUT_DEFAULT, "Img Not Found");
				logoImage.setLayout(ImageItem.LAYOUT_NEWLINE_BEFORE);
			}
		} catch (Exception ex2) {
		}

		try {
			if (redLineImage == null) {
				Image image1 = ConfigStore.loadImage("/RedLine.png");
				redLineImage = new ImageItem("", image1, ImageItem.LAYOUT_DEFAULT, "");
				redLineImage.setLayout(ImageItem.LAYOUT_NEWLINE_BEFORE);
			}
		} catch (Exception ex2) {
		}

		// Near me
		if (nearMeGroup == null) {
			String[] nearMeItems = {
				""
			};
			// A single-entry MULTIPLE group that acts as a checkbox. Index 0 is read by runSearch
			// and set by showWithQuery and itemStateChanged.
			nearMeGroup = new ChoiceGroup("Search near me", Choice.MULTIPLE, nearMeItems, null);
			nearMeGroup.setFont(0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			nearMeGroup.setLayout(Item.LAYOUT_SHRINK);
		}

		if (searchField == null) {
			searchField = new TextField("Search for:", "", 256, TextField.ANY);
			searchField.setLayout(Item.LAYOUT_2);
			Font.getDefaultFont();
		}
		else {
			searchField.setString("");
		}

		// historyItems is a snapshot sized to the shared history when show runs. Later changes to
		// the history appear only after the next show.
		if (historyItems == null)
			historyItems = new String[AppState.searchHistory.size()];

		for (int i = 0; i < AppState.searchHistory.size(); i++)
			historyItems[i] = (String) AppState.searchHistory.elementAt(i);

		// The History command and list are created only when the history is non-empty. This is why
		// commandAction tests historyList for null and show adds historyCommand conditionally.
		if (historyItems.length > 0) {
			if (historyCommand == null)
				historyCommand = new Command("History", Command.ITEM, DeviceInfoCollector.isRimDevice ? 2 : 1);

			if (historyList == null) {
				historyList = new List("History", Choice.IMPLICIT, historyItems, null);
				historyList.addCommand(backCommand);
				historyList.setCommandListener(this);
			}
		}

		if (exampleItem == null) {
			exampleItem = new StringItem("", "Example: ", Item.PLAIN);
			exampleItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			exampleItem.setLayout(ImageItem.LAYOUT_NEWLINE_AFTER);
		}

		if (sampleItem == null) {
			sampleItem = new StringItem("", "Biryani, blr", Item.PLAIN);
			sampleItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
			sampleItem.setLayout(ImageItem.LAYOUT_DEFAULT);
		}

		// Form

		resultForm.deleteAll();
		// The form is emptied of items and these two commands before items are appended in display
		// order and the commands are added again.
		resultForm.removeCommand(cancelCommand);
		resultForm.removeCommand(findCommand);
		resultForm.append(logoImage);
		resultForm.append(redLineImage);
		resultForm.append(searchField);

		if (!DeviceInfoCollector.isRimDevice) {
			if (null != findItem)
				resultForm.append(findItem);
		}

		resultForm.append(nearMeGroup);
		resultForm.append(exampleItem);
		resultForm.append(sampleItem);
		if (historyCommand != null)
			resultForm.addCommand(historyCommand);

		resultForm.addCommand(cancelCommand);

		// Find is also a screen command off RIM devices, for hosts whose Form cannot focus a
		// button item (MicroEmulator's cannot).
		resultForm.addCommand(findCommand);

		// Both listeners point back here, so item changes and screen commands arrive in
		// itemStateChanged and commandAction.
		resultForm.setItemStateListener(this);
		resultForm.setCommandListener(this);

	}

	/**
	 * Routes the Find button to the screen-level handler with the form as source, so the button
	 * and the Find command behave the same.
	 */
	public final void commandAction(Command c, Item item)
	{
		// Find command fired from the Find button
		if (c == findCommand && findItem != null) {
			if (item == findItem) {
				commandAction(c, resultForm);
			}
		}

	}

	public final void commandAction(Command c, Displayable d)
	{
		try {
			// History list selection
			if (historyList != null && d.equals(historyList)) {
				// Saved searches
				if (c == List.SELECT_COMMAND) {
					// The loop restores only the entry at the selected index. An index of -1,
					// meaning nothing is chosen, restores nothing.
					int selectedIndex = ((List) d).getSelectedIndex();
					for (int i = 0; i < historyItems.length; i++) {
						if (i == selectedIndex) {
							restoreSearch(historyItems[i]);
						}
					}
				}

			}
			// If a results view with content exists and SearchController.resultsShown is false,
			// the map is shown without menu commands and the result counters are reset. Otherwise
			// menu commands are added back unless a search is busy. Either way the form is reset
			// afterwards.
			if (c == cancelCommand) {
				if (app.state.map.search != null && app.state.map.search.resultsView != null
						&& app.state.map.search.resultsView.contentItem != null
						&& !SearchController.resultsShown) {

					app.state.map.removeMenuCommands(false);
					app.state.map.show();
					app.state.map.search.resultsView.resetCounters();

				} else {

					if (app.state.map.search != null && !app.state.map.search.busy) {

						app.state.map.addMenuCommands(false);
					}
					app.state.map.show();
				}

				reset();
			} else if (c == historyCommand) {

				// The current query is saved in AppState.searchText before the History list opens,
				// so Back from the list can put it back.
				if (searchField.getString().length() > 0)
					AppState.searchText = searchField.getString().replace('\n', ' ').trim();
				else
					AppState.searchText = "";
				app.setScreen(historyList);
				historyList.setCommandListener(this);
			}
			else if (c == findCommand) {
				// Empty query acts like Cancel
				if (searchField.getString().trim().length() == 0) {

					// This is the same return-to-map logic as Cancel, applied when the query is
					// blank after trimming.
					if (app.state.map.search != null && app.state.map.search.resultsView != null
							&& app.state.map.search.resultsView.contentItem != null
							&& !SearchController.resultsShown) {

						app.state.map.removeMenuCommands(false);
						app.state.map.show();
						app.state.map.search.resultsView.resetCounters();

					} else {

						if (app.state.map.search != null && !app.state.map.search.busy) {

							app.state.map.addMenuCommands(false);
						}
						app.state.map.show();
					}

					reset();
				}
				// Search running: ask whether to stop it
				else if (app.state.map.search.busy) {
					// While a search is busy, Yes/No commands are passed to app.showAlert over the
					// map canvas instead of starting a second search.
					Command yesCommand = new Command("Yes", Command.OK, 2);
					Command noCommand = new Command("No", Command.CANCEL, 1);
					Command commands[] = new Command[2];
					commands[0] = yesCommand;
					commands[1] = noCommand;
					// Show Popup
					app.showAlert("StreetSmart",
							"Search in progress. Do you want to stop it and start a new search?",
							app.state.map, AlertType.CONFIRMATION, commands);

				}
				// Start new search
				else
					runSearch();
			}
			else if (c == backCommand) {
				// Back from the History list restores the query that was saved when History was
				// opened.
				restoreSearch(AppState.searchText);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * The history is updated only when no search is busy. The near-me flag, the searchAddress call
	 * and the return to the map happen in every case. Each stage has its own try, so a failure in
	 * one does not skip the next.
	 */
	public final void runSearch()
	{
		try {

			if (!app.state.map.search.busy) {
				// Search Popup
				app.state.map.removeMenuCommands(false);
				app.state.map.showPopup("Searching...", -1, -1, "$_SQ_$", true, true, false);

				// addNew becomes false once the trimmed query equals a history entry, exactly or
				// ignoring case. An exact match also counts as a case-insensitive match.
				boolean addNew = true;
				boolean isExactMatch = false;
				boolean isIgnoreCaseMatch = false;

				if (AppState.searchHistory.size() > 0) {
					// Check if the query already existed in history
					for (int i = 0; i < AppState.searchHistory.size(); i++) {
						String searchHistoryKey = (String) AppState.searchHistory.elementAt(i);

						// Every comparison uses the field text with newlines replaced by spaces
						// and then trimmed, the same form that is stored.
						if (searchHistoryKey.equals(searchField.getString().replace('\n', ' ').trim())) {
							addNew = false;
							isExactMatch = true;
						}

						if (searchHistoryKey.equalsIgnoreCase(searchField.getString().replace('\n', ' ').trim())) {
							addNew = false;
							isIgnoreCaseMatch = true;
						}

						if (!addNew) {
							break;
						}

					}

				}

				// Add the query to the search history
				if (addNew) {
					// Add and remove last query
					if (AppState.searchHistory.size() < 5) {
						AppState.searchHistory.addElement(searchField.getString().replace('\n', ' ').trim());
					}
					else {
						// When five entries are already stored, the last entry is dropped before
						// the append. For example, [a,b,c,d,e] plus f becomes [a,b,c,d,f].
						AppState.searchHistory.removeElementAt(AppState.searchHistory.size() - 1);
						AppState.searchHistory.addElement(searchField.getString().replace('\n', ' ').trim());
					}
					// Load cached search results
					app.state.map.search.loadCachedResults();
				}
				else {

					if (!isExactMatch && !isIgnoreCaseMatch) {
						// Add and remove last query
						if (AppState.searchHistory.size() < 5) {
							AppState.searchHistory.addElement(searchField.getString().replace('\n', ' ').trim());
						}
						else {
							AppState.searchHistory.removeElementAt(AppState.searchHistory.size() - 1);
							AppState.searchHistory.addElement(searchField.getString().replace('\n', ' ').trim());
						}
					}
					else if (isExactMatch || isIgnoreCaseMatch) {

						// Move an existing entry (ignoring case) to the end of the history
						try {

							// The first case-insensitive match is removed and the query appended
							// in its new spelling, which moves it to the end. For example,
							// [a,Pizza,c] with "pizza" becomes [a,c,pizza]. Because one entry was
							// removed first, the size is below five and the plain append branch
							// runs.
							int checkIt = -1;

							for (int i = 0; i < AppState.searchHistory.size(); i++) {
								String searchHistoryKey = (String) AppState.searchHistory.elementAt(i);
								if (searchField.getString().replace('\n', ' ').trim().equalsIgnoreCase(searchHistoryKey)) {
									checkIt = i;
									break;
								}

							}

							if (-1 != checkIt)
								AppState.searchHistory.removeElementAt(checkIt);
							if (AppState.searchHistory.size() < 5) {
								AppState.searchHistory.addElement(searchField.getString().replace('\n', ' ').trim());
							}
							else {
								AppState.searchHistory.removeElementAt(AppState.searchHistory.size() - 1);
								AppState.searchHistory.addElement(searchField.getString().replace('\n', ' ').trim());
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// Load cached search results
					app.state.map.search.loadCachedResults();
				}
			}

		} catch (Exception e) {
			e = null;
		}
		// Near me
		try {
			// If nearMeGroup is null the exception is caught and AppState.nearMeSelected keeps its
			// previous value.
			AppState.nearMeSelected = nearMeGroup.isSelected(0);
		} catch (Exception ex) {
			ex = null;
		}

		// Search query
		String addr = "";
		// The query is the same trimmed, newline-free text stored in the history, or "" when the
		// field no longer exists.
		if (searchField != null) {
			addr = searchField.getString().replace('\n', ' ').trim();
		}
		// The map is shown before searchAddress runs, and shown again after reset has dropped the
		// form.
		app.state.map.show();
		try {
			app.state.map.searchAddress(addr);
		} catch (Exception ex) {
			ex = null;
		}

		reset();
		app.state.map.show();
	}

	private void restoreSearch(String query)
	{
		// This works only while the form built by show still exists. It re-attaches the listeners,
		// makes the form current, records it as the map canvas's current screen and focuses the
		// field holding the query.
		if (resultForm != null) {
			resultForm.setItemStateListener(this);
			resultForm.setCommandListener(this);
			app.setScreen(resultForm);
			app.state.map.current = resultForm;
			searchField.setString(query);
			app.getDisplay().setCurrentItem(searchField);
		}
	}

	/**
	 * Sets the near-me box from AppState.findMeActive, prefills the query and clears
	 * AppState.searchText. The map canvas records this form as its previous screen.
	 */
	public final void showWithQuery(String query)
	{
		// Because show rebuilds the near-me group unticked, its state here comes only from
		// AppState.findMeActive.
		this.show();
		if (AppState.findMeActive) {
			nearMeGroup.setSelectedIndex(0, true);
			AppState.nearMeSelected = true;
		}
		else {
			nearMeGroup.setSelectedIndex(0, false);
			AppState.nearMeSelected = false;
		}

		searchField.setString(query);
		app.setScreen(resultForm);
		app.getDisplay().setCurrentItem(searchField);
		AppState.searchText = "";
		app.state.map.current = resultForm;
	}

	/**
	 * Selecting the logo, the red line or the example label moves focus back to the query field,
	 * and selecting the sample text moves it to the near-me box. Ticking near-me while find-me is
	 * off asks the map canvas to confirm.
	 */
	public final void itemStateChanged(Item item)
	{
		// Logo, red line or example label
		if (redLineImage == item || logoImage == item || exampleItem == item)

		{
			app.getDisplay().setCurrentItem(searchField);
		}
		// Find me
		else if (item == nearMeGroup) {
			// Ticking near-me while AppState.findMeActive is false calls confirmFindMe(false).
			if (nearMeGroup.isSelected(0) && !AppState.findMeActive) {
				app.state.map.confirmFindMe(false);
			}
		}
		else if (item == sampleItem) {
			app.getDisplay().setCurrentItem(nearMeGroup);
		}
	}

	/**
	 * Only key code 1 is acted on, moving focus to the query field. Every code returns true.
	 */
	public final boolean handleKey(int key)
	{
		if (key == 1)
			app.getDisplay().setCurrentItem(searchField);

		return true;
	}

}
