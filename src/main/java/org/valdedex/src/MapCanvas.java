/*
 * Shows a tile map on an MIDP canvas and runs the tile pipeline, menus, alerts, server replies and
 * GPS reporting around it. A mapSemaphore signal wakes runTileLoader, which walks tileGrid from
 * the centre outward. Each missing tile goes either to loadingQueue, where runDecodeLoop reads it
 * from tileStorage, or, after resetTileDownloads, to downloadQueue, where runDownloadLoop and
 * downloadNextTile fetch it. Both paths meet in decompressQueue: runDecompressLoop builds the
 * image, caches it and signals mapSemaphore again. paintTiles renders tiles and markers into
 * buffer, and paint copies buffer and text popups to the screen. Alert buttons return through
 * onCommand, which tells alerts apart by their exact message text.
 */
package org.valdedex.src;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * MapCanvas draws a grid of map tiles into an offscreen buffer, then overlays markers and popups.
 * Tiles move through states kept in MapTile.state, which paintTiles labels as follows: 6 needs
 * loading, 2 downloading, 3 download failed, 1 decompressing, 4 map area unavailable, 5 image
 * ready.
 */
public final class MapCanvas extends Canvas implements unnamed.ResultListener, CommandListener,MapView,ByteArraySink,CommandCallback
{
	/**
	 * Holds the question last built by confirmFindMe. onCommand recognises the find-me
	 * confirmation by comparing an alert's text with this value, and being static it is shared by
	 * every instance.
	 */
	private static String findMeMessage = "";
	/**
	 * Worker threads created and started once, at the end of the constructor, each handed this
	 * canvas.
	 */
	private Thread tileThread;
	private Thread downloadThread;
	private Thread decompressThread;
	private Thread decodeThread;
	/**
	 * Counting semaphore that wakes runTileLoader. Almost every change to the grid, a tile's state
	 * or the markers signals it, so the next scan and repaint pick the change up.
	 */
	public SyncLock mapSemaphore;
	/**
	 * Wakes runDownloadLoop after tiles are added to downloadQueue for network download.
	 */
	private SyncLock downloadSemaphore;
	/**
	 * Wakes runDecompressLoop once tiles with raw bytes sit in decompressQueue.
	 */
	private SyncLock decompressSemaphore;
	/**
	 * Wakes runDecodeLoop once runTileLoader has put a stored tile in loadingQueue; each signal
	 * lets that loop take at most one tile.
	 */
	private SyncLock loadSemaphore;
	/**
	 * Set while runTileLoader blocks on mapSemaphore. The three flags below do the same for the
	 * download, decompress and decode loops, and canShowHelp shows a hint only when all four are
	 * true.
	 */
	private volatile boolean redrawWaiting;
	private volatile boolean tileWaiting;
	private volatile boolean decompressWaiting;
	private volatile boolean decodeWaiting;
	/**
	 * Time of the last key press or command; canShowHelp waits until 5000 ms have passed since it.
	 */
	private long lastInputTime;
	/**
	 * Time runTileLoader last started waiting; canShowHelp also wants 5000 ms to have passed since
	 * then.
	 */
	private long lastRedrawTime;
	/**
	 * Reused two-slot array holding the Yes and No commands of the restore-to-defaults alert.
	 */
	private Command[] menuCommands;
	private Command searchCommand;
	private Command exitCommand;
	private Command findMeCommand;
	private Command gpsCommand;
	private Command clearResultsCommand;
	private Command refreshCommand;
	private Command settingsCommand;
	private Command helpCommand;
	private List helpList;
	private List settingsList;
	/**
	 * Order matters: commandAction picks the help text by the selected index of this list, from 0
	 * (read me) to 4 (privacy policy).
	 */
	private String[] helpItems=new String[]{"Read Me","HotKeys","About","Terms Of Use","Privacy Policy"};
	/**
	 * Package-visible and changed in place: onCommand rewrites entry 1 to the start or stop
	 * wording, and buildSettingsList makes a new List from this array so the new label shows.
	 */
	String[] settingsItems={"Check For Updates","Stop Find Me","Restore To Defaults"};
	private Command backCommand;
	private Command yesCommand;
	private Command noCommand;
	private Command installYesCommand;
	private Command installNoCommand;
	private SearchScreen searchPage;
	public SearchController search;
	HttpRequester http;
	/**
	 * Visiting order for runTileLoader: entry k holds the column and row of the k-th cell to
	 * check, centre first. canDraw rebuilds it whenever the grid is resized.
	 */
	private byte[][] gridIndex;
	/**
	 * Source that turns coordinates into tiles and stores, loads, downloads and deletes tile data;
	 * drawing, zooming and scanning do little until it is set.
	 */
	public TileStorage tileStorage;
	/**
	 * Indexed [column][row]. canDraw sizes it, refreshTiles fills it and scrollMap shifts it by
	 * whole columns or rows.
	 */
	private MapTile[][] tileGrid;
	private Image logoImage;
	/**
	 * Offscreen image the size of the canvas. paintTiles draws tiles and markers into it and paint
	 * copies it to the screen, both under paintLock, so a half-drawn frame is not shown.
	 */
	protected Image buffer;
	/**
	 * Guards resizing and rebuilding tileGrid and the scan in runTileLoader.
	 */
	private Object gridLock;
	/**
	 * Every overlay: TextPopup messages, ListingMarker results, the MyLocationMarker and other
	 * BaseCanvas items. Several methods lock on the vector itself while searching or removing.
	 */
	private Vector popups;
	private StreetSmart midlet;
	/**
	 * Screen to return to after an alert. The alert paths set it before showAlert, and onCommand
	 * sends the display there when a button is pressed.
	 */
	public volatile Displayable current;
	/**
	 * Geographic extent of the whole grid, rebuilt by runTileLoader after each scan; setCenter
	 * uses it to choose between scrolling and rebuilding.
	 */
	private volatile BoundingBox viewBounds;
	/**
	 * Point kept at the middle of the screen. refreshTiles builds the grid around it, and
	 * scrollMap moves it with every pixel scrolled.
	 */
	private volatile GeoCoordinate centerPoint;
	/**
	 * Kept between 0 and 13 by setZoom once a tile source exists. A higher level shows more area,
	 * since 13 is reported as the minimum zoom.
	 */
	private volatile int zoomLevel;
	/**
	 * Edge length of a tile in pixels, set to 256 by setTileSource. Grid size, scrolling and
	 * painting all divide by it.
	 */
	private volatile int tileSize;
	/**
	 * Together with offsetX, the grid pixel that lands on the screen's top-left corner. scrollMap
	 * keeps both inside the grid by shifting whole rows or columns when they leave it.
	 */
	private volatile int offsetY;
	private volatile int offsetX;
	/**
	 * Working values for paintTiles: the part of the first tile in a column or row that is cut off
	 * at the screen edge.
	 */
	private volatile int tileOffsetX;
	private volatile int tileOffsetY;
	/**
	 * Set by trackingStart. Until then canDraw fails and zoomToFit returns without changing the
	 * zoom.
	 */
	private boolean ready;
	/**
	 * Set by initCommands; canDraw also requires it.
	 */
	private boolean visible;
	/**
	 * When set, the tile, download, decompress and decode loops end at their next check.
	 */
	volatile boolean stopped;
	/**
	 * runTileLoader queues downloads only while this is set, and resetTileDownloads is the only
	 * method here that sets it.
	 */
	private boolean refreshPending;
	private boolean paintEnabled;
	/**
	 * Decoded tiles keyed by tile name. tileCacheKeys keeps the names in insertion order, so
	 * cacheTile can drop the oldest once nine are held.
	 */
	private Hashtable tileCache;
	private Vector tileCacheKeys;
	/**
	 * Title of the selected search listing. navigateResults finds its position by this title, and
	 * the '*' key matches marker subtitles against it.
	 */
	public String selectedName;
	/**
	 * x holds the previous zoom level and y the requested one. They are equal when no zoom change
	 * is in progress, and paintTiles then keeps both on the current level.
	 */
	private IntPair zoomState;
	/**
	 * Lock shared by paintTiles and paint, so buffer is never copied while it is being drawn.
	 */
	private Object paintLock;
	/**
	 * Screen width and height taken once in the constructor; mapToScreen uses them to decide
	 * whether a point is visible.
	 */
	private Point screenSize;
	/**
	 * Set by refreshTiles while it rebuilds the grid. When runTileLoader sees it, it drops its
	 * current scan, clears downloadQueue and resets the flag.
	 */
	private volatile boolean recentering;
	/**
	 * Set by promptUpdate; while set, the '#' key does not open the results list. onCommand clears
	 * it when the install alert is answered.
	 */
	private boolean installPending;
	/**
	 * True until runGpsLoop has handled a good reading, and set again each time the reading is
	 * lost, so the next good one is treated as the first again.
	 */
	private boolean firstFix;
	/**
	 * Tiles waiting for the network. runDownloadLoop moves each one to downloadingQueue, and
	 * downloadNextTile takes it from there for the blocking download.
	 */
	private Vector downloadQueue;
	/**
	 * Tiles holding raw bytes, filled by downloadNextTile and runDecodeLoop. These queues are
	 * Stacks used first in, first out, since every consumer takes firstElement.
	 */
	private Vector decompressQueue;
	private Vector downloadingQueue;
	/**
	 * Tiles between leaving decompressQueue and becoming images. runTileLoader checks this so a tile
	 * in flight is not queued again.
	 */
	private Vector decompressingQueue;
	/**
	 * Tiles found in tileStorage and waiting for runDecodeLoop to read their bytes.
	 */
	private Vector loadingQueue;
	/**
	 * Turns true once runTileLoader meets a tile that has an image; from then on onCommand returns
	 * the install alert to the map.
	 */
	private boolean anyTileLoaded;
	/**
	 * Link state for GPS tracking. startGpsTracking replaces it, and stopGpsTracking closes its
	 * link and clears it.
	 */
	public unnamed.ConnectionState connection;
	public GpsSetupScreen setup;
	private Thread gpsRefreshThread;
	private Thread helpMsgThread;
	private Thread gpsUploadThread;
	/**
	 * Lines of comma-separated GPS and cell data waiting to be written to the record store. It is
	 * made on first use and dropped by stopGpsUploader.
	 */
	private volatile Vector gpsUploadQueue;
	/**
	 * Set by stopGpsUploader. runGpsUploadLoop returns when it sees it, and queueGpsUpload no
	 * longer starts an uploader.
	 */
	private boolean uploadStopped;
	/**
	 * Counting semaphore that wakes runGpsUploadLoop when a line is queued or the uploader is
	 * stopped.
	 */
	private SyncLock gpsQueueLock;
	/**
	 * Screen showing when the find-me question or the network-error alert was raised; the find-me
	 * answers return to it.
	 */
	Displayable returnDisplay;
	/**
	 * True when confirmFindMe was called with true, as the settings list does. After Yes, the map
	 * is shown instead of returnDisplay.
	 */
	private boolean findMeRequest;



	/**
	 * Before the new popup is built, the rotating help hint and any popup already using popupID
	 * are removed, so one ID replaces its old popup instead of adding another. timeoutSeconds and
	 * lastTick are handed straight to the popup before restart.
	 */
	public final void showPopup(String message,int timeoutSeconds,int lastTick, String popupID,boolean isMapInsideArea,boolean sticky,boolean showUrl )
	{
		removePopup("_$HELP_MSG$_", false);
		removePopup(popupID, false);

		TextPopup popupInstance = new TextPopup(this, message, this.midlet, showUrl);
		popupInstance.caption = popupID;
		popupInstance.sticky = sticky;
		popupInstance.timeoutSeconds=timeoutSeconds;
		popupInstance.lastTick=lastTick;
		popupInstance.restart();
		repaint();
	}

	/**
	 * Returns the first TextPopup whose caption matches popupID, ignoring case, or null when there
	 * is none or the search throws.
	 */
	private TextPopup findPopup(String popupID)
	{
		TextPopup popupInstance = null;

		if (popups != null)
		{
			try
			{
				int i = 0;

				synchronized (popups)
				{
					while (i < popups.size())
					{
						if (((popups.elementAt(i) instanceof TextPopup)) && (((TextPopup)popups.elementAt(i)).caption.equalsIgnoreCase(popupID)))
						{
							popupInstance = (TextPopup)popups.elementAt(i);
							break;
						}
						i++;
					}
				}
			}
			catch (Exception ex)
			{
			}
		}

		return popupInstance;
	}

	/**
	 * Removes every menu command except Search; the GPS command is removed only when GPS is
	 * supported and the command exists.
	 */
	public final void removeMenuCommands(boolean isFromSearch){
		removeCommand(exitCommand);
		removeCommand(findMeCommand);
		if (AppState.gpsSupported && (gpsCommand!=null))
		{
			removeCommand(gpsCommand);
		}
		removeCommand(clearResultsCommand);
		removeCommand(refreshCommand);
		removeCommand(settingsCommand);
		removeCommand(helpCommand);
	}

	/**
	 * Removes first, so a second call does not add duplicates, then adds the commands back in menu
	 * order. The GPS command is built anew so its label follows the current gpsEnabled value.
	 */
	public final void addMenuCommands(boolean isFromSearch){
		removeMenuCommands(false);
		addCommand(findMeCommand);
		if (AppState.gpsSupported)
		{
			gpsCommand = null;
			gpsCommand = new Command(AppState.gpsEnabled ? "Stop GPS Me" : "Start GPS Me", Command.ITEM, 3);
			addCommand(gpsCommand);
		}
		addCommand(clearResultsCommand);
		addCommand(refreshCommand);
		addCommand(settingsCommand);
		addCommand(helpCommand);
		addCommand(exitCommand);
	}



	/**
	 * Disposes and removes only the first TextPopup whose caption matches, ignoring case, then
	 * repaints even when nothing matched.
	 */
	public final void removePopup(String popupID,boolean isMapInsideArea)
	{
		if (popups != null)
		{
			try
			{
				synchronized (popups)
				{
					for (int i = 0; i < popups.size(); i++)
					{
						if ((popups.elementAt(i) instanceof TextPopup) && (((TextPopup)popups.elementAt(i)).caption.equalsIgnoreCase(popupID)))
						{
							((TextPopup)popups.elementAt(i)).dispose();
							popups.removeElementAt(i);
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
			}
			repaint();
		}
	}

	/**
	 * Every queue, lock and cache is created before the worker threads start, because each thread
	 * is handed this canvas and could reach those fields at once. GPS is switched off in AppState
	 * when the GPS connection is neither supported nor available.
	 */
	MapCanvas(StreetSmart midlet)
	{
		redrawWaiting = false;
		tileWaiting = false;
		decompressWaiting = false;
		decodeWaiting = false;
		lastInputTime = 0L;
		lastRedrawTime = 0L;
		menuCommands = new Command[2];
		firstFix = true;
		connection = null;
		setup = null;
		gpsRefreshThread = null;
		helpMsgThread = null;
		gpsUploadThread = null;
		gpsUploadQueue = null;
		uploadStopped = false;
		gpsQueueLock = null;

		lastInputTime = System.currentTimeMillis();
		// Both checks must fail to switch GPS off; if either passes, the saved settings are kept.
		if (!unnamed.GpsConnection.isSupported() && !unnamed.GpsConnection.isAvailable())
		{
			AppState.gpsSupported = false;
			AppState.gpsEnabled = false;
		}
		gridLock = new Object();
		this.midlet = midlet;
		buffer = null;
		http = null;
		anyTileLoaded = false;
		searchPage = null;
		search = null;
		current = null;
		installPending = false;
		// An empty grid lets the length checks in refreshTiles and scrollMap work before canDraw
		// sizes it.
		tileGrid = new MapTile[0][0];
		searchCommand = null;
		exitCommand = null;
		findMeCommand = null;
		gpsCommand = null;
		clearResultsCommand = null;
		refreshCommand = null;

		if (http == null)
		{
			http = new HttpRequester(this.midlet, this);
		}

		search = new SearchController(this.midlet);

		mapSemaphore = new SyncLock();
		downloadSemaphore = new SyncLock();
		decompressSemaphore = new SyncLock();
		loadSemaphore = new SyncLock();
		gpsQueueLock = new SyncLock();

		popups = new Vector();
		// Stacks serve as plain FIFO queues here: consumers always take firstElement and remove
		// index 0.
		downloadQueue = new Stack();
		decompressQueue = new Stack();
		loadingQueue = new Vector();

		viewBounds = null;
		centerPoint = null;
		ready = false;
		visible = false;
		stopped = false;
		refreshPending = false;
		paintEnabled = true;
		tileCache = new Hashtable();
		tileCacheKeys = new Vector();
		selectedName = "";

		zoomState = new IntPair(this);
		paintLock = new Object();
		screenSize = new Point();
		screenSize.y = getHeight();
		screenSize.x = getWidth();
		recentering = false;
		downloadingQueue = new Stack();
		new Stack();
		decompressingQueue = new Stack();
		logoImage = ConfigStore.loadImage("/GMapLogo.png");
		tileThread = new MapRedrawThread(this);

		tileThread.start();

		decompressThread = new MapUpdateThread(this);

		decompressThread.start();
		downloadThread = new DataLoaderThread(this);

		downloadThread.start();
		decodeThread = new DisplayThread(this);

		decodeThread.start();
		// Thread that shows rotating key hints
		try
		{
			stopHelpThread();

			helpMsgThread = new HelpMessageThread(this);
			helpMsgThread.start();
		}
		catch (Exception ex)
		{
			helpMsgThread = null;
			System.out.println("*** helpMsgGPSLocationThread starting Error : " + ex.toString());
		}
	}
	/**
	 * Reloads stored listings. When a listing was selected, the selection moves to the first
	 * listing's title; an empty selectedName stays empty.
	 */
	public final void refreshResults()
	{
		search.loadCachedResults();

		if ((selectedName.length() > 0) && (search.listings.size() > 0))
		{
			selectedName = ((ConfigData)search.listings.firstElement()).title;
		}
	}
	/**
	 * Each command is created and added once; later calls skip existing ones. When
	 * DeviceInfoCollector.isRimDevice is set, Search uses CANCEL instead of EXIT and Exit uses EXIT instead of
	 * ITEM.
	 */
	public final void initCommands(){
		if (searchCommand == null)
		{
			searchCommand = new Command("Search", DeviceInfoCollector.isRimDevice ? Command.CANCEL : Command.EXIT , 1);
			addCommand(searchCommand);
		}
		if (findMeCommand == null)
		{
			findMeCommand = new Command("Find Me", Command.ITEM, 2);
			addCommand(findMeCommand);
		}
		if (AppState.gpsSupported && (gpsCommand==null))
		{
			gpsCommand = new Command(AppState.gpsEnabled ? "Stop GPS Me" : "Start GPS Me", Command.ITEM, 3);
			addCommand(gpsCommand);
		}
		if (clearResultsCommand == null)
		{
			clearResultsCommand = new Command("Clear Search Results", Command.ITEM, 4);
			addCommand(clearResultsCommand);
		}
		if (refreshCommand == null)
		{
			refreshCommand = new Command("Refresh My Map", Command.ITEM, 5);
			addCommand(refreshCommand);
		}
		if (settingsCommand == null)
		{
			settingsCommand = new Command("Settings", Command.ITEM, 6);
			addCommand(settingsCommand);
		}
		if (helpCommand == null)
		{
			helpCommand = new Command("Help", Command.ITEM, 7);
			addCommand(helpCommand);
		}
		if (exitCommand == null)
		{
			exitCommand = new Command("Exit", DeviceInfoCollector.isRimDevice ? Command.EXIT : Command.ITEM , 8);
			addCommand(exitCommand);
		}
		// visible is set here so that canDraw can pass.
		visible = true;
		if (this.canDraw())
		{
			refreshTiles(true);
		}
		// trackingStart sets ready and re-centres the map, so the first call still draws when
		// canDraw failed above because ready was false.
		trackingStart();
		// When gpsEnabled is already set, tracking starts together with the canvas, once it is the
		// application's map.
		if (AppState.gpsEnabled)
		{
			startGpsTracking();
		}
	}
	/**
	 * Makes the map the current screen and the alert return target, and takes command handling
	 * back from any list.
	 */
	public final void show(){
		current = this;
		midlet.setScreen(this);
		setCommandListener(this);
		repaint();
	}

	/**
	 * Zeroes the retry counters so downloads are tried again and the network alert can appear once
	 * more. It then drops the tile cache and rebuilds the grid around the same centre.
	 */
	public final void resetMap(){
		AppState.retryCount=0;
		AppState.networkErrorShown=false;
		try
		{
			removePopup("_$MY_LOC_POPUP_ID$_", false);
		}
		catch (Exception ex)
		{
		}
		clearTileCache();
		refreshTiles(true);
		signalSemaphore(mapSemaphore);
		repaint();
		System.gc();
	}

	/**
	 * A new List is built on each call so it picks up settingsItems[1], which onCommand may have
	 * changed.
	 */
	private void buildSettingsList()
	{
		if (settingsList != null)
			settingsList = null;

		settingsList = new List("Settings", List.IMPLICIT, settingsItems, null);

		if (backCommand == null)
			backCommand = new Command("Back", Command.EXIT, 1);

		settingsList.addCommand(backCommand);
	}

	/**
	 * The question is kept in findMeMessage because onCommand recognises this alert by its
	 * exact text. current selects where the alert returns: the search result form when present,
	 * the map when an alert is showing, otherwise the screen that was showing.
	 */
	public final void confirmFindMe(boolean isNearBySearch)
	{
		findMeRequest=isNearBySearch;
		returnDisplay = midlet.getDisplay().getCurrent();
		// The state and the offered action are always opposites: with findMeActive set, the text
		// reads started and offers stop.
		String enabledOrDisabled = (AppState.findMeActive ? "started" : "stopped");
		String startOrStop = (!AppState.findMeActive ? "start" : "stop");

		findMeMessage = "Find Me feature is " + enabledOrDisabled + ".\nDo you want to " + startOrStop + " it?";

		Command yes = new Command("Yes", "Yes", Command.OK, 2);
		Command no = new Command("No", "No", Command.CANCEL, 1);
		if (searchPage != null) {
			if (searchPage.resultForm != null) {
				this.current = searchPage.resultForm;
			}
		} else if ((returnDisplay instanceof Alert))
		{
			this.current = this;
		} else {
			this.current = returnDisplay;
		}
		Command[] commands = { yes, no };
		this.midlet.showAlert("StreetSmart", findMeMessage, this.midlet.state.map, AlertType.CONFIRMATION, commands);
	}

	public final void commandAction(Command c, Displayable d)
	{
		removePopup("_$HELP_MSG$_", false);
		lastInputTime = System.currentTimeMillis();

		if ((d.equals(helpList)) && (c == List.SELECT_COMMAND))
		{
			int selectedIndex = ((List)d).getSelectedIndex();
			InputForm inpForm;
			switch (selectedIndex){
			case 0:
				inpForm=InputForm.createInfoForm("StreetSmart","Menu Navigation\r\n" +
									                               "\r\n" +
									                               "Just use the stylus/joystick/scroll pad/wheel or other control device on your handset, to navigate through the easy to use StreetSmart menu.\r\n" +
									                               "\r\n" +
									                               "Find Me \r\n" +
									                               "\r\n" +
									                               "Using your mobile service provider's towers as landmarks, Nova pinpoints your exact location. And then delivers exactly the info. you need. It doesn't get more local than this. Just press '0', or use your handset's navigation device to select 'Find Me' from the StreetSmart menu, and Nova will begin looking for you straight away.\r\n" +
									                               "\r\n" +
									                               "GPS Me \r\n" +
									                               "\r\n" +
									                               "Enable this, and Nova will automatically update your map with new location data. How cool is that? (Of course, GPS data has to be available for the area.) Simply use your device's navigation controls to enable the feature from the easy to use StreetSmart menu. Keep in mind though, it's pretty hard on your battery.\r\n" +
									                               "\r\n" +
									                               "Search \r\n" +
									                               "\r\n" +
									                               "Using StreetSmart, you can search for Businesses/Service Providers:\r\n" +
									                               "- by Name\r\n" +
									                               "- by Category\r\n" +
									                               "- by City/State/Street/Intersection\r\n" +
									                               "- by Postal Address\r\n" +
									                               "- by Phone Number\r\n" +
									                               "- by Latitude, Longitude\r\n" +
									                               "\r\n" +
									                               "Using Search Results \r\n" +
									                               "\r\n" +
									                               "Nova doesn't just give you easy access to useful information, she also makes it easy to use it. Just click on the 'Options' button at the bottom right hand corner of the search results page. You can now choose to:\r\n" +
									                               "- Call \r\n" +
									                               "- Add to contacts\r\n" +
									                               "- Visit website\r\n" +
									                               "- Share via e-mail\r\n" +
									                               "- Share via SMS\r\n" +
									                               "\r\n"+
									                               "Step Through Results \r\n" +
									                               "\r\n" +
									                               "Use the '4' and '6' keys, or the on-screen buttons on your touch-screen device, to step through the results Nova offers you.\r\n" +
									                               "\r\n" +
									                               "Query Cache \r\n" +
									                               "\r\n" +
									                               "Figuring that you might want to ask some questions over again, Nova keeps your latest queries in a handy memory cache. Typing in the first letter of query, throws up titles of relevant past queries. And then you just click, and save the keystrokes for other, more important things. \r\n" +
									                               "\r\n" +
									                               "Zoom \r\n" +
									                               "\r\n" +
									                               "You can get up close and personal with the map, using the 'Zoom In' and 'Zoom Out' functions on StreetSmart. In fact, you don't even have to wait for zoom levels to load. You can just click multiple times for greater/lesser detail.\r\n" +
									                               "On touch screen devices - Simply use the + (zoom-in) and ' (zoom out) functions. Tap and hold the map, to access the context menu. \r\n" +
									                               "On other handsets ' Simply use the 2 (zoom-in) and 8 (zoom out) keys. \r\n" +
									                               "\r\n" +
									                               "Pan \r\n" +
									                               "\r\n" +
									                               "Nova let's you 'Pan' or (surf) all across the map with no traffic jams. Just use the 5-way pad or the joystick, and surf your way around the landscape.\r\n" +
									                               "\r\n" +
									                               "Search Near Me \r\n" +
									                               "\r\n" +
									                               "Let's say you run a search, but Nova can't pinpoint your exact location ('Find Me' and 'GPS Me' aren't happening.) Relax. This is one smart lady. If you've selected the 'Search Near Me' option, Nova runs your search using the centre of the map, as your current search area. So just zoom in to the right bit of the map, and you'll get the info. you need. \r\n"

																		  ,"OK",null);
				// current points at the info form, so alerts raised while it shows return to it.
				this.current = inpForm;
				inpForm.showOver(midlet, this);
				break;
			case 1:
				 inpForm=InputForm.createInfoForm("StreetSmart","ZOOMING\r\n" +
				          "2 -- Zoom In.\r\n" +
				          "8 -- Zoom Out.\r\n" +
				          "\r\n" +
				          "PANNING\r\n" +
				          "Use the 5-way pad or joystick.\r\n" +
				          "Drag the map (on phones with touch screens).\r\n" +
				          "\r\n" +
				          "FOUND RESULTS\r\n" +
				          "4 -- Go to previous listing.\r\n" +
				          "6 -- Go to next listing.\r\n" +
				          "Select/Middle/Enter key -- Open the context menu.\r\n" +
				          "# -- Bring up the results list\r\n" +
				          "* -- Sets the selected listing in map's center.\r\n" +
				          "\r\n" +
				          "Find Me\r\n" +
				          "0 -- Go to my current location."

					       ,"OK",null);
				 this.current = inpForm;
				 inpForm.showOver(midlet, this);
				 break;
			case 2:
				 inpForm=InputForm.createInfoForm("StreetSmart",aboutTheApplicationText(),"OK",null);
				 this.current = inpForm;
				 inpForm.showOver(midlet, this);
				 break;
			case 3:
				inpForm=InputForm.createInfoForm("StreetSmart",termsOfUseText(),"OK",null );
				this.current = inpForm;
				inpForm.showOver(midlet, this);
				break;
			case 4:
				inpForm=InputForm.createInfoForm("StreetSmart",privacyPolicyText(),"OK",null );
				this.current = inpForm;
				inpForm.showOver(midlet, this);
				break;
			default:
				break;
			}
		}

		// Cases follow settingsItems: update check, find-me toggle, restore to defaults.
		if ((d.equals(settingsList)) && (c == List.SELECT_COMMAND))
		{
			int selectedIndex = ((List)d).getSelectedIndex();
			switch (selectedIndex){
			case 0:
				checkForUpdate();
				break;
			case 1:
				confirmFindMe(true);
				break;
			case 2:
				if (yesCommand == null)
					yesCommand = new Command("Yes", Command.OK, 2);

				if (noCommand == null)
					noCommand = new Command("No", Command.CANCEL, 1);

				menuCommands[0] = yesCommand;
				menuCommands[1] = noCommand;

				// onCommand acts on this alert by comparing this exact text, so the two
				// must stay identical.
				midlet.showAlert("StreetSmart", "Hey! Nova's about to wipe out your search history, map cache,user settings, and reset to defaults.\nYou sure about this?", this, AlertType.WARNING, menuCommands);
				break;
			default:
				break;
			}
		}

		// From here each command is compared by identity with the stored instance, so only the
		// exact Command objects this canvas added match.
		if (c == exitCommand)
		{
			midlet.shutdown();
		}
		else if (c == searchCommand)
		{
			// The search screen is created once, reused afterwards, and opened with an empty
			// query.
			if (searchPage == null)
				searchPage = new SearchScreen(midlet);

			if (searchPage != null)
				searchPage.showWithQuery("");
		}
		else if (c == findMeCommand)
		{
			clearMarkerSelection();
			checkFindMeEnabled();
		}
		else if (AppState.gpsSupported && gpsCommand!=null && c == gpsCommand)
		{
			// GPS can only be toggled while find-me is on; otherwise the user is told to start it
			// first. Turning GPS off saves the setting, rebuilds the menu so the label reads
			// Start, stops the tracking, refresh and upload threads and toggles find-me through
			// the state object.
			if (AppState.findMeActive)
			{
				if (AppState.gpsEnabled)
				{
					try
					{
						AppState.gpsEnabled = false;
						midlet.getController().saveConfig();
						removeMenuCommands(false);
						addMenuCommands(false);
						stopGpsTracking();
						stopGpsRefresh();
						stopGpsUploader();
						midlet.state.toggleFindMe();
						signalSemaphore(mapSemaphore);
					}
					catch (Exception ex){}
				}
				else
				{
					try
					{
						startGpsTracking();
					}
					catch (Exception ex){}
				}
			}
			else
			{
				// The alert returns to the map when another alert is showing, otherwise to the
				// screen that was showing.
				Command ok = new Command("Ok", Command.BACK, 1);
				Command[] commands = { ok };

				if (this.midlet.getDisplay().getCurrent() instanceof Alert)
				{
					this.current = this;
				}
				else
				{
					this.current = this.midlet.getDisplay().getCurrent();
				}
				this.midlet.showAlert("StreetSmart", "Please start Find Me and try again." , this, AlertType.INFO, commands);
			}
		}
		else if (c == clearResultsCommand)
		{
			Command yes = new Command("Yes", "Yes", Command.OK, 2);
			Command no = new Command("No", "No", Command.CANCEL, 1);

			// The yes command is handed to a DialogCommandListener; the answer itself is handled
			// in onCommand under this alert's text.
			new DialogCommandListener(this, yes);
			Command[] commands = { yes, no };

			this.midlet.showAlert("StreetSmart", "Sure you want to do this?", this, AlertType.CONFIRMATION, commands);
		}
		else if (c == refreshCommand)
		{
			resetMap();
		}
		else if (c == settingsCommand)
		{
			// The settings list is rebuilt each time and made current; its selections come back to
			// commandAction.
			buildSettingsList();

			this.current = settingsList;
			this.midlet.setScreen(settingsList);
			settingsList.setCommandListener(this);
		}
		else if (c == helpCommand)
		{
			if (helpList == null)
				helpList = new List("Help", List.IMPLICIT, helpItems, null);

			if (backCommand == null)
				backCommand = new Command("Back", Command.EXIT, 1);

			helpList.addCommand(backCommand);

			this.current = helpList;
			this.midlet.setScreen(helpList);
			helpList.setCommandListener(this);
		}
		else if (c == backCommand)
		{
			show();
		}
		else if (c == noCommand)
		{
			midlet.setScreen(this);
		}
	}

	/**
	 * When a download link is already known, the last server version is compared with the local
	 * one. Any difference, not only a higher number, counts as an update and leads to the install
	 * offer; equal versions give the nothing-new alert.
	 */
	private void checkForUpdate(){
		// Without a download link the server is asked for the current client version first
		boolean uriEmpty=true;
		if (AppState.appDownloadLink==null || AppState.appDownloadLink.length()<=0)
			uriEmpty=true;
		else
			uriEmpty=false;
		if (uriEmpty){
			http.checkClientVersion();
			show();
		}else{
			if(!AppState.version.equals(AppState.serverVersion))
			{
				promptUpdate(true,false,true);
			}
			else
			{
				promptUpdate(false,false,true);
			}
		}
	}
	/**
	 * Runs only when GPS is supported or available. Find-me is toggled and the redraw woken first.
	 * Then any old link is closed, a new connection state is made, and the previous setup screen
	 * is cleaned up before it is replaced.
	 */
	private void startGpsTracking()
	{
		if (unnamed.GpsConnection.isSupported() || unnamed.GpsConnection.isAvailable())
		{
			midlet.state.toggleFindMe();
			signalSemaphore(mapSemaphore);
			stopGpsTracking();
			connection = new unnamed.ConnectionState();
			if (setup != null)
				setup.cleanup();

			setup = new GpsSetupScreen(midlet, connection, AppState.gpsEnabled);
		}
	}

	/**
	 * A close that fails is retried once after 400 ms; connection is cleared whether or not either
	 * close worked.
	 */
	private void stopGpsTracking(){
		if (connection != null)
		{
			try
			{
				connection.getLink().close();
			}
			catch (Exception ex)
			{
				try
				{
					Thread.sleep(400L);
				}
				catch (Exception e) {}
				try
				{
					connection.getLink().close();
				}
				catch (Exception e) {}
			}
		}
		connection = null;
	}
	/**
	 * Network information is refreshed first so the cell fields are current. The retry count is
	 * capped for display: with maxNetworkRetries 3 and retryCount 5, the line reads 3/3.
	 */
	private String aboutTheApplicationText()  {
		MyLocationController.cache.collectNetworkInfo();
		String message=new StringBuffer()
		                         .append("\u00a9 2008 Novamaps Ltd").append("\nhttp://www.novamaps.example").toString();
		message=new StringBuffer()
		.append(message).append("\r\nDo not operate while driving.")
		.toString();
		message=new StringBuffer()
		.append(message).append("\r\nNetwork retries: ")
		.append( (AppState.retryCount > AppState.maxNetworkRetries ? AppState.maxNetworkRetries : AppState.retryCount) ).append("/").append(AppState.maxNetworkRetries)
		.toString();
		message=new StringBuffer()
		.append(message).append("\nVersion: ")
		.append(AppState.version)
		.toString();

		message=new StringBuffer()
		.append(message).append("\nDevice: [")
		.append(MyLocationController.cache.device.platform).append(" : ").append(MyLocationController.cache.device.model).append(" : ").append(MyLocationController.cache.device.deviceExtra).append("]")
		.toString();

		// checkReady decides whether find-me is listed as supported.
		String findmeStatus = (AppState.checkReady() ? "Supported" : "Unsupported");

		message=new StringBuffer()
		.append(message).append("\nFind Me: ")
		.append(findmeStatus)
		.toString();

		message=new StringBuffer()
		.append(message).append("\n[")
		.append( MyLocationController.cache.network.cellId).append(":").append( MyLocationController.cache.network.lac).append(":").append( MyLocationController.cache.network.networkCode).append(":").append( MyLocationController.cache.network.countryCode)
		.append("]")
		.toString();
		message= new StringBuffer()
		.append(message)
		.append("\r\nMap: [ \u00a9 2009 Microsoft Corporation  \u00a9 2009 NAVTEQ ]").toString();
		return message;

	}
	/**
	 * Fixed policy text, shown in an info form from the help list.
	 */
	private String privacyPolicyText()  {
	      String message= new StringBuffer()
				.append("PRIVACY POLICY\r\n")
				.append("\r\n")
				.append("www.novamaps.example\r\n")
				.append("\r\n")
				.append("We are committed in protecting and respecting the privacy of every person who avails of our mobile products and services (the \"Mobile Services\"). In the course of using or availing our Mobile Services, we may become privy to your personal information, including information that is of a confidential nature. Your privacy is important to us and we strive to take reasonable care and protection of the information we receive from you.\r\n")
				.append("\r\n")
				.append("The purpose of this Privacy Policy (the \"Policy\"), as amended from time to time, is to give you an understanding on how we intend to collect and use the information you provide to us. The Policy is subject to our changes. Upon updating the Policy, we will also revise the \"Updated\" date at the bottom of this Policy.\r\n")
				.append("\r\n")
				.append("By availing the Mobile Services and providing us such information, you hereby consent to the collection and use of such information for the purposes disclosed in this Policy.\r\n")
				.append("\r\n")
				.append("Personal Information\r\n")
				.append("\r\n")
				.append("As providers of Mobile Services to you, we may require information not limited to your age, gender, first and last name, birth date, title, zip code/pin code, occupation, industry, personal interests, company or any other physical address, contact number, email or other contact information and other relevant data as desired by us (\"Personal Information\"). We may collect and store your mobile number when you send it to us; ask us to remember it; or make a call or send a text message or SMS to our number (55555). This information could be requested either from you, or from your mobile service provider.\r\n")
				.append("\r\n")
				.append("If in the future, we have products and/or services with voice recognition capabilities, we would collect and store a copy of the voice commands you make to such product or service.\r\n")
				.append("\r\n")
				.append("Usage of Personal Information\r\n")
				.append("\r\n")
				.append("We use your Personal Information to distinguish you from other users, and ultimately, to personalize the services to you. We may use your Personal Information to:\r\n")
				.append("\r\n")
				.append("* send you, from time to time, updates or advertisements.\r\n")
				.append("\r\n")
				.append("* respond to subpoenas, court orders, or legal process, or to establish or exercise our legal rights or defend against legal claims.\r\n")
				.append("\r\n")
				.append("* to investigate, prevent, or take action regarding illegal activities, suspected fraud, situations involving potential threats to the physical safety of any person, violations of the website URL containing TnC or as otherwise required by law.\r\n")
				.append("\r\n")
				.append("* transfer information about you if we are acquired by or merged with another company. In this event, we may notify you before your information is transferred and becomes subject to a different privacy policy.\r\n")
				.append("\r\n")
				.append("* seek your feedback or to contact you in relation to those services offered to you.\r\n")
				.append("\r\n")
				.append("* administer or otherwise carry out our obligations in relation to any agreement you have with us.\r\n")
				.append("\r\n")
				.append("* anticipate and resolve problems related to our services.\r\n")
				.append("\r\n")
				.append("* allow you to enter promotions or sweepstakes.\r\n")
				.append("\r\n")
				.append("We may also remove all the personally identifiable information and use the rest for historical, statistical or scientific purposes.\r\n")
				.append("\r\n")
				.append("Non-Personal Information and its usage\r\n")
				.append("\r\n")
				.append("We may also record and store the details, time and duration of your text message or SMS requests and visits including the domain name and the name of the web page from which you entered this page, operating system and platform of your mobile device, pages viewed, information searched for or requested for and other relevant statistics and the options you select, each time you use the Mobile Services.\r\n")
				.append("\r\n")
				.append("We may generate an account ID for you based on their device and hardware IDs, so if you change your device or hardware, you will have to re-associate this new device or hardware with your account before we can authenticate you.\r\n")
				.append("\r\n")
				.append("Authorization\r\n")
				.append("\r\n")
				.append("You authorize us to exchange, share, part with all information (personal and non-personal), across borders and from your country and jurisdiction to any other countries and jurisdictions across the world, with any agent/third party service provider/banks/financial institutions/credit bureaus/agencies/participation in any telecommunication or electronic clearing network as may be required by law, customary practice, credit reporting, statistical analysis and credit scoring, verification or risk management and shall not hold us liable for use, storage or disclosure of this information.\r\n")
				.append("\r\n")
				.append("Children's Privacy\r\n")
				.append("\r\n")
				.append("Protecting the privacy of every minor is especially important to us. The Mobile Services is not structured to attract minor children under eighteen (18) years. Accordingly, we do not intend to collect Personal Information from anyone we know to be under 18 years.\r\n")
				.append("\r\n")
				.append("Third Party Links\r\n")
				.append("\r\n")
				.append("To provide Mobile Services efficiently, we may share your information with certain third parties. These third parties will be contractually bound to protect your information in accordance with our applicable privacy policies.\r\n")
				.append("\r\n")
				.append("Access/Accuracy\r\n")
				.append("\r\n")
				.append("To the extent that you provide us with your Personal Information, we wish to maintain your Personal Information accurate at all times. If you need to update or correct your Personal Information for any reason, you may send updates and corrections to us at privacy@novamaps.example and we may take all reasonable efforts to incorporate the changes in your Personal Information within a reasonable period of time.\r\n")
				.append("\r\n")
				.append("Contact\r\n")
				.append("\r\n")
				.append("We will address any questions, comments and concerns about our online privacy practice and policy. Please write to us at privacy@novamaps.example\r\n")
				.append("\r\n")
				.append("Updated on Oct 14th 2008").toString();
	      return message;
	}

	/**
	 * Fixed terms text, shown in an info form from the help list.
	 */
	private String termsOfUseText()  {
		String terms = new StringBuffer()
		                           .append("TERMS & CONDITIONS\r\n")
		                           .append("\r\n")
		                           .append("Novamaps StreetSmart\r\n")
		                           .append("www.novamaps.example\r\n")
		                           .append("\r\n")
		                           .append("We thank you for trying our mobile client, the mobile software application (\"Novamaps StreetSmart\"). This page contains the terms and conditions (the \"T&C\") for Novamaps StreetSmart. In order to use Novamaps StreetSmart, including any third party software that may be made available to you in conjunction with the Novamaps StreetSmart and/or the related service, (collectively referred to below as \"Novamaps Software Services\") you agree to be bound by these T&C, either on behalf of yourself or on behalf of your employer or other entity. If you are agreeing to be bound by these T&C on behalf of your employer or other entity, you represent and warrant that you have full legal authority to bind your employer or such entity to these T&C. If you don't have the legal authority to bind, please select 'I DISAGREE' when asked whether you agree to these T&C, and do not proceed with use of the Novamaps StreetSmart and Novamaps Software Services.\r\n")
		                           .append("\r\n")
		                           .append("ADDITIONAL TERMS\r\n")
		                           .append("\r\n")
		                           .append("Novamaps StreetSmart is designed to be used in conjunction with Novamaps Software Services. Accordingly, you agree and acknowledge that your use of Novamaps StreetSmart is also subject to the general Novamaps terms of service (which can be viewed at http://www.novamaps.example/termsofuse) and Novamaps's overall privacy policy (http://www.novamaps.example/privacy), as well as specific privacy policies that may be applicable from tie to time. To the extent that there is any inconsistency or conflict between such additional terms and these T&C, the provisions of these T&C take precedence.\r\n")
		                           .append("\r\n")
		                           .append("NETWORK CHARGES\r\n")
		                           .append("\r\n")
		                           .append("Novamaps does not charge anything for downloading or using the Novamaps StreetSmart, but depending on your plan and your carrier, operator or provider, your carrier, operator or other provider may charge you for downloading and using Novamaps StreetSmart and Novamaps Software Services or for use of your mobile phone when you access information or other services through Novamaps StreetSmart.\r\n")
		                           .append("\r\n")
		                           .append("NON-COMMERCIAL USE ONLY\r\n")
		                           .append("\r\n")
		                           .append("Novamaps StreetSmart is made available to you for your non-commercial use only. This means that you may use it for your personal use only: you may use it at work or at home or at any other place, to search for anything you want, subject to the terms set out in these T&C. You need to obtain Novamaps's prior permission, which you can do by contacting StreetSmart@novamaps.example, if you want to sell Novamaps StreetSmart or any information, services, or software associated with or derived from it, or if you want to modify, copy, license, or create derivative works from Novamaps StreetSmart.\r\n")
		                           .append("\r\n")
		                           .append("Unless you have our prior written consent, you agree not to modify, adapt, translate, prepare derivative works from, decompile, reverse engineer, disassemble or otherwise attempt to derive source code from Novamaps StreetSmart.\r\n")
		                           .append("\r\n")
		                           .append("Furthermore, you may not use Novamaps StreetSmart in any manner that could damage, disable, overburden, or impair Novamaps's services, nor may you use Novamaps StreetSmart in any manner that could interfere with any other party's use and enjoyment of Novamaps's services.\r\n")
		                           .append("\r\n")
		                           .append("INTELLECTUAL PROPERTY\r\n")
		                           .append("\r\n")
		                           .append("As between you and Novamaps, you agree and acknowledge that Novamaps owns all rights, title and interest in and to Novamaps StreetSmart, including without limitation all associated Intellectual Property Rights. \"Intellectual Property Rights\" means any and all rights existing from time to time under patent law, copyright law, trade secret law, trademark law, unfair competition law, and any and all other proprietary rights, and any and all applications, renewals, extensions and restorations thereof, now or hereafter in force and effect worldwide. You agree to not remove, obscure, or alter Novamaps's or any third party's copyright notice, trademarks, or other proprietary rights notices affixed to or contained within or accessed in conjunction with or through the Novamaps StreetSmart.\r\n")
		                           .append("\r\n")
		                           .append("WARRANTY DISCLAIMER\r\n")
		                           .append("\r\n")
		                           .append("Any use of the Novamaps StreetSmart and any use of the content or information accessed or available from the Novamaps StreetSmart shall be at your sole risk. Novamaps and any third party who makes its software available in conjunction with or through Novamaps StreetSmart disclaim any responsibility for any harm resulting from your use of Novamaps StreetSmart and/or any third party software accessed in conjunction with or through Novamaps StreetSmart.\r\n")
		                           .append("\r\n")
		                           .append("Novamaps StreetSmart is provided \"AS IS\", with no warranties whatsoever. Novamaps and such third parties expressly disclaim to the fullest extent permitted by law all express, implied, and statutory warranties, including, without limitation, the warranties of merchantability, fitness for a particular purpose, and non-infringement of proprietary rights. Novamaps and any such third parties disclaim any warranties regarding the security, reliability, timeliness, completeness, legality, legitimacy, validity, operability and performance of Novamaps StreetSmart and Novamaps Software Services and such third party software.\r\n")
		                           .append("\r\n")
		                           .append("Novamaps and such third parties do not warrant that any defects or errors will be corrected; or that the content or information available from use of the Novamaps StreetSmart or Novamaps Software Services is error-free, free of viruses or other harmful components. Novamaps disclaims any and all warranties to the fullest extent permissible by law, including any warranties for any content, information, goods or services obtained through, advertised or received through any links or messages provided by or through the Novamaps StreetSmart and Novamaps Software Services. You understand and agree that your download and/or use of the Novamaps StreetSmart and Novamaps Software Services is solely at your own risk and discretion and that you will be solely responsible for any damages to your computer or mobile device system or loss of data that results from the download or use of the Novamaps StreetSmart and Novamaps Software Services. Some states or other jurisdictions do not allow the exclusion of implied warranties, so the above exclusions may not apply to you. You may also have other rights that vary from state to state and jurisdiction to jurisdiction.\r\n")
		                           .append("\r\n")
		                           .append("LIMITATION OF LIABILITY\r\n")
		                           .append("\r\n")
		                           .append("Under no circumstances shall Novamaps or any third party who make their software available in conjunction with or through the Novamaps StreetSmart be liable to any user on account of that user's use or misuse of Novamaps StreetSmart. Such limitation of liability shall apply to prevent recovery of direct, indirect, incidental, consequential, special, exemplary, and punitive damages whether such claim is based on warranty, contract, tort (including negligence), or otherwise, (even if Novamaps and/or a third party software provider have been advised of the possibility of such damages). Such limitation of liability shall apply whether the damages arise from use or misuse of and reliance on Novamaps StreetSmart or on products or services made available in conjunction with or through Novamaps StreetSmart from inability to use Novamaps StreetSmart or products or services made available in conjunction with or through the Novamaps StreetSmart, or from the interruption, suspension, or termination of Novamaps StreetSmart or products or services made available in conjunction with or through Novamaps StreetSmart (including such damages incurred by third parties). Such limitation shall apply notwithstanding a failure of essential purpose of any limited remedy and to the fullest extent permitted by law.\r\n")
		                           .append("\r\n")
		                           .append("Some states or other jurisdictions do not allow the exclusion or limitation of liability for incidental or consequential damages, so the above limitations and exclusions may not apply to you.\r\n")
		                           .append("\r\n")
		                           .append("INDEMNITY\r\n")
		                           .append("\r\n")
		                           .append("You shall indemnify, defend and hold us harmless, and all our officers, directors, owners, agents, employees, content providers, partners, suppliers, affiliates, licensors and licensees (collectively, the \"Indemnified Parties\") from and against any and all losses, damages, liabilities, and claims and all fees, costs, expenses, of any kind related thereto (including, without limitation, reasonable attorneys' fees) incurred by the Indemnified Parties in connection with any claim arising out of, based upon or resulting from your use of the Novamaps StreetSmart and the Novamaps Software Services. We reserve the right, at our own expense, to assume the exclusive defense and control of any matter otherwise subject to indemnification by you and you shall not in any event settle any matter without our prior written consent.\r\n")
		                           .append("\r\n")
		                           .append("GOVERNING LAW AND JURISDICTION\r\n")
		                           .append("\r\n")
		                           .append("The T&C and any action related hereto shall be governed by the laws of India without reference to the conflict of laws provisions thereof. We and you hereby agree on behalf of yourselves and any person claiming by or through you that the sole and exclusive jurisdiction and venue for any dispute arising from or relating to the T&C or the subject matter hereof shall be adjudicated at an appropriate court located in Bangalore in the State of Karnataka, India.\r\n")
		                           .append("\r\n")
		                           .append("MISCELLANEOUS PROVISIONS\r\n")
		                           .append("\r\n")
		                           .append("If one or more of the provisions contained under the T&C is held invalid, illegal or unenforceable in any respect by any court of competent jurisdiction, such holding will not impair the validity, legality, or enforceability of the remaining provisions under the T&C.\r\n")
		                           .append("\r\n")
		                           .append("These T&C constitute the entire agreement between you and Novamaps with respect to the subject matter hereof and supersedes and replaces all prior or contemporaneous understandings or agreements, written or oral, regarding such subject matter. Any waiver of any provision of these T&C will be effective only if in writing and signed by Novamaps.\r\n")
		                           .append("\r\n")
		                           .append("PRIVACY POLICY\r\n")
		                           .append("\r\n")
		                           .append("Your use of the Novamaps StreetSmart and Novamaps Software Services is subject to our Privacy Policy located at http://www.novamaps.example/privacy\r\n")
		                           .append("\r\n")
		                           .append("SUGGESTIONS / COMMENTS / CUSTOMER SERVICE\r\n")
		                           .append("\r\n")
		                           .append("If you have questions or comments regarding the T&C or any suggestions or comments on Novamaps StreetSmart or ideas on how to improve it, please email StreetSmart@novamaps.example. Please note that by doing so, you also grant Novamaps and third parties permission to use and incorporate your ideas or comments into Novamaps StreetSmart (or third party software) without further notice or compensation.\r\n")
		                           .append("\r\n")
		                           .append("Date : 14th Oct 2008").toString();
	      return terms;
	}
	/**
	 * Expects a Response root element. Each child's text is read with nextText, which also moves
	 * past the child's end tag, so the loop steps sibling by sibling until the root's end tag. Any
	 * parse error drops the reply without a prompt.
	 */
	private void parseVersionResponse(byte[] data)
	{
		try
		{
			org.kxml2.io.KXmlParser results = new org.kxml2.io.KXmlParser();

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			results.setInput(new InputStreamReader(bais));

			results.next();
			String tagName = null;

			if ((tagName = results.getName()).equals("Response"))
			{
				// 3 marks the closing tag of the response element
				while (3 != results.next())
				{
					tagName = results.getName();

					if (tagName.equals("AppVersion"))
					{
						AppState.serverVersion = results.nextText();
					}
					else if (tagName.equals("AppDownloadLink"))
					{
						AppState.appDownloadLink = results.nextText();
					}
					else if (tagName.equals("MapDownloadLink"))
					{
						AppState.mapDownloadLink = results.nextText();
						// The map link is saved at once, before the rest of the reply is read.
						midlet.getController().saveConfig();
					}
					else
					{
						// Unknown elements are consumed the same way, so the loop stays on sibling
						// boundaries.
						results.nextText();
					}
				}
			}

			// Any version difference shows the install offer; equal versions show the no-update
			// alert.
			if (!AppState.version.equals(AppState.serverVersion))
			{
				promptUpdate(true, false, true);
			}
			else
			{
				promptUpdate(false, false, true);
			}
		}
		catch (Exception localException)
		{
		}
	}
	/**
	 * With find-me on, the request goes to midlet.state.toggleFindMe. Otherwise an alert asks the
	 * user to start find-me, returning to the map when another alert is already up.
	 */
	private void checkFindMeEnabled(){
		if (AppState.findMeActive)
		{
			midlet.state.toggleFindMe();
		}
		else
		{
			Command ok = new Command("Ok", Command.BACK, 1);
			Command[] commands = { ok };

			if (this.midlet.getDisplay().getCurrent() instanceof Alert)
			{
				this.current = this;
			}
			else
			{
				this.current = this.midlet.getDisplay().getCurrent();
			}
			this.midlet.showAlert("StreetSmart", "Please start Find Me and try again.", this, AlertType.INFO, commands);
		}
	}

	/**
	 * Always returns -401; the only other effect is refreshing the cached network information.
	 */
	public final int getErrorCode()
	{
		int errorCode = -401;
		MyLocationController.cache.collectNetworkInfo();
		return errorCode;
	}



	/**
	 * The screen centre is converted to a map coordinate and stored as AppState.lastLocation
	 * before the search runs. Empty text records no history and runs no search. searching brackets
	 * the call and is reset even when the search throws, since the inner catch swallows the error.
	 */
	public final void searchAddress(String text){
		try
		{
			try
			{
				// screenToMap adds the map offsets to the point it is given, so a fresh point is
				// passed here.
				AppState.lastLocation = this.screenToMap(new IntPoint(this.getWidth() / 2, this.getHeight() / 2));
			}
			catch (Exception ex) {}
			AppState.searching = true;
			try{
				if (text.length()>0){
					SearchController.addHistory(text, "SearchH");
					search.search(text);
				}
			}catch (Exception ex){}
			AppState.searching = false;
		}
		catch (Exception ex){}
	}
	/**
	 * Opens a new search screen filled with the earlier query.
	 */
	public final void startSearch(String oldQuery){
		if (midlet != null)
		{
			SearchScreen screen = new SearchScreen(midlet);
			screen.show();
			screen.showWithQuery(oldQuery);
		}
	}
	/**
	 * Reads a Response whose CellLocationInfo child holds "lat,lon" and whose CellLocationAccuracy
	 * child holds the radius. For "12.5, 77.5" the two comma-separated pieces are trimmed, so
	 * cellLat and cellLatText become "12.5". An empty accuracy sets the radius to 500, while one
	 * that does not parse leaves it unchanged. Null data is only logged; the parser then fails and
	 * the exception is logged.
	 */
	private void parseLocationResponse(byte[] buffer)
	{
		if (buffer == null)
		{
			System.out.println("Server : NULL DATA");
		}
		try
		{
			byte[] data = buffer;
			org.kxml2.io.KXmlParser results = new org.kxml2.io.KXmlParser();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			results.setInput(new InputStreamReader(bais));
			results.next();
			String tagName = null;
			if ((tagName = results.getName()).equals("Response"))
			{
				while (3 != results.next())
				{
					tagName = results.getName();
					if (tagName.equals("CellLocationInfo"))
					{
						String tagValue = results.nextText();
						String loc = tagValue;
						if ((loc != null) && (loc.trim().length() > 0))
						{
							String[] latlon = null;
							try
							{
								System.out.println("HandleLocationResponseEx: " + loc.trim());
								latlon = ConfigStore.split(loc.trim(), ",");
								AppState.cellLat = latlon[0].trim();
								AppState.cellLon = latlon[1].trim();
								AppState.cellLatText = latlon[0].trim();
								AppState.cellLonText = latlon[1].trim();
							}
							catch (Exception ex){}
						}
						// The element's text is already consumed, so the loop moves on to the next
						// sibling.
						continue;
					}
					if (tagName.equals("CellLocationAccuracy"))
					{
						try
						{
							String tagValue = results.nextText();
							String acc = tagValue;
							if ((acc != null) && (acc.trim().length() > 0))
							{
								System.out.println("HandleLocationResponseEx: " + acc.trim());
								try
								{
									AppState.searchRadius = Float.parseFloat(acc.trim());
								}
								catch (Exception ex)
								{
								}
							}
							else
							{
								AppState.searchRadius = 500.0F;
							}
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			// The map moves to the cell position only when find-me is on, both coordinates are
			// known, checkReady passes and GPS is off; TRUE is pushed onto navStack just before.
			if ((!AppState.findMeActive) || (AppState.cellLat.equals("")) || (AppState.cellLon.equals("")) || (!AppState.checkReady()) || AppState.gpsEnabled)
			{
				return;
			}
			AppState.navStack.push(Boolean.TRUE);
			midlet.state.showLocation(true, AppState.cellLat, AppState.cellLon, false);
		}
		catch (Exception ex)
		{
			System.out.println("HandleLocationResponseEx: " + ex.toString());
		}
	}
	/**
	 * Dispatches server replies by message id: 1 is a combined reply with cell location, version
	 * and download links, 2 a location reply and 3 a version reply. 7 and 8 are SMS-share replies,
	 * handled only while the results form is open. Other ids are ignored.
	 */
	public final void onReply(byte[] buffer,byte msgid) {
		switch(msgid)
		{
		case 1:
			byte[] msg = buffer;
			if (msg == null)
			{
				System.out.println("Server : NULL DATA");
			}
			try
			{
				byte[] data = msg;
				org.kxml2.io.KXmlParser results = new org.kxml2.io.KXmlParser();
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				results.setInput(new InputStreamReader(bais));
				results.next();
				String tagName = null;
				if ((tagName = results.getName()).equals("Response"))
				{
					while (3 != results.next())
					{
						tagName = results.getName();
						if (tagName.equals("CellLocationInfo"))
						{
							String tagValue = results.nextText();
							String loc = tagValue;
							if ((loc != null) && (loc.trim().length() > 0))
							{
								try
								{
									System.out.println("HandleGetSettingsEx: " + loc.trim());
									String[] latlon = ConfigStore.split(loc.trim(), ",");
									AppState.cellLat = latlon[0].trim();
									AppState.cellLon = latlon[1].trim();
									AppState.cellLatText = latlon[0].trim();
									AppState.cellLonText = latlon[1].trim();
									// Unlike parseLocationResponse, this pushes onto navStack as
									// soon as the coordinates parse, without the find-me checks.
									AppState.navStack.push(Boolean.TRUE);
								}
								catch (Exception ex)
								{
								}
							}
						}
						else if (tagName.equals("CellLocationAccuracy"))
						{
							try
							{
								String tagValue = results.nextText();
								String acc = tagValue;
								if ((acc != null) && (acc.trim().length() > 0))
								{
									try
									{
										System.out.println("HandleGetSettingsEx: " + acc.trim());
										AppState.searchRadius = Float.parseFloat(acc.trim());
									}
									catch (Exception ex)
									{
									}
								}
								else
								{
									AppState.searchRadius = 500.0F;
								}
							}
							catch (Exception ex)
							{
							}
						}
						else if (tagName.equals("AppVersion"))
						{
							AppState.serverVersion = results.nextText();
						}
						else if (tagName.equals("AppDownloadLink"))
						{
							AppState.appDownloadLink = results.nextText();
						}
						else if (tagName.equals("MapDownloadLink"))
						{
							AppState.mapDownloadLink = results.nextText();
							midlet.getController().saveConfig();
						}
					}
				}
				// With a usable cell position, find-me on and GPS off, the location lookup runs
				// through toggleFindMe.
				if ((AppState.findMeActive) && (!AppState.cellLat.equals("")) && (!AppState.cellLon.equals("")) && (AppState.checkReady()) && (!AppState.gpsEnabled))
				{
					midlet.state.toggleFindMe();
				}
				// When server and local versions differ, clientVersion is set to the local version
				// and the install offer is shown once, guarded by installPromptShown. promptUpdate
				// waits five seconds first because checkRemoteVersion is true.
				if ((AppState.clientVersion.length() >= 0) && (!AppState.serverVersion.equals(AppState.version)))
				{
					AppState.clientVersion = AppState.version;
					if (!AppState.installPromptShown)
					{
						midlet.setScreen(current);
						promptUpdate(true, true, false);
						AppState.installPromptShown = true;
					}
				}
			}
			catch (Exception ex)
			{
				System.out.println("HandleGetSettingsEx: " + ex.toString());
				ex.printStackTrace();
			}
			break;
		case 2:
			parseLocationResponse(buffer);
			break;
		case 3:
			parseVersionResponse(buffer);
			break;
		case 7:
			if ((search != null)
					&& (search.resultsView != null)
					&& (search.resultsView.form != null))
			{
				handleSmsResponse(buffer);
			}
			break;
		case 8:
			if ((search != null)
					&& (search.resultsView != null)
					&& (search.resultsView.form != null))
			{
				handleSmsResponse(buffer);
			}
			break;
		}
	}
	/**
	 * Only success is handled here. parseSmsStatus shows its own alert for each failure, and an
	 * exception leads to the generic retry alert. On success the alert returns to the results
	 * form.
	 */
	private void handleSmsResponse(byte[] aBuffer){
		String smsResp=new String(aBuffer);
		boolean isSmsSuccess=false;
		try
		{
			isSmsSuccess = parseSmsStatus(smsResp.getBytes());
			if (isSmsSuccess == true)
			{
				Command ok = new Command("Ok", Command.BACK, 1);
				Command[] commands = { ok };

				if (((this.midlet.getDisplay().getCurrent() instanceof Alert)) && (this.search.resultsView.form == null))
				{
					this.current = this;
				}
				else
				{
					this.current = this.search.resultsView.form;
				}
				this.midlet.showAlert("StreetSmart", "Cool. You did it.", this, AlertType.INFO, commands);
			}
		}
		catch (Exception ex)
		{
			Command ok = new Command("Ok", Command.BACK, 1);
			Command[] commands = { ok };

			if (((this.midlet.getDisplay().getCurrent() instanceof Alert)))
			{
				this.current = this;
			}
			else
			{
				this.current=this.midlet.getDisplay().getCurrent();
			}
			this.midlet.showAlert("StreetSmart", "Hmm. Something's fishy. Wait a sec, and try again.", this, AlertType.INFO, commands);
		}
	}
	/**
	 * Accepts three reply shapes. A root Error fails. A root Status succeeds when its text is
	 * Success, and the phone-history and DNCR names get their own messages. A root Response
	 * succeeds when its first child is Message with text Success. Any other root fails with the
	 * generic message. Failure alerts return to the share screen unless another alert is showing.
	 */
	private boolean parseSmsStatus(byte[] data){
		org.kxml2.io.KXmlParser results = new org.kxml2.io.KXmlParser();
		boolean isSmsSuccess = false;

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try
		{
			results.setInput(new InputStreamReader(bais));

			results.next();
			String tagName = null;

			String rootEleName = results.getName();

			if (rootEleName.equals("Error"))
			{
				isSmsSuccess = false;
				Command ok = new Command("Ok", Command.BACK, 1);
				Command[] commands = { ok };

				if (((this.midlet.getDisplay().getCurrent() instanceof Alert)))
				{
					this.current = this;
				}
				else
				{
					this.current=this.search.resultsView.shareHelper.screen;
				}
				this.midlet.showAlert("StreetSmart", "Hmm. Something's fishy. Wait a sec, and try again.", this, AlertType.INFO, commands);
			}
			else if (rootEleName.equals("Status"))
			{
				tagName = results.nextText();
				if (tagName.equals("Success"))
				{
					isSmsSuccess = true;
					System.out.println("\nSendSms success\n");
				}
				else if (tagName.equals("PhoneHistoryCheckException"))
				{
					isSmsSuccess = false;
					Command ok = new Command("Ok", Command.BACK, 1);
					Command[] commands = { ok };
					if (((this.midlet.getDisplay().getCurrent() instanceof Alert)))
					{
						this.current = this;
					}
					else
					{
						this.current=this.search.resultsView.shareHelper.screen;
					}
					this.midlet.showAlert("StreetSmart", "Too many messages have been sent to this number recently. Please try again later!", this, AlertType.INFO, commands);
				}
				else if (tagName.equals("DNCRCheckFailedException"))
				{
					isSmsSuccess = false;
					Command ok = new Command("Ok", Command.BACK, 1);
					Command[] commands = { ok };

					if (((this.midlet.getDisplay().getCurrent() instanceof Alert)))
					{
						this.current = this;
					}
					else
					{
						this.current=this.search.resultsView.shareHelper.screen;
					}
					this.midlet.showAlert("StreetSmart", "Message can't be sent to this number!", this, AlertType.INFO, commands);
				}
				else
				{
					isSmsSuccess = false;
					Command ok = new Command("Ok", Command.BACK, 1);
					Command[] commands = { ok };

					if (((this.midlet.getDisplay().getCurrent() instanceof Alert)))
					{
						this.current = this;
					}
					else
					{
						this.current=this.search.resultsView.shareHelper.screen;
					}
					this.midlet.showAlert("StreetSmart", "Hmm. Something's fishy. Wait a sec, and try again.", this, AlertType.INFO, commands);
				}
			}
			else if (rootEleName.equals("Response"))
			{
				// If the first event after the root start is its end tag, rootEleName stays
				// Response and the Message test below fails.
				if (3 != results.next())
				{
					rootEleName = results.getName();
				}

				if (rootEleName.equalsIgnoreCase("Message"))
				{
					String message = results.nextText();

					if (message.equalsIgnoreCase("Success"))
					{
						isSmsSuccess = true;
					}
					else
					{
						Command ok = new Command("Ok", Command.BACK, 1);
						Command[] commands = { ok };

						if (((this.midlet.getDisplay().getCurrent() instanceof Alert)))
						{
							this.current = this;
						}
						else
						{
							this.current=this.search.resultsView.shareHelper.screen;
						}
						this.midlet.showAlert("StreetSmart", "Hmm. Something's fishy. Wait a sec, and try again.", this, AlertType.INFO, commands);
						isSmsSuccess = false;
					}
				}
				else
				{
					isSmsSuccess = false;
				}
			}
			else
			{
				Command ok = new Command("Ok", Command.BACK, 1);
				Command[] commands = { ok };

				if (((this.midlet.getDisplay().getCurrent() instanceof Alert)))
				{
					this.current = this;
				}
				else
				{
					this.current = this.search.resultsView.shareHelper.screen;
				}
				this.midlet.showAlert("StreetSmart", "Hmm. Something's fishy. Wait a sec, and try again.", this, AlertType.INFO, commands);
				isSmsSuccess = false;
			}
		}
		catch (Exception ex)
		{
			Command ok = new Command("Ok", Command.BACK, 1);
			Command[] commands = { ok };

			if (((this.midlet.getDisplay().getCurrent() instanceof Alert)))
			{
				this.current = this;
			}
			else
			{
				this.current= this.search.resultsView.shareHelper.screen;
			}
			this.midlet.showAlert("StreetSmart", "Hmm. Something's fishy. Wait a sec, and try again.", this, AlertType.INFO, commands);
			isSmsSuccess = false;
		}
		return isSmsSuccess;
	}
	/**
	 * Generic network alert; it returns to the map when another alert is showing, otherwise to the
	 * current screen.
	 */
	private void showNetworkError()
	{
		Command[] commands = { new Command("Ok", Command.BACK, 1) };
		if (midlet.getDisplay().getCurrent() instanceof Alert)
		{
			current = this;
		}
		else
		{
			current = midlet.getDisplay().getCurrent();
		}
		midlet.showAlert("StreetSmart","Oops! Unable to establish network connection.\nPlease check your network settings.", this, AlertType.ALARM, commands);
	}
	/**
	 * Id 4 gets the network alert with a CommandHandler on its OK command. Outside another alert,
	 * the current screen is stored as the map's return target.
	 */
	public final void onFailure(byte msgId)
	{
		if (msgId == 4)
		{
			Command[] commands = new Command[1];
			Command ok = new Command("Ok", Command.BACK, 1);
			commands[0] = ok;
			new CommandHandler(this, ok);
			if (midlet.getDisplay().getCurrent() instanceof Alert)
			{
				current = this;
			}
			else
			{
				midlet.state.map.current = midlet.getDisplay().getCurrent();
			}
			midlet.showAlert("StreetSmart","Oops! Unable to establish network connection.\nPlease check your network settings.",this, AlertType.ALARM, commands);
			return;
		}
		// SMS failures are reported only while the share form is still open
		if (((msgId != 7) && (msgId != 8)) || ((search != null) && (search.resultsView != null) && (search.resultsView.form != null)))
		{
			showNetworkError();
		}
	}
	/**
	 * The callbacks that carry an extra object take no action here.
	 */
	public final void onReplyWith(byte[] buffer, Object extra)
	{
	}
	public final void onFailureWith(byte msgId, Object extra)
	{
	}
	/**
	 * Sets installPending first, which blocks the '#' key until the install alert is answered. The
	 * install offer needs update and a non-empty clientVersion; it returns to the map, and with
	 * checkRemoteVersion it first sleeps five seconds on the calling thread. Otherwise
	 * alertOnNoUpdate shows the nothing-new alert. In every case installPromptShown is set and the
	 * menu is rebuilt.
	 */
	private void promptUpdate(boolean update,boolean checkRemoteVersion, boolean alertOnNoUpdate)
	{
		installPending = true;
		if ((update) && (AppState.clientVersion.length() > 0))
		{
			// When an alert or list is showing, the map becomes the return target; any other
			// screen is shown again and kept.
			if ((midlet.getDisplay().getCurrent() instanceof Alert) || (midlet.getDisplay().getCurrent() instanceof List))
			{
				current = this;
			}
			else
			{
				current = midlet.getDisplay().getCurrent();
			}
			if (current != null)
			{
				midlet.getDisplay().setCurrent(current);
			}
			else
			{
				show();
			}
			Command[] commands = new Command[2];

			if (installYesCommand == null)
				installYesCommand = new Command("Yes", Command.ITEM, 2);

			if (installNoCommand == null)
				installNoCommand = new Command("No", Command.CANCEL, 1);

			commands[0] = installYesCommand;
			commands[1] = installNoCommand;
			if (checkRemoteVersion)
			{
				try
				{
					Thread.sleep(5000L);
				}
				catch (Exception localException1) {}
			}

			Displayable d = midlet.getDisplay().getCurrent();
			if (((d instanceof MapCanvas)) && (!(d instanceof Alert)))
			{
				midlet.getDisplay().setCurrent(d);
			}
			midlet.showAlert("StreetSmart", "Nova has new goodies for you.\nInstall?", midlet.state.map, AlertType.INFO, commands);
		}
		else if (alertOnNoUpdate)
		{
			if (current != null)
			{
				midlet.setScreen(current);
			}
			else
			{
				show();
			}
			Command ok = new Command("Ok", Command.BACK, 1);
			Command[] commands = { ok };

			if ((this.midlet.getDisplay().getCurrent() instanceof Alert))
			{
				this.current = this;
			}
			else
			{
				this.current=this.midlet.getDisplay().getCurrent();
			}
			this.midlet.showAlert("StreetSmart", "No new goodies at this time, but check back real soon.", this, AlertType.INFO, commands);
		}
		AppState.installPromptShown = true;

		addMenuCommands(false);
	}


	/**
	 * Marks tracking started and the map ready, so canDraw can pass from now on. It then
	 * re-centres when drawing is possible and wakes the redraw.
	 */
	public final void trackingStart()
	{
		AppState.trackingStarted = true;

		ready=true;
		if (canDraw())
		{
			setCenterPoint(centerPoint);
		}
		signalSemaphore(mapSemaphore);
	}

	/**
	 * Only a call that finds refreshPending false scans the grid: failed (3) and unavailable (4)
	 * tiles go back to needing loading (6), and the redraw is woken if any changed. refreshPending
	 * stays set afterwards, which also lets runTileLoader start queueing downloads.
	 */
	public final void resetTileDownloads( boolean force)
	{
		if(!refreshPending){
			refreshPending=true;
			boolean reset=false;
			synchronized (gridLock)
			{
				for (int i = 0; i < tileGrid.length; i++)
				{
					for (int j = 0; j < tileGrid[i].length; j++)
					{
						MapTile tile = tileGrid[i][j];
						if ((tile != null) && (!tile.disposed) && ((tile.state == 4) || (tile.state == 3)))
						{
							tile.state = 6;
							reset=true;
						}
					}
				}
			}
			if(reset)
			{
				signalSemaphore(mapSemaphore);
			}
		}else{
			refreshPending=true;
		}
	}

	final void setUpdatePending(boolean pending){
		installPending = pending;
	}

	/**
	 * Appends any BaseCanvas overlay; paintTiles draws it on the next redraw.
	 */
	public final void setListener(BaseCanvas tag){
		popups.addElement(tag);
	}

	/**
	 * After each removal the index jumps back to the last element, and the outer loop repeats
	 * until a whole pass removes nothing, so no ListingMarker is left at the end.
	 */
	public final void removeMarkers()
	{
		boolean needToRemove = true;
		while (needToRemove)
		{
			needToRemove = false;
			for (int i = popups.size() - 1; i >= 0; i--)
			{
				if ((popups.elementAt(i) instanceof ListingMarker))
				{
					needToRemove = true;
					popups.removeElementAt(i);
					i = popups.size() - 1;
				}
			}
		}
		repaint();
	}

	/**
	 * Selects the marker whose index matches, deselects every other ListingMarker, then wakes the
	 * redraw.
	 */
	public final void setMarkerSelected(int index)
	{
		for (int i = popups.size() - 1; i >= 0; i--)
		{
			if ((popups.elementAt(i) instanceof ListingMarker))
			{
				if (((ListingMarker)popups.elementAt(i)).getIndex() == index)
				{
					((ListingMarker)popups.elementAt(i)).setSelected(true);
				}
				else
				{
					((ListingMarker)popups.elementAt(i)).setSelected(false);
				}
			}
		}
		signalSemaphore(mapSemaphore);
	}

	/**
	 * With recenter false, only the buffer is redrawn from the current grid. With recenter true,
	 * the grid is rebuilt around centerPoint: recentering tells runTileLoader to drop its scan,
	 * each cell gets the tile under its own centre, cached tiles replace new ones, and the offsets
	 * are set so centerPoint lands mid-screen.
	 */
	private void refreshTiles(boolean recenter)
	{
		if (!recenter)
		{
			paintTiles();
			repaint();
		}
		else
		{
			recentering = true;
			synchronized (gridLock)
			{
				// A grid not yet sized by canDraw leaves nothing to rebuild.
				if ((tileGrid == null) || (tileGrid.length <= 0))
				{
					recentering = false;
					return;
				}
				IntPoint center = new IntPoint();

				centerTileCursor(center);
				MapTile centerTile = tileStorage.latLngToTile(centerPoint, zoomLevel);

				// A cached tile with the same name replaces the new one, which is reset; the
				// cached one is marked ready (5).
				MapTile cached = getCachedTile(centerTile.getName());
				if (cached != null)
				{
					centerTile.reset();
					centerTile = cached;
					cached.state = 5;
				}
				tileGrid[center.x][center.y] = centerTile;

				centerTile.updateScale();

				double latScale = centerTile.latPerPixel;
				double lonScale = centerTile.lngPerPixel;
				// left and top are the grid's west and north edges: the centre tile's edge moved
				// by center.x columns or center.y rows. Each other cell then asks for the tile at
				// its own cell centre. With tileSize 256 and center.x 1, column 0 uses the
				// longitude 128 pixels west of the centre tile's west edge, which picks the
				// neighbouring tile.
				double left = centerTile.area.southWest.longitude - center.x * tileSize * lonScale;
				double top = centerTile.area.northEast.latitude + center.y * tileSize * latScale;
				double halfTileDlon = tileSize / 2 * lonScale;
				double halfTileDlat = tileSize / 2 * latScale;
				for (int i = 0; i < tileGrid.length; i++)
				{
					for (int j = 0; j < tileGrid[i].length; j++)
					{
						if ((i != center.x) || (j != center.y))
						{
							double lat = top - (latScale * tileSize * j + halfTileDlat);
							double lon = left + (lonScale * tileSize * i + halfTileDlon);
							// The centre tile's zoom goes where latLngToTile took zoomLevel
							// above, so every cell uses the centre tile's level.
							tileGrid[i][j] = tileStorage.latLngToTile(new GeoCoordinate(lat, lon), centerTile.zoom);
							cached = getCachedTile(tileGrid[i][j].getName());
							if (cached != null)
							{
								tileGrid[i][j].reset();
								tileGrid[i][j] = cached;
								tileGrid[i][j].state = 5;
							}
						}
					}
				}
			}
			paintTiles();
			repaint();

			if ((tileGrid == null) || (tileGrid.length <= 0))
			{
				return;
			}
			// Position the viewport so that the center point is in the middle of the screen
			IntPoint cursor = new IntPoint();
			IntPoint centerPixel;
			synchronized (gridLock)
			{
				centerTileCursor(cursor);
				centerPixel = tileGrid[cursor.x][cursor.y].latLngToPixel(centerPoint, false);
			}
			// latLngToPixel gives the point inside the centre tile, and these lines plus the
			// tileSize added below turn it into a pixel of the whole grid. Example: tileSize 256,
			// cursor.x 1, tile pixel 100 and width 240 give dx -20 and offsetX 236, so screen x
			// 120 is grid x 356, pixel 100 of column 1.
			centerPixel.x += tileSize * (cursor.x - 1);
			centerPixel.y += tileSize * (cursor.y - 1);
			int dx = centerPixel.x - getWidth() / 2;
			int dy = centerPixel.y - getHeight() / 2;
			offsetX = tileSize + dx;
			offsetY = tileSize + dy;
			// A zero scroll still runs the edge checks, shifting a row or column if the new
			// offsets leave the grid.
			scrollMap(0, 0);
		}
		signalSemaphore(mapSemaphore);
	}

	public final int getZoom()
	{
		return zoomLevel;
	}

	/**
	 * When the new point lies inside the grid's last known extent and on screen, the map scrolls
	 * by the pixel distance from the old screen centre; otherwise the grid is rebuilt.
	 * oldScreenCenter stays (0, 0) until viewBounds exists. A zero screen point counts as not
	 * found and falls through to the rebuild.
	 */
	public final void setCenter(GeoCoordinate geo)
	{

		IntPoint oldScreenCenter = new IntPoint();
		if (viewBounds != null)
		{
			oldScreenCenter = new IntPoint(getWidth() / 2, getHeight() / 2);
		}
		centerPoint = geo;
		if (!canDraw())
		{
			return;
		}
		if ((viewBounds != null) && (viewBounds.contains(centerPoint)))
		{
			IntPoint screenPoint = new IntPoint();

			// mapBox spans the screen from its top-right to its bottom-left corner, so a point
			// inside it is currently visible.
			BoundingBox mapBox = new BoundingBox(screenToMap(new IntPoint(getWidth() - 1, 0)), screenToMap(new IntPoint(0, getHeight() - 1)));
			if (mapBox.contains(centerPoint))
			{
				screenPoint = mapToScreen(centerPoint, false);
			}
			if (!screenPoint.isZero())
			{
				int xoff = screenPoint.x - oldScreenCenter.x;
				int yoff = screenPoint.y - oldScreenCenter.y;
				if ((xoff != 0) || (yoff != 0))
				{
					scrollMap(xoff, yoff);
				}
				return;
			}
		}
		refreshTiles(true);
	}

	/**
	 * Moves the view by dx, dy pixels and moves centerPoint by the same amount, using the degrees
	 * per pixel of the first tile found. Jumps of more than two tiles rebuild the grid. Otherwise
	 * at most one column shift and one row shift happen per call, and tileStorage.offsetTile makes
	 * the new edge tiles from their inner neighbours.
	 */
	private void scrollMap(int dx,int dy)
	{
		offsetX += dx;
		offsetY += dy;
		IntPoint begin = new IntPoint();
		MapTile loopTile = null;
		begin.x = 0;
		begin.y = 0;
		while (begin.x < tileGrid.length)
		{
			begin.y = 0;
			while (begin.y < tileGrid[begin.x].length)
			{
				if (tileGrid[begin.x][begin.y] != null)
				{
					loopTile = tileGrid[begin.x][begin.y];
					break;
				}
				begin.y++;
			}
			if (loopTile != null) {
				break;
			}
			begin.x++;
		}
		if ((loopTile == null) || (loopTile.disposed))
		{
			return;
		}
		loopTile.updateScale();
		// Screen y grows downward, so a positive dy lowers the latitude: dy 20 with latPerPixel
		// 0.0001 moves the centre 0.002 degrees south.
		double moveLat = loopTile.latPerPixel * dy;
		double moveLon = loopTile.lngPerPixel * dx;
		centerPoint = new GeoCoordinate(centerPoint.latitude - moveLat, centerPoint.longitude + moveLon);
		// tileSize << 1 is two tiles, 512 pixels at size 256.
		if ((Math.abs(dx) > tileSize << 1) || (Math.abs(dy) > tileSize << 1))
		{
			refreshTiles(true);
			signalSemaphore(mapSemaphore);
			return;
		}
		boolean refresh = false;
		MapTile tile;
		// offsetX below zero means the screen's left edge passed the grid's left edge: columns
		// move right, and a new column 0 is made one step west of the old first column.
		if (offsetX < 0)
		{
			for (int i = tileGrid.length - 1; i > 0; i--)
			{
				for (int j = 0; j < tileGrid[i].length; j++)
				{
					tileGrid[i][j] = tileGrid[(i - 1)][j];
				}
			}
			for (int j = 0; j < tileGrid[0].length; j++)
			{
				tile = tileStorage.offsetTile(tileGrid[1][j], -1, 0);
				tileGrid[0][j] = tile;
			}
			offsetX += tileSize;
			refresh = true;
		}
		else if (tileSize * tileGrid.length - offsetX < getWidth())
		{
			// The grid no longer reaches the right screen edge. With three columns (768 pixels),
			// offsetX 540 and width 240, 228 < 240, so columns move left and a new last column is
			// made one step east.
			for (int i = 0; i < tileGrid.length - 1; i++)
			{
				for (int j = 0; j < tileGrid[i].length; j++)
				{
					tileGrid[i][j] = tileGrid[(i + 1)][j];
				}
			}
			for (int j = 0; j < tileGrid[0].length; j++)
			{
				tile = tileStorage.offsetTile(tileGrid[(tileGrid.length - 2)][j], 1, 0);
				tileGrid[(tileGrid.length - 1)][j] = tile;
			}
			offsetX -= tileSize;
			refresh = true;
		}
		// Vertical shifts work the same way; offsetTile takes +1 for the row above and -1 for the
		// row below, as used here.
		if (offsetY < 0)
		{
			for (int j = tileGrid[0].length - 1; j > 0; j--)
			{
				for (int i = 0; i < tileGrid.length; i++)
				{
					tileGrid[i][j] = tileGrid[i][(j - 1)];
				}
			}
			for (int i = 0; i < tileGrid.length; i++)
			{
				tile = tileStorage.offsetTile(tileGrid[i][1], 0, 1);
				tileGrid[i][0] = tile;
			}
			offsetY += tileSize;
			refresh = true;
		}
		else if (tileSize * tileGrid[0].length - offsetY < getHeight())
		{
			for (int j = 0; j < tileGrid[0].length - 1; j++)
			{
				for (int i = 0; i < tileGrid.length; i++)
				{
					tileGrid[i][j] = tileGrid[i][(j + 1)];
				}
			}
			for (int i = 0; i < tileGrid.length; i++)
			{
				tile = tileStorage.offsetTile(tileGrid[i][(tileGrid[i].length - 2)], 0, -1);
				tileGrid[i][(tileGrid[i].length - 1)] = tile;
			}
			offsetY -= tileSize;
			refresh = true;
		}
		// Only the buffer is redrawn now; the new edge tiles are loaded by runTileLoader on the
		// signal.
		if (refresh)
		{
			refreshTiles(false);
			signalSemaphore(mapSemaphore);
		}
	}

	/**
	 * Stores the point and rebuilds the grid around it when drawing is possible; otherwise the
	 * point is used by the next caller that re-centres, such as trackingStart or setTileSource.
	 */
	public final void setCenterPoint(GeoCoordinate geo)
	{
		centerPoint = geo;
		if (!canDraw())
		{
			return;
		}
		refreshTiles(true);
	}

	/**
	 * With setZoom false, the current level is kept. Otherwise z climbs from 0 until the screen's
	 * pixels per degree of the box reach the tile size fillTileSize reports for z, or z passes 13.
	 * setZoom then clamps, so a box that never fits ends at level 13. A box with zero height or
	 * width keeps the full screen size for that axis.
	 */
	public final void zoomToFit(BoundingBox boundingBox,boolean setZoom)
	{
		if ((!ready) || (tileStorage == null))
		{
			return;
		}
		int z = 0;
		if (setZoom)
		{
			z = 0;
			double maxLat = boundingBox.northEast.latitude;
			double maxLon = boundingBox.northEast.longitude;
			double minLat = boundingBox.southWest.latitude;
			double dLon = maxLon - boundingBox.southWest.longitude;
			double dLat = maxLat - minLat;
			int heightPerDegree = getHeight();
			int widthPerDegree = getWidth();
			int tw = 0;
			int th = 0;
			IntPoint tileSize = new IntPoint();
			while (true)
			{
				if (dLat > 0.0D) {
					heightPerDegree = (int)(getHeight() / dLat);
				}
				if (dLon > 0.0D) {
					widthPerDegree = (int)(getWidth() / dLon);
				}
				tileStorage.fillTileSize(z, tileSize);
				th = tileSize.y;
				tw = tileSize.x;
				if ((heightPerDegree >= th) && (widthPerDegree >= tw)) {
					break;
				}
				if ((z < 0) || (z > 13)) {
					break;
				}
				z++;
			}
		}
		else
		{
			z = zoomLevel;
		}
		setZoom(z);
	}

	public final Image getImage()
	{
		return buffer;
	}

	/**
	 * A single result only shows a popup. Otherwise the listing with coordinates whose title
	 * equals selectedName is found, and its neighbour becomes selected: its query is searched, the
	 * map is centred on it and pendingCount moves by one. At either end a popup says there is
	 * nothing further; when no listing matches, nothing happens.
	 */
	private void navigateResults(boolean isForward)
	{
		if (1 == search.listings.size())
		{
			showPopup("Only one result is available.", 2, 3, "_$LISTING_NAV_WARNING$_", true, true,false);
			return;
		}
		for (int i = 0; i < search.listings.size(); i++)
		{
			if (search.listings.size() == 1)
			{
				selectedName=((ConfigData)search.listings.firstElement()).title;
				searchAddress(((ConfigData)search.listings.firstElement()).query);
				return;
			}
			else if ((!((ConfigData)search.listings.elementAt(i)).latitude.equalsIgnoreCase("")) &&
					(!((ConfigData)search.listings.elementAt(i)).longitude.equalsIgnoreCase("")) &&
					(selectedName.equalsIgnoreCase(((ConfigData)search.listings.elementAt(i)).title)))
			{
				if (isForward)
				{
					if (i + 1 < search.listings.size())
					{
						selectedName=((ConfigData)search.listings.elementAt(i+1)).title;
						searchAddress(((ConfigData)search.listings.elementAt(i+1)).query);
						setCenterPoint(new GeoCoordinate(Double.parseDouble(((ConfigData)search.listings.elementAt(i + 1)).latitude), Double.parseDouble(((ConfigData)search.listings.elementAt(i + 1)).longitude)));
						AppState.pendingCount++;
						return;
					}

					showPopup("No more results after the selected result.", 2, 3, "_$LISTING_NAV_WARNING$_", true, true,false);
				}
				else
				{
					if (i - 1 >= 0)
					{
						selectedName=((ConfigData)search.listings.elementAt(i-1)).title;
						searchAddress(((ConfigData)search.listings.elementAt(i-1)).query);
						setCenterPoint(new GeoCoordinate(Double.parseDouble(((ConfigData)search.listings.elementAt(i - 1)).latitude), Double.parseDouble(((ConfigData)search.listings.elementAt(i - 1)).longitude)));
						AppState.pendingCount--;
						return;
					}
					showPopup("No more results before the selected result.", 2, 3, "_$LISTING_NAV_WARNING$_", true, true,false);
				}
			}
		}
	}

	/**
	 * Besides answering whether drawing can proceed, this sizes the grid when the screen needs a
	 * different one and then recreates buffer at screen size. Both axes use the larger screen
	 * side, so the grid is square: a 240 by 320 screen with 256-pixel tiles gets 320 / 256 = 1
	 * plus two spare, a 3 by 3 grid.
	 */
	private boolean canDraw()
	{
		if ((!ready) || (!visible) || (centerPoint == null) || (tileStorage == null) || (stopped))
		{
			return false;
		}
		synchronized (gridLock)
		{
			int maxDimension = (getWidth() > getHeight()) ? getWidth() : getHeight();
			int cursor = maxDimension / tileSize;
			if (cursor < 1)
			{
				cursor = 1;
			}
			int numCols = cursor + 2;
			cursor = maxDimension / tileSize;
			if (cursor < 1)
			{
				cursor = 1;
			}
			int numRows = cursor + 2;
			if ((tileGrid == null) || (tileGrid.length != numCols) || (tileGrid[0].length != numRows))
			{
				tileGrid = new MapTile[numCols][numRows];
				gridIndex = new byte[numCols * numRows][2];

				// Number the grid cells as a spiral so that tiles are loaded from the center outward
				int wraps = numCols;

				// spiralMatrix is 1-based and numbers the outer ring first, then each inner ring,
				// so the centre gets the highest number.
				int[][] spiralMatrix = new int[wraps + 1][wraps + 1];
				int size = wraps * wraps;
				int first = 1;
				int last = wraps;
				int num = 1;
				while (true)
				{
					for (int i = first; i <= last; i++)
					{
						spiralMatrix[first][i] = num;
						num++;
					}
					for (int i = first + 1; i <= last; i++)
					{
						spiralMatrix[i][last] = num;
						num++;
					}
					num--;
					for (int i = last; i >= first; i--)
					{
						spiralMatrix[last][i] = num;
						num++;
					}
					for (int i = last - 1; i >= first + 1; i--)
					{
						spiralMatrix[i][first] = num;
						num++;
					}
					first++;
					last--;
					if (num <= 0)
					{
						break;
					}
				}
				// For an odd size the centre cell is set to the largest number directly.
				if (wraps % 2 != 0)
				{
					int n = wraps / 2 + 1;
					spiralMatrix[n][n] = size;
				}
				// gridIndex is filled in reverse numbering, so the highest number comes first. In
				// a 3 by 3 grid the centre (9) becomes entry 0 at column 1, row 1, and the corner
				// numbered 1 becomes entry 8 at column 0, row 0.
				for (int a = wraps; a >= 1; a--)
				{
					for (int b = wraps; b >= 1; b--)
					{
						gridIndex[(size - spiralMatrix[a][b])][0] = (byte)(a - 1);
						gridIndex[(size - spiralMatrix[a][b])][1] = (byte)(b - 1);
					}
				}
				// A new buffer matching the screen is made whenever the grid is resized.
				try
				{
					if (buffer != null)
					{
						try
						{
							buffer = null;
						}
						catch (Exception ex) {}
					}
					if (buffer == null)
					{
						try
						{
							buffer = Image.createImage(getWidth(), getHeight());
						}
						catch (Exception ex) {}
					}
				}
				catch (Exception localException1) {}
			}
		}
		synchronized (mapSemaphore)
		{
			mapSemaphore.notify();
		}
		return true;
	}

	public final TileStorage getTileSource()
	{
		return tileStorage;
	}

	/**
	 * The same source or null is ignored. The first source, or a level outside 0 to 13, resets the
	 * zoom to 3, and cached tiles are dropped since they came from the old source.
	 */
	public final void setTileSource(TileStorage tiles)
	{
		if ((tileStorage == tiles) || (tiles == null)) {
			return;
		}
		tileSize = 256;
		if ((tileStorage == null) || (zoomLevel < 0) || (zoomLevel > 13))
		{
			zoomLevel = 3;
		}
		clearTileCache();

		tileStorage = tiles;
		if (canDraw())
		{
			setCenterPoint(centerPoint);
		}
	}

	/**
	 * Draws under paintLock: a white background, then tiles column by column from the one under
	 * the screen's left edge, then overlays. Tiles in state 5 with an image are copied; others get
	 * a grey box with their status text. Text popups are not drawn here, since paint draws them
	 * straight onto the screen.
	 */
	private void paintTiles()
	{
		if (AppState.shuttingDown)
		{
			return;
		}
		Graphics buffered = buffer.getGraphics();
		MapCanvas mapCanvas = this;
		int scaledTilePixels = 0;
		TextColor foreground = null;
		try
		{
			synchronized (mapCanvas.paintLock)
			{
				if (mapCanvas.tileStorage != null)
				{
					// -1 as an RGB value is white.
					buffered.setColor(-1);
					buffered.fillRect(0, 0, mapCanvas.getWidth(), mapCanvas.getHeight());
					// The first column drawn is offsetX / tileSize, and its first offsetX %
					// tileSize pixels are cut off. offsetX 300 with tileSize 256 starts at column
					// 1, skips 44 pixels and draws 212, then later columns draw from pixel 0.
					mapCanvas.tileOffsetX = mapCanvas.offsetX % mapCanvas.tileSize;
					int row = mapCanvas.offsetX / mapCanvas.tileSize;
					int xScreen = 0;

					int widthRemaining = mapCanvas.getWidth();
					while ((xScreen < mapCanvas.getWidth()) && (row < mapCanvas.tileGrid.length))
					{
						int column;
						mapCanvas.tileOffsetY = mapCanvas.offsetY % mapCanvas.tileSize;
						column = mapCanvas.offsetY / mapCanvas.tileSize;
						int yScreen = 0;
						int heightRemaining = mapCanvas.getHeight();
						while ((yScreen < mapCanvas.getHeight()) && (column < mapCanvas.tileGrid[0].length))
						{
							MapTile tile = mapCanvas.tileGrid[row][column];
							if ((tile != null) && (!tile.disposed))
							{
								scaledTilePixels = (mapCanvas.tileOffsetX >= 0) ? mapCanvas.tileSize - mapCanvas.tileOffsetX : widthRemaining;
								if (scaledTilePixels > widthRemaining)
								{
									scaledTilePixels = widthRemaining;
								}
								int scaledVPixels = (mapCanvas.tileOffsetY >= 0) ? mapCanvas.tileSize - mapCanvas.tileOffsetY : heightRemaining;
								if (scaledVPixels > heightRemaining)
								{
									scaledVPixels = heightRemaining;
								}
								heightRemaining -= scaledVPixels;
								if ((tile.state == 5) && (tile.image != null))
								{
									try
									{
										// Anchor 20 is TOP | LEFT.
										buffered.drawRegion(tile.image, mapCanvas.tileOffsetX, mapCanvas.tileOffsetY, scaledTilePixels, scaledVPixels, 0, xScreen, yScreen, 20);
									}
									catch (Exception ex)
									{
										System.out.println("DrawScreen  g.drawRegion :" + ex.toString());
									}
								}
								else
								{
									buffered.setColor(214, 211, 206);

									buffered.fillRect(xScreen, yScreen, scaledTilePixels, scaledVPixels);
									if (foreground == null)
									{
										foreground = new TextColor();
									}
									String message = "Loading...";
									if (tile.state == 2)
									{
										message = "Downloading...";
										foreground.set(0, 0, 255);
									}
									else if (tile.state == 3)
									{
										message = "Download failed.";
										foreground.set(255, 0, 0);
									}
									else if (tile.state == 1)
									{
										message = "Decompressing...";
										foreground.set(255, 128, 64);
									}
									else if (tile.state == 4)
									{
										message = "Map area unavailable.";
										foreground.set(255, 0, 0);
									}
									else
									{
										foreground.set(0, 128, 0);
									}
									// System face, bold style, large size.
									Font largefont = Font.getFont(0, 1, 8);
									Point size = new Point();

									size.x = largefont.stringWidth(message);
									size.y = largefont.getHeight();
									buffered.setColor(foreground.red, foreground.green, foreground.blue);
									buffered.setFont(largefont);
									// The text is placed at the whole tile's centre by stepping
									// back over the cut-off part, so a partly visible tile keeps
									// its label where it would sit on the full tile.
									buffered.drawString(message, xScreen - mapCanvas.tileOffsetX + (mapCanvas.tileSize - size.x) / 2, yScreen - mapCanvas.tileOffsetY + (mapCanvas.tileSize - size.y) / 2, 20 );
								}
								// After the first tile in a column the vertical cut-off is reset,
								// so lower tiles draw from their top.
								yScreen += mapCanvas.tileSize - mapCanvas.tileOffsetY;
								mapCanvas.tileOffsetY = 0;
								column++;
							}
							else
							{
								column++;
							}
						}
						// The width used for the column is that of its last drawn tile.
						widthRemaining -= scaledTilePixels;
						xScreen += mapCanvas.tileSize - mapCanvas.tileOffsetX;
						mapCanvas.tileOffsetX = 0;
						row++;
					}
				}
				// The MyLocationMarker is drawn first, in list order. The rest go from the end
				// back, and the selected ListingMarker is held back and drawn last so it lies on
				// top.
				BaseCanvas topTag = null;
				for (int i = 0; i < mapCanvas.popups.size(); i++)
				{
					try
					{
						if ((mapCanvas.popups.elementAt(i) instanceof MyLocationMarker))
						{
							((MyLocationMarker) mapCanvas.popups.elementAt(i)).paint(buffered);
						}
					}
					catch (Exception localException1) {}
				}
				for (int i = mapCanvas.popups.size() - 1; i >= 0; i--)
				{
					try
					{
						if ((mapCanvas.popups.elementAt(i) instanceof MyLocationMarker))
						{
							continue;
						}
						if (((mapCanvas.popups.elementAt(i) instanceof ListingMarker)) && (((ListingMarker)mapCanvas.popups.elementAt(i)).isSelected()))
						{
							topTag = (BaseCanvas)mapCanvas.popups.elementAt(i);
						}
						else if ((mapCanvas.popups.elementAt(i) instanceof ListingMarker))
						{
							((ListingMarker)mapCanvas.popups.elementAt(i)).paintOverlay(buffered, mapCanvas.getWidth());
						}
						else if (!(mapCanvas.popups.elementAt(i) instanceof TextPopup))
						{
							((BaseCanvas)mapCanvas.popups.elementAt(i)).paint(buffered);
						}
					}
					catch (Exception localException2) {}
				}
				try
				{
					if (topTag != null)
					{
						topTag.paintOverlay(buffered, mapCanvas.getWidth());
					}
				}
				catch (Exception localException3) {}
			}
			// With no zoom change in progress, the state is kept on the current level.
			if (mapCanvas.zoomState.x == mapCanvas.zoomState.y)
			{
				mapCanvas.updateZoomState();
			}
			// The results screen gets a copy of buffer only while it is showing.
			if ((mapCanvas.search == null) || (mapCanvas.search.resultsView == null) || (mapCanvas.midlet.getDisplay().getCurrent() != mapCanvas.search.resultsView.form))
			{
				return;
			}
			mapCanvas.search.resultsView.drawImage(mapCanvas.buffer);
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
			ex.printStackTrace();
		}
	}

	public final void updateZoomState()
	{
		zoomState.x = zoomLevel;
		zoomState.y = zoomLevel;
	}

	/**
	 * Points off the screen, or a missing tile source, give a default coordinate. The argument is
	 * shifted by the offsets in place, so callers pass a new point. Example: offsetX 236 and
	 * screen x 120 give grid x 356, pixel 100 inside column 1.
	 */
	private GeoCoordinate screenToMap(IntPoint screen)
	{
		if ((screen.x < 0) || (screen.y < 0) || (screen.x >= getWidth()) || (screen.y >= getHeight()) || (tileStorage == null))
			return new GeoCoordinate();
		screen.x += offsetX;
		screen.y += offsetY;
		int tileX = screen.x / tileSize;
		int tileY = screen.y / tileSize;
		if ((tileX >= 0) && (tileY >= 0) && (tileX < tileGrid.length) && (tileY < tileGrid[0].length) && (tileGrid[tileX][tileY] != null) && (!tileGrid[tileX][tileY].disposed))
		{
			int tx = tileX * tileSize;
			int ty = tileY * tileSize;
			IntPoint tilePt = new IntPoint(screen.x - tx, screen.y - ty);
			return tileGrid[tileX][tileY].pixelToLatLng(tilePt);
		}
		return new GeoCoordinate();
	}

	/**
	 * Asks each tile in grid order for the pixel of coordinate and takes the first non-zero
	 * answer, adding the cell position and subtracting the offsets. Without matchEdges, a point
	 * found outside the screen returns a zero point and ends the search; callers read a zero point
	 * as not visible.
	 */
	public final synchronized IntPoint mapToScreen(GeoCoordinate coordinate, boolean matchEdges)
	{
		synchronized (tileGrid)
		{
			for (int i = 0; i < tileGrid.length; i++)
			{
				for (int j = 0; j < tileGrid[i].length; j++)
				{
					MapTile tile = tileGrid[i][j];
					if ((tile == null) || (tile.disposed))
					{
						continue;
					}
					try
					{
						IntPoint point = tile.latLngToPixel(coordinate, matchEdges);
						if (point.isZero())
						{
							continue;
						}
						int x = point.x + i * tileSize - offsetX;
						int y = point.y + j * tileSize - offsetY;
						if ((matchEdges) || ((x >= 0) && (x <= screenSize.x) && (y >= 0) && (y <= screenSize.y)))
						{
							return new IntPoint(x, y);
						}
						return new IntPoint();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		return new IntPoint();
	}

	public final IntPoint getScreenPoint(GeoCoordinate geo)
	{
		return mapToScreen(geo, false);
	}

	/**
	 * Nothing is drawn until buffer exists. A missing source or centre paints a grey notice. The
	 * offsets are then published to AppState, buffer is copied under paintLock, and text popups
	 * are drawn from last to first, each clipped to its own bounds.
	 */
	protected final void paint(Graphics g)
	{
		if (AppState.shuttingDown)
		{
			return;
		}
		try
		{
			if (buffer == null)
			{
				return;
			}
			if ((tileStorage == null) || (centerPoint == null))
			{
				String message = (tileStorage == null) ? "No Tile Source Set" : "No Center Coordinate Set.";
				g.setColor(211, 211, 211);
				g.fillRect(0, 0, getWidth(), getHeight());
				Font font = Font.getFont(0, 0, 0);
				g.setFont(font);
				// -16777216 as RGB leaves 0 in the low 24 bits: black.
				g.setColor(-16777216);
				Point textMetrics = new Point();
				textMetrics.x = font.stringWidth(message);
				textMetrics.y = font.getHeight();
				g.drawString(message, (getWidth() - textMetrics.x) / 2, (getHeight() - textMetrics.y) / 2, 20 );
			}
			if (!paintEnabled)
			{
				return;
			}
			AppState.mapOffsetX = offsetX;
			AppState.mapOffsetY = offsetY;

			try
			{

				synchronized (paintLock)
				{
					g.drawImage(buffer, 0, 0, 20);
				}

				if (logoImage != null)
				{
					// Anchor 40 is BOTTOM | RIGHT, so the logo sits in the lower-right corner.
					g.drawImage(logoImage, getWidth(), getHeight(), 40);
				}
				Rect dbounds=null;
				for (int i = popups.size() - 1; i >= 0; i--){
					try
					{
						if ((popups.elementAt(i) instanceof TextPopup))
						{
							dbounds= ((TextPopup) popups.elementAt(i)).bounds;
							g.setClip(dbounds.x, dbounds.y, dbounds.width, dbounds.height);
							((TextPopup) popups.elementAt(i)).paint(g);
						}
					}
					catch(Exception ex){}
				}
				if (logoImage != null)
				{
					g.drawImage(logoImage, getWidth(), getHeight(), 40);
				}
			}
			catch (Exception localException1) {}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Picks the middle cell, or the upper or left of the two middles for even sizes: length 3
	 * gives 1, and length 4 also gives 1.
	 */
	private void centerTileCursor(IntPoint pt)
	{
		if ((tileGrid != null) && (tileGrid.length > 0) && (tileGrid[0] != null))
		{
			pt.y = (tileGrid[0].length / 2 + tileGrid[0].length % 2 - 1);
			pt.x = (tileGrid.length / 2 + tileGrid.length % 2 - 1);
		}
	}

	private MapTile getCachedTile(String name)
	{
		synchronized (tileCache)
		{
			return (MapTile)tileCache.get(name);
		}
	}

	/**
	 * Holds at most nine tiles: when nine names are kept, the oldest is removed before the new one
	 * is added. Always returns true.
	 */
	private boolean cacheTile(String name, MapTile tile)
	{
		synchronized (tileCache)
		{
			try
			{
				if (tileCacheKeys.size() == 9)
				{
					String old = (String)tileCacheKeys.firstElement();
					tileCache.get(old);
					tileCache.remove(old);
					tileCacheKeys.removeElement(old);
				}
			}
			catch (Exception ex) {}
			try
			{
				tileCache.put(name, tile);
				tileCacheKeys.addElement(name);
			}
			catch (Exception ex) {}
		}
		return true;
	}

	/**
	 * Each cached tile is reset before the cache is emptied, then the redraw is woken.
	 */
	private void clearTileCache()
	{
		if (tileCache == null)
		{
			if (tileCacheKeys != null)
			{
				tileCacheKeys.removeAllElements();
			}
			return;
		}
		synchronized (tileCache)
		{
			if (tileCacheKeys != null)
			{
				tileCacheKeys.removeAllElements();
			}
			MapCanvas mapCanvas = this;
			if (mapCanvas.tileCache != null)
			{
				Enumeration enumerationCache = mapCanvas.tileCache.elements();
				try
				{
					while (enumerationCache.hasMoreElements())
					{
						MapTile mapTile = (MapTile)enumerationCache.nextElement();
						try
						{
							mapTile.reset();
						}
						catch (Exception localException1) {}
					}
				}
				catch (Exception localException2) {}
				mapCanvas.tileCache.clear();
			}
		}
		signalSemaphore(mapSemaphore);
	}

	/**
	 * zoomState records the old and the new level. Without a tile source the value is stored
	 * unclamped. Otherwise it is clamped to 0..13 with a popup at each bound: 14 becomes 13 with
	 * the zoom-out warning, and 0 or below becomes 0 with the zoom-in warning. Only a real change
	 * rebuilds the grid.
	 */
	public final void setZoom(int zoom)
	{
		int old = zoomLevel;
		zoomState.x = zoomLevel;
		zoomState.y = zoom;
		if (tileStorage == null)
		{
			zoomLevel = zoom;
			return;
		}
		if (zoom > 13)
		{
			showPopup("You are at the minimum Zoom. Zoom-Out not possible.", 2, 3, "_$ZOOM_LAVEL_WARNING$_", true, true,false);
			zoomLevel = 13;
		}
		else
		{
			if (zoom <= 0)
			{
				showPopup("You are at maximum Zoom. Zoom-In not possible.", 2, 3, "_$ZOOM_LAVEL_WARNING$_", true, true,false);
				zoomLevel = 0;
			}
			else
			{
				zoomLevel = zoom;
			}
		}
		zoomState.x = old;
		zoomState.y = zoomLevel;
		if ((old != zoomLevel) && (centerPoint != null))
		{
			refreshTiles(true);
			setCenterPoint(centerPoint);
		}
	}


	// Counting semaphore: waits until the count is positive, then takes one
	private static void waitSemaphore(SyncLock lock) {
		// The count is checked and lowered while waitLock is held; signalSemaphore raises it under
		// countLock before notifying under waitLock. A signal given while nobody waits is kept, so
		// two such signals let the next two waits pass at once.
		synchronized (lock.waitLock) {
			if (lock.count <= 0) {
				try {
					lock.waitLock.wait();
				}catch (InterruptedException ex){}
			}
			synchronized (lock.countLock) {
				lock.count--;
			}
		}
	}

	/**
	 * Signals are counted, not merged: ten signals allow ten wake-ups.
	 */
	static void signalSemaphore(SyncLock lock){
		synchronized (lock.countLock) {
			lock.count++;
		}
		synchronized (lock.waitLock) {
			lock.waitLock.notify();
		}
	}

	// The following loops are run by the worker threads

	final void runTileLoader(){
		// Each wake-up scans every cell in gridIndex order under gridLock. Tiles needing loading
		// (6), failed (3) or unavailable (4) are routed: a cached ready tile is swapped in; a
		// stored tile not yet queued goes to loadingQueue in state 1; otherwise, once
		// refreshPending is set and retries remain, the tile goes to downloadQueue in state 2. The
		// grid's extent becomes viewBounds, then the buffer is redrawn and the screen repainted.
		while ((!stopped)){
			try {
				if (AppState.shuttingDown)
				{
					return;
				}

				boolean repainted = false;
				redrawWaiting = true;
				lastRedrawTime = System.currentTimeMillis();
				waitSemaphore(mapSemaphore);
				redrawWaiting = false;
				if (AppState.shuttingDown)
				{
					return;
				}
				if (stopped)
				{
					return;
				}
				double maxLat = 0.0D;
				double maxLon = 0.0D;
				double minLat = 0.0D;
				double minLon = 0.0D;
				double lat = 0.0D;
				try
				{
					synchronized (gridLock) {
						boolean empty = true;
						repainted = false;

						int count = gridIndex.length;
						for (int c = 0; c < count; c++)
						{
							if (AppState.shuttingDown)
							{
								return;
							}
							if (!recentering) {
								byte i = gridIndex[c][0];
								byte j = gridIndex[c][1];
								MapTile tileReference = tileGrid[i][j];
								if (tileReference != null)
								{
									// Once any tile carries an image, anyTileLoaded stays true.
									if ((!anyTileLoaded) && (tileReference.image != null)) {
										anyTileLoaded = true;
									}
									if (!tileReference.disposed)
									{
										lat = tileReference.area.northEast.latitude;
									}
									double lon = tileReference.area.northEast.longitude;

									// empty forces the first tile to seed all four extents, so the
									// result does not depend on the 0.0 starting values.
									if ((lat >= maxLat) || (empty))
									{
										maxLat = lat;
									}
									if ((lon >= maxLon) || (empty))
									{
										maxLon = lon;
									}
									lat = tileReference.area.southWest.latitude;
									lon = tileReference.area.southWest.longitude;
									if ((lat <= minLat) || (empty))
									{
										minLat = lat;
									}
									if ((lon <= minLon) || (empty))
									{
										minLon = lon;
									}
									empty = false;
								}
								if ((tileReference != null) && ((tileReference.state == 6) || (tileReference.state == 3) ||  (tileReference.state == 4)))
								{
									MapTile cached = getCachedTile(tileReference.getName());
									if ((cached != null) && (cached.state == 5) &&  (cached.image != null))
									{
										tileGrid[i][j] = cached;
									}
									else if ((loadingQueue.contains(tileReference)) || (decompressQueue.contains(tileReference)) || (decompressingQueue.contains(tileReference)) || tileStorage.hasTile(tileReference))
									{
										try
										{
											// The outer test groups tiles that are queued or
											// stored; this inner test picks those stored but in no
											// queue yet, so a tile already in flight is left
											// alone.
											if ((!loadingQueue.contains(tileReference)) && (!decompressQueue.contains(tileReference)) && (!decompressingQueue.contains(tileReference)) && (tileStorage.hasTile(tileReference)))
											{
												if (AppState.shuttingDown)
												{
													return;
												}
												tileReference.state = 1;
												synchronized (loadingQueue)
												{
													loadingQueue.addElement(tileReference);
												}
												signalSemaphore(loadSemaphore);
											}
										}
										catch (Exception ex)
										{
											// A failure here puts the tile back to needing loading
											// and still wakes the decode loop.
											signalSemaphore(loadSemaphore);
											tileReference.data = null;
											tileReference.image = null;
											tileReference.state = 6;
										}
									}
									else if (refreshPending)
									{
										// Once retries are used up, the queue test is skipped, so
										// every such tile reaches the error handling below.
										if ((AppState.retryCount >= AppState.maxNetworkRetries) ||
												((!downloadQueue.contains(tileReference)) &&
												 (!downloadingQueue.contains(tileReference)) &&
												 (!decompressQueue.contains(tileReference)) &&
												 (!decompressingQueue.contains(tileReference))))
										{
											if (AppState.retryCount < AppState.maxNetworkRetries)
											{
												// The tile shows as downloading (2) from the moment
												// it is queued.
												tileReference.state = 2;
												synchronized (downloadQueue)
												{
													downloadQueue.addElement(tileReference);
												}
												signalSemaphore(downloadSemaphore);
											}
											else if (!AppState.networkErrorShown)
											{
												// The first tile to hit the retry limit marks itself
												// failed, empties both download queues and shows the
												// network alert once. Later tiles are only marked
												// failed until resetMap clears networkErrorShown.
												tileReference.state = 3;
												downloadQueue.removeAllElements();
												downloadingQueue.removeAllElements();
												AppState.networkErrorShown = true;

												Command[] commands = { new Command("Ok", Command.BACK, 1) };

												returnDisplay = midlet.getDisplay().getCurrent();
												midlet.setScreen(this);

												midlet.showAlert("StreetSmart", "Oops! Network error, please check your network settings and retry using 'Menu' > 'Refresh My Map'.", this, AlertType.ERROR, commands);
											}
											else
											{
												tileReference.data = null;
												tileReference.image = null;
												tileReference.state = 3;
											}
										}
									}
									else
									{
										// Without refreshPending, a tile not found in storage is
										// reset to needing loading and no download is queued.
										tileReference.data = null;
										tileReference.image = null;
										tileReference.state = 6;
									}
								}
							}
							else {
								// refreshTiles has started a rebuild: the scan stops, pending
								// downloads for the old grid are dropped, the flag is cleared and
								// the redraw is woken for a fresh scan. The buffer is not redrawn
								// this round.
								signalSemaphore(mapSemaphore);
								synchronized (downloadQueue)
								{
									downloadQueue.removeAllElements();
								}
								signalSemaphore(downloadSemaphore);
								repainted = true;
								recentering = false;
								signalSemaphore(mapSemaphore);
								break;
							}
						}
					}
				}
				catch (Exception ex) {}

				try
				{
					// The extents become the box, north-east (maxLat, maxLon) and south-west
					// (minLat, minLon).
					viewBounds = new BoundingBox(maxLat, maxLon, minLat, minLon);
					if (AppState.shuttingDown)
					{
						return;
					}
					if (!repainted)
					{
						paintTiles();
					}
					if (AppState.shuttingDown)
					{
						return;
					}
					repaint();
				}
				catch (Exception ex) {}
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * Turns raw tile bytes from decompressQueue into images. Each signal drains the whole queue.
	 */
	final void runDecompressLoop()
	{
		while (!stopped)
		{
			try
			{
				if (AppState.shuttingDown)
				{
					break;
				}
				decompressWaiting = true;
				waitSemaphore(decompressSemaphore);
				decompressWaiting = false;
				if (AppState.shuttingDown)
				{
					break;
				}
				while ((!stopped) && (!AppState.shuttingDown))
				{
					MapTile tile;
					synchronized (decompressQueue)
					{
						if (decompressQueue.size() == 0)
						{
							break;
						}
						tile = (MapTile)decompressQueue.firstElement();
						decompressQueue.removeElementAt(0);
					}
					try
					{
						// With no bytes to decode, the tile goes back to needing loading.
						if (tile.data == null)
						{
							synchronized (tile)
							{
								tile.state = 6;
							}
							signalSemaphore(mapSemaphore);
							continue;
						}
						// The tile is listed in decompressingQueue while it is converted, so
						// runTileLoader's membership check treats it as in flight; the block below
						// takes the first entry straight back out.
						synchronized (decompressingQueue)
						{
							decompressingQueue.addElement(tile);
						}
						synchronized (tile)
						{
							tile.state = 1;
						}
						decompress:
						{
							MapTile next;
							synchronized (decompressingQueue)
							{
								if (decompressingQueue.size() == 0)
								{
									break decompress;
								}
								next = (MapTile)decompressingQueue.firstElement();
								decompressingQueue.removeElementAt(0);
							}
							try
							{
								if (AppState.shuttingDown)
								{
									break decompress;
								}
								next.image = null;

								try
								{
									// Image.createImage decodes the bytes. On failure the tile
									// returns to state 6 with bytes and image cleared.
									next.image = Image.createImage(next.data, 0, next.data.length);
									next.data = null;
									next.state = 5;
								}
								catch (Exception ex)
								{
									next.image = null;
									next.data = null;
									next.state = 6;

									System.out.println(ex.toString());
								}
								// Only tiles of the current zoom level are cached.
								// Tiles finished after a zoom change are not.
								if (zoomLevel == next.zoom)
								{
									cacheTile(next.getName(), next);
								}
								if (AppState.shuttingDown)
								{
									break decompress;
								}
							}
							catch (Exception ex)
							{
								// Any other failure removes the tile from tileStorage and sets it
								// back to needing loading.
								System.out.println("SingleTileDecompressThread " + next.getName() + " Create failed " + ex.toString());
								tileStorage.deleteTile(next);
								next.state = 6;
							}
							signalSemaphore(mapSemaphore);
						}
						signalSemaphore(mapSemaphore);
					}
					catch (Exception ex)
					{
						synchronized (tile)
						{
							tile.state = 6;
						}
						signalSemaphore(mapSemaphore);
					}
				}
			}
			catch (Exception ex) {}
		}
		System.out.println("DecompressThreadStart exits");
	}

	/**
	 * Drains downloadQueue on each signal. Each tile passes through downloadingQueue and shows as
	 * downloading (2) before the blocking download.
	 */
	final void runDownloadLoop()
	{
		while ((!stopped))
		{
			try
			{
				if (AppState.shuttingDown)
				{
					return;
				}
				tileWaiting = true;
				waitSemaphore(downloadSemaphore);
				tileWaiting = false;
				while (!stopped)
				{
					if (AppState.shuttingDown)
					{
						return;
					}
					MapTile tile = null;
					synchronized (downloadQueue)
					{
						if (downloadQueue.size() == 0)
						{
							break;
						}
						tile = (MapTile)downloadQueue.firstElement();
						downloadQueue.removeElementAt(0);
					}
					try
					{
						if (AppState.shuttingDown)
						{
							return;
						}
						synchronized (downloadingQueue)
						{
							downloadingQueue.addElement(tile);
						}
						// State 2 and a redraw come before the blocking call, so the tile shows
						// "Downloading..." while it waits.
						tile.state = 2;
						signalSemaphore(mapSemaphore);
						// downloadNextTile takes the first entry of downloadingQueue, which in
						// this class only this loop fills.
						downloadNextTile();
					}
					catch (Exception ex)
					{
						// A thrown error marks the tile failed (3), and the redraw shows it.
						tile.state = 3;
						signalSemaphore(mapSemaphore);
					}
				}
			}
			catch (Exception ex) {}
		}
	}

	/**
	 * On success the tile goes to decompressQueue in state 1 and retryCount returns to 0; on
	 * failure retryCount rises and the tile is marked failed (3). With maxNetworkRetries 3, three
	 * failures in a row make runTileLoader show the network alert on its next scan.
	 */
	private void downloadNextTile()
	{
		MapTile tile = null;
		synchronized (downloadingQueue)
		{
			if (downloadingQueue.size() == 0)
			{
				return;
			}
			tile = (MapTile)downloadingQueue.firstElement();
			downloadingQueue.removeElementAt(0);
		}
		try
		{
			tileStorage.downloadTile(tile, true);
			if (AppState.shuttingDown)
			{
				return;
			}
			synchronized (decompressQueue)
			{
				decompressQueue.addElement(tile);
			}
			tile.state = 1;
			signalSemaphore(decompressSemaphore);
			AppState.retryCount=0;
		}
		catch (Exception ex)
		{
			AppState.retryCount++;
			tile.state = 3;
			signalSemaphore(mapSemaphore);
		}
	}

	/**
	 * Only the four direction keys repeat, each replaying keyPressed. Positive key codes are
	 * compared as they are; only codes of zero or below are turned into game actions.
	 */
	public final void keyRepeated(int keyCode)
	{
		removePopup("_$HELP_MSG$_", false);
		lastInputTime = System.currentTimeMillis();
		int action = keyCode;
		if (keyCode <= 0)
			action = this.getGameAction(keyCode);
		switch (action) {
		case UP:
		case LEFT:
		case RIGHT:
		case DOWN:
			keyPressed(keyCode);
			break;
		default:
			break;
		}
	}


	/**
	 * Direction keys pan 20 pixels and hide marker labels. '#' (35) opens the results list, '*'
	 * (42) centres on the selected listing, '0' (48) runs find-me, '2' (50) and '8' (56) change
	 * the zoom, and '4' (52) and '6' (54) step through results. The redraw is woken before any key
	 * is handled.
	 */
	public final void keyPressed(int keyCode)
	{
		removePopup("_$HELP_MSG$_", false);
		lastInputTime = System.currentTimeMillis();
		int action = keyCode;
		if (keyCode <= 0)
			action = getGameAction(keyCode);
		signalSemaphore(mapSemaphore);
		switch (action)
		{
		case UP:
			clearMarkerSelection();
			// UP scrolls by -20, moving the view toward the north.
			scrollMap(0, -20);
			return;
		case LEFT:
			clearMarkerSelection();
			scrollMap(-20, 0);
			return;
		case RIGHT:
			clearMarkerSelection();
			scrollMap(20, 0);
			return;
		case DOWN:
			clearMarkerSelection();
			scrollMap(0, 20);
			return;
		case FIRE:
			return;
		// Blocked while an update prompt is pending. Shows the results list on its first tab and,
		// when pendingCount is 0 and there are several listings, selects the second address entry.
		case 35:
			if (!installPending)
			{
				clearMarkerSelection();

				if ((search != null) && (search.listings.size() > 0))
				{
					if (search.resultsView == null)
					{
						search.resultsView = new SearchResultsScreen(midlet,search.listings, search.suggestions);
					}
					search.resultsView.showResults(SearchController.lastQuery, null, null, false);

					search.resultsView.show();
					search.resultsView.drawImage(buffer);
					search.resultsView.tabBar.setSelectedIndex(0);

					if ((search.listings != null) && (search.listings.size() > 1))
					{
						search.resultsView.tabBar.scrollRight();
					}
					if ((AppState.pendingCount == 0) && (search.resultsView.addressList != null) && (search.listings.size() > 1))
					{
						search.resultsView.addressList.setSelectedIndex(1);
						return;
					}
					break;
				}
				return;
			}
			break;
		case 42:
			// The marker whose subtitle equals selectedName is selected and the map centred on its
			// coordinates; every other marker is deselected.
			if (search.listings.size() > 0)
			{
				for(int i=0;i<this.popups.size();i++){

					if ((popups.elementAt(i) instanceof ListingMarker))
					{
						if (((ListingMarker) popups.elementAt(i)).getSubtitle().equalsIgnoreCase(selectedName)){
							((ListingMarker) popups.elementAt(i)).setSelected(true);
							setCenterPoint(new GeoCoordinate(Double.parseDouble(((ListingMarker) popups.elementAt(i)).data.latitude),Double.parseDouble(((ListingMarker) popups.elementAt(i)).data.longitude) ));

						}else{
							((ListingMarker) popups.elementAt(i)).setSelected(false);
						}
					}
				}
			}
			break;
		case 48:
			clearMarkerSelection();
			checkFindMeEnabled();
			return;
		case 50:
			try
			{
				// A lower level zooms in, matching setZoom's bound messages.
				this.setZoom(this.zoomLevel-1);
				System.gc();
			}
			catch (Exception ex) {}
			return;
		case 52:
			// No step is taken while one of these warning popups is showing.
			if ((this.findPopup("_$LISTING_NAV_WARNING_ONE$_")==null) && (this.findPopup("_$LISTING_NAV_WARNING_PREV$_")==null))
			{
				navigateResults(false);
				return;
			}
			break;
		case 54:
			if ((this.findPopup("_$LISTING_NAV_WARNING_ONE$_")==null) && (this.findPopup("_$LISTING_NAV_WARNING_AFTER$_")==null))
			{
				navigateResults(true);
				return;
			}
			break;
		case 56:
			try
			{
				this.setZoom(this.zoomLevel+1);
				System.gc();
			}
			catch (Exception ex) {}
			return;
		default:
			break;
		}
	}

	/**
	 * Only hides labels; each marker's selected state is left as it is.
	 */
	public final void clearMarkerSelection(){
		for(int i=0;i<this.popups.size();i++){
			if((popups.elementAt(i) instanceof ListingMarker)){
				((ListingMarker)popups.elementAt(i)).showLabel=false;
			}
		}
	}
	/**
	 * Callback for alert buttons. The alert is identified by its exact message text, so every
	 * literal here must stay identical to the text passed to showAlert. Unless a branch already
	 * chose the next screen (isSet), the display then returns to current, to the map for alerts
	 * other than the near-search hint, or to the map after the install alert once any tile has
	 * loaded.
	 */
	public final void onCommand(String message, String buttonLabel, AlertController alertController ){
		try
		{
			removePopup("_$HELP_MSG$_", false);
			lastInputTime = System.currentTimeMillis();

			boolean isSet = false;
			try
			{
				// Ok on the restart notice ends the application.
				if (message.equals("Cool. You did it. Now , give Nova a hand and manually restart your favourite app."))
				{
					if (buttonLabel.equals("Ok"))
					{
						midlet.shutdown();
					}
				}
				else if (message.equals("Select this option if you want to search things nearby."))
				{
					if (buttonLabel.equals("Ok"))
					{
						alertController.setCurrent(searchPage.resultForm);
						isSet = true;
					}
				}
				else if (message.equals("Hey! Nova's about to wipe out your search history, map cache,user settings, and reset to defaults.\nYou sure about this?"))
				{
					// Yes removes every overlay, deletes the config and results stores and then
					// every remaining record store, removes most menu commands and shows the
					// restart notice.
					if (buttonLabel.equals("Yes"))
					{
						synchronized (popups)
						{
							popups.removeAllElements();
						}
						midlet.getDisplay().setCurrent(this);
						try
						{
							RecordStore.deleteRecordStore("ValdeDexConfig.store");
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						try
						{
							RecordStore.deleteRecordStore("ValdeDexSearchResult.store");
						}
						catch (Exception localException2) {}
						try
						{
							String[] recStores = RecordStore.listRecordStores();
							// Each deletion is tried separately, so one failure does not stop the
							// rest.
							for (int i = 0; i < recStores.length; i++)
							{
								try
								{
									RecordStore.deleteRecordStore(recStores[i]);
								}
								catch (Exception localException3) {}
							}
						}
						catch (Exception localException4) {}

						removeCommand(exitCommand);
						removeCommand(findMeCommand);
						if (AppState.gpsSupported && (gpsCommand!=null))
						{
							removeCommand(gpsCommand);
						}
						removeCommand(clearResultsCommand);
						removeCommand(refreshCommand);
						removeCommand(helpCommand);

						Command ok = new Command("Ok", Command.BACK, 0);
						Command[] commands = { ok };

						midlet.showAlert("StreetSmart", "Cool. You did it. Now , give Nova a hand and manually restart your favourite app.", this, AlertType.INFO, commands);
					}
				}
				else if (message.equals("Oops! Unable to establish network connection.\nPlease check your network settings."))
				{
					if (buttonLabel.equals("Ok"))
					{
						try
						{
							if (search.resultsView.shareHelper.sendingTask != null)
							{
								search.resultsView.shareHelper.sendingTask.stop();
								search.resultsView.shareHelper.sendingTask = null;
							}
						}
						catch (Exception localException5) {}
						if ((search != null) && (search.resultsView != null))
						{
							midlet.setScreen(search.resultsView.getForm());
						}
						else
						{
							show();
						}
					}
				}
				else if (message.equals("Nova has new goodies for you.\nInstall?"))
				{
					if (buttonLabel.equals("Yes"))
					{
						try
						{
							String uri = AppState.appDownloadLink;
							if (!DeviceInfoCollector.isRimDevice)
							{
								// platformRequest is skipped when DeviceInfoCollector.isRimDevice is set. The
								// app shuts down either way.
								midlet.platformRequest(uri);
							}
							midlet.shutdown();
						}
						catch (Exception ex)
						{
							System.out.println(ex.toString());
						}
					}
					else if (buttonLabel.equals("No"))
					{
						isSet = false;
						addMenuCommands(false);
					}
					// Any answer clears installPending, which re-enables the '#' key.
					installPending = false;
				}
				else if (message.equals("Oops! Network error, please check your network settings and retry using 'Menu' > 'Refresh My Map'."))
				{
					if (buttonLabel.equals("Ok"))
					{
						try
						{
							if ((search != null) && (search.resultsView != null))
							{
								this.midlet.setScreen(search.resultsView.getForm());
							}
							else
							{
								show();
							}
						}
						catch (Exception ex)
						{
							show();
						}
					}
				}
				else if(message.equals(findMeMessage))
				{
					// Yes flips find-me. Turning it off also turns GPS off and stops tracking,
					// refresh and upload. The location marker is removed in both cases and, when
					// turning on, made again before the lookup starts. settingsItems[1] gets the
					// new action label and the settings list is rebuilt. The display returns to
					// returnDisplay unless the question came from settings.
					if (buttonLabel.equals("Yes"))
					{
						try
						{
							try
							{
								if ((this.searchPage != null) && (this.searchPage.resultForm != null))
								{
									this.midlet.ask(this.searchPage.resultForm);
								}
							}
							catch (Exception localException6) {}
							boolean tracking = AppState.findMeActive;
							try
							{
								if (tracking)
								{
									AppState.gpsEnabled = false;
									removeMenuCommands(false);
									addMenuCommands(false);
									stopGpsTracking();
									stopGpsRefresh();
									stopGpsUploader();
									signalSemaphore(mapSemaphore);
								}
							}
							catch (Exception localException7) {}
							if (midlet.state.myLocationMarker != null)
							{
								MyLocationMarker oldTag = midlet.state.myLocationMarker;
								MapCanvas canvas = this;
								try
								{
									canvas.popups.removeElement(oldTag);
								}
								catch (Exception ex) {}
							}
							midlet.state.myLocationMarker = null;
							try
							{
								if (tracking)
								{
									AppState.findMeActive = false;
									settingsItems[1] = "Start Find Me";
								}
								else
								{
									AppState.findMeActive = true;
									settingsItems[1] = "Stop Find Me";
									if (midlet.state.myLocationMarker == null)
									{
										midlet.state.myLocationMarker = new MyLocationMarker(midlet.state.map);
									}
									midlet.state.myLocationMarker.visible=true;
									if (findMeRequest){
										midlet.state.toggleFindMe();
									}else{
										midlet.state.toggleFindMe();
									}
								}
							}
							catch (Exception localException8) {}
							midlet.getController().saveConfig();
						}
						catch (Exception ex){}
						buildSettingsList();
						if ((returnDisplay != null)&&(!findMeRequest))
						{
							midlet.setScreen(returnDisplay);
						}
						else
						{
							show();
						}
					}
					else if (buttonLabel.equals("No"))
					{
						// No returns to the earlier screen; on a form, the search field gets focus
						// and the near-me choice at index 0 is unselected.
						midlet.setScreen(returnDisplay);
						if ((returnDisplay instanceof Form))
						{
							midlet.getDisplay().setCurrentItem(searchPage.searchField);
							searchPage.nearMeGroup.setSelectedIndex(0,false);
						}
					}
				}
				else if(message.equals("Sure you want to do this?"))
				{
					if (buttonLabel.equals("Yes"))
					{
						// Clearing empties the listings, the last query, the markers and the
						// search cache, then shows the map.
						search.listings.removeAllElements();
						SearchController.lastQuery = "";
						removeMarkers();
						SearchController.clearCache();
						repaint();
						signalSemaphore(mapSemaphore);
						show();
						System.gc();
					}
					else if (buttonLabel.equals("No"))
					{
						show();
					}
				}
				else if (message.equals("Search in progress. Do you want to stop it and start a new search?"))
				{
					if (buttonLabel.equals("Yes"))
					{
						// Stops the running search and starts the new one from the search page, or
						// shows the map when there is no search page.
						removeMenuCommands(false);
						search.reset();
						if (searchPage != null)
						{
							searchPage.runSearch();
						}
						else
						{
							show();
						}
					}
					else
					{
						buttonLabel.equals("No");
					}
				}
				else if (message.equals("Please start Find Me and try again."))
				{
					buttonLabel.equals("Ok");
				}
				else if (message.equals("Oops! Unable to establish network connection.\nPlease check your network settings."))
				{
					if ((buttonLabel.equals("Ok")) && (search.resultsView.shareHelper.sendingTask != null))
					{
						search.resultsView.shareHelper.sendingTask.stop();
						search.resultsView.shareHelper.sendingTask = null;
					}
				}
				else if (message.equals("Hmm. Something's fishy. Wait a sec, and try again."))
				{
					buttonLabel.equals("Ok");
				}
				else if (message.equals("Cool. You did it."))
				{
					if ((buttonLabel.equals("Ok")) && (search.resultsView != null))
					{
						if (search.resultsView.form != null)
						{
							alertController.setCurrent(search.resultsView.form);
							isSet = true;
						}
						if (search.resultsView.shareHelper.sendingTask != null)
						{
							search.resultsView.shareHelper.sendingTask.stop();
							search.resultsView.shareHelper.sendingTask = null;
						}
					}
				}
				else if (message.equals("Hmm. Something's fishy. Wait a sec, and try again."))
				{
					buttonLabel.equals("Ok");
				}
				else if (message.equals("Too many messages have been sent to this number recently. Please try again later!"))
				{
					if ((buttonLabel.equals("Ok")) && (search.resultsView.shareHelper.sendingTask != null))
					{
						search.resultsView.shareHelper.sendingTask.stop();
						search.resultsView.shareHelper.sendingTask = null;
					}
				}
				else if ((message.equals("Message can't be sent to this number!")) &&
						(buttonLabel.equals("Ok")) && (search.resultsView.shareHelper.sendingTask != null))
				{
					search.resultsView.shareHelper.sendingTask.stop();
					search.resultsView.shareHelper.sendingTask = null;
				}
			}
			catch (Exception ex1)
			{
				ex1.printStackTrace();
			}
			if (isSet)
			{
				return;
			}

			// The install alert returns to the map once any tile has loaded and the return target
			// is not a form.
			if ((message.equals("Nova has new goodies for you.\nInstall?")) && (anyTileLoaded) && (!(this.current instanceof Form)))
			{
				alertController.setCurrent(this);
			}
			else if (current != null)
			{
				if ((current instanceof Alert))
				{
					if (((Alert)current).getString().equals("Select this option if you want to search things nearby."))
					{
						alertController.setCurrent(searchPage.resultForm);
					}
					else
					{
						alertController.setCurrent(this);
					}
				}
				else
				{
					alertController.setCurrent(current);
				}
			}
			else
			{
				alertController.setCurrent(this);
			}
		}
		catch (Exception localException9) {}
	}

	/**
	 * Interrupts the hint thread and forgets it.
	 */
	private void stopHelpThread(){
		if (helpMsgThread != null)
		{
			try
			{
				helpMsgThread.interrupt();
				System.out.println("*** helpMsgGPSLocationThread stopped..");
				helpMsgThread = null;
			}
			catch (Exception ex)
			{
				System.out.println("*** helpMsgGPSLocationThread stopping Error : " + ex.toString());
			}
		}
	}

	/**
	 * Every 15 seconds, when canShowHelp allows, shows the next of three hints for 10 seconds
	 * under the help ID. The index wraps from the third hint back to the first.
	 */
	final void runHelpLoop()
	{
		try
		{
			int i = 0;
			String[] items = { "Key: 2 => Zoom In, 8 => Zoom Out", "Key: 0 => Find Me", "Key: 6 => next result, 4 => previous" };

			while (!AppState.shuttingDown)
			{
				try
				{
					Thread.sleep(15000L);

					if (canShowHelp())
					{
						showPopup(items[i], 10, 10, "_$HELP_MSG$_", true, true,true);
						i++;
						if (i > items.length - 1)
						{
							i = 0;
						}
					}
				}
				catch (Exception localException1) {}
			}
		}
		catch (Exception localException2) {}
	}

	/**
	 * A hint is allowed only when all four worker loops are blocked waiting, no HTTP request is
	 * active, no other text popup is up, the map is the current screen, and 5 seconds have passed
	 * since both the last input and the last redraw wake-up.
	 */
	private boolean canShowHelp()
	{
		if ((!redrawWaiting) || (!tileWaiting) || (!decodeWaiting) || (!decompressWaiting))
		{
			return false;
		}
		if ((http != null) && (http.getActiveCount() > 0))
		{
			return false;
		}

		if (popups != null) {
			int nPopups = 0;
			try {
				if (popups != null) {
					int i = 0;
					synchronized (this.popups) {
						while (i < this.popups.size()) {
							if ((this.popups.elementAt(i) instanceof TextPopup)) {
								try {
									// The hint itself does not count as another popup.
									if (!((TextPopup) this.popups.elementAt(i)).caption.equalsIgnoreCase("_$HELP_MSG$_")) {
										nPopups++;
										break;
									}
								} catch (Exception localException) {
								}
							}
							i++;
						}
					}
				}
			}catch (Exception ex){return false;}
			if (nPopups > 0) {
				return false;
			}
		}
		try
		{
			if ((midlet == null) || (midlet.state == null) || (midlet.state.map == null) || (!midlet.getDisplay().getCurrent().equals(midlet.state.map)))
			{
				return false;
			}
		}
		catch (Exception ex){return false;}

		if (System.currentTimeMillis() - lastInputTime < 5000L)
		{
			return false;
		}
		if (System.currentTimeMillis() - lastRedrawTime < 5000L)
		{
			return false;
		}

		return true;
	}

	/**
	 * GPS listener: marks the reading invalid, or applies a valid one through applyGpsFix.
	 */
	public final void onResult(unnamed.Animation anim){
		try
		{
			AppState.gpsFix.invalid = (!anim.isValid());

			if (!anim.isValid())
			{
				return;
			}
			applyGpsFix(anim);
		}
		catch (Exception ex) {}
	}

	/**
	 * The queue is made on first use. Each line signals the uploader, which is started when none
	 * runs and uploads have not been stopped.
	 */
	private void queueGpsUpload(String entry)
	{
		try
		{
			if (gpsUploadQueue == null)
			{
				gpsUploadQueue = new Vector(5);
			}
			synchronized (gpsUploadQueue)
			{
				gpsUploadQueue.addElement(entry);
			}
			signalSemaphore(gpsQueueLock);
			if ((gpsUploadThread == null) && (!uploadStopped))
			{
				startGpsUploader();
			}
		}
		catch (Exception localException1) {}
	}

	/**
	 * Returns the oldest queued line, or null when the queue is missing or empty.
	 */
	private String pollGpsUpload(){
		String returnStr=null;
		try
		{
			if ((gpsUploadQueue == null) || (gpsUploadQueue.size() <= 0))
			{
				return null;
			}
			synchronized (gpsUploadQueue)
			{
				returnStr = (String)gpsUploadQueue.elementAt(0);
				gpsUploadQueue.removeElementAt(0);
			}
		}
		catch (Exception ex) {}
		return returnStr;
	}

	/**
	 * Does nothing when an uploader already runs. The semaphore is signalled before start, so the
	 * new loop's first wait passes at once.
	 */
	public final boolean startGpsUploader(){
		if (gpsUploadThread != null)
		{
			return true;
		}
		uploadStopped = false;
		try
		{
			gpsUploadThread = new GpsUploadThread(this);
			signalSemaphore(gpsQueueLock);
			gpsUploadThread.start();
		}
		catch (Exception ex)
		{
			System.out.println("*** GpsUploader starting Error : " + ex.toString());
			gpsUploadThread = null;
			return false;
		}
		return true;
	}

	/**
	 * Sets the stop flag and signals, so a waiting loop wakes and returns. After 50 ms it
	 * interrupts the thread, then drops the queue together with any lines not yet written.
	 */
	private void stopGpsUploader(){
		uploadStopped = true;
		signalSemaphore(gpsQueueLock);
		if (gpsUploadThread != null)
		{
			try
			{
				signalSemaphore(gpsQueueLock);
				Thread.sleep(50L);
				gpsUploadThread.interrupt();
			}
			catch (Exception localException1) {}
			gpsUploadThread = null;
		}
		try
		{
			if (gpsUploadQueue == null) {
				return;
			}
			gpsUploadQueue.removeAllElements();
			gpsUploadQueue = null;
		}
		catch (Exception localException2) {}
	}

	/**
	 * Each wake-up writes all queued lines as records. Once the store holds at least seven
	 * records, it is posted with uploadStoredGps and deleted on success. The loop returns when
	 * shutting down, when GPS is off or when uploads are stopped.
	 */
	public final void runGpsUploadLoop(){
		while ((!AppState.shuttingDown) || (AppState.gpsEnabled) || (!uploadStopped))
		{
			try
			{
				waitSemaphore(gpsQueueLock);
				if ((AppState.shuttingDown) || (!AppState.gpsEnabled) || (uploadStopped))
				{
					return;
				}
				if ((gpsUploadQueue != null) && (gpsUploadQueue.size() > 0))
				{
					String gpsfile = "ValdeDexGCID.store";
					MapCanvas mapCanvas = this;
					try
					{
						byte[] recdata = null;
						boolean rollback = false;
						RecordStore gpsStore = RecordStore.openRecordStore(gpsfile, true);
						String data = null;
						while (mapCanvas.gpsUploadQueue.size() > 0)
						{
							try
							{
								// After a full-store error, old stores are deleted and the same
								// line is written again instead of polling a new one.
								if ((data == null) || (!rollback))
								{
									data = mapCanvas.pollGpsUpload();
								}
								if (data != null)
								{
									recdata = data.getBytes();
									gpsStore.addRecord(recdata, 0, recdata.length);
								}
								rollback = false;
								data = null;
							}
							catch (RecordStoreFullException ex)
							{
								rollback = true;
								mapCanvas.midlet.getController().deleteOldRecordStores(-1);
							}
							catch (Exception ex)
							{
								rollback = false;
							}
						}
						gpsStore.closeRecordStore();
					}
					catch (Exception localException1) {}
				}
				// A missing store counts as -1 and waits like a small one; six stored records plus
				// one new line make seven and trigger the upload.
				int records = countRecords("ValdeDexGCID.store");
				if (records < 7)
				{
					continue;
				}
				if ((AppState.shuttingDown) || (uploadStopped))
				{
					return;
				}
				if (!uploadStoredGps("ValdeDexGCID.store"))
				{
					continue;
				}
				try
				{
					if ((AppState.shuttingDown) || (uploadStopped))
					{
						return;
					}
					RecordStore.deleteRecordStore("ValdeDexGCID.store");
				}
				catch (Exception localException2) {}
			}
			catch (Exception localException3) {}
		}
	}

	/**
	 * Returns -1 when the store cannot be opened, including when it does not exist.
	 */
	private static int countRecords(String filename){
		RecordStore dataStore = null;
		int records = -1;
		try
		{
			dataStore = RecordStore.openRecordStore(filename, false);
			records = dataStore.getNumRecords();
			dataStore.closeRecordStore();
		}
		catch (Exception localException) {}
		return records;
	}

	/**
	 * True only when the reply's Response holds a Message element whose text is SUCCESS, ignoring
	 * case. A null reply, another message or any error returns false, and the caller keeps the
	 * store.
	 */
	private boolean uploadStoredGps(String filename){
		boolean rc = false;
		try
		{
			byte[] response = http.uploadGpsData(filename);
			if (response != null)
			{
				System.out.write(response);
			}
			if (response == null)
			{
				return false;
			}
			try
			{
				org.kxml2.io.KXmlParser results = new org.kxml2.io.KXmlParser();
				ByteArrayInputStream bais = new ByteArrayInputStream(response);
				results.setInput(new InputStreamReader(bais));
				results.next();
				String tagName = null;
				if ((tagName = results.getName()).equals("Response"))
				{
					while (3 != results.next())
					{
						tagName = results.getName();
						if (tagName.equalsIgnoreCase("Message"))
						{
							String msg = results.nextText();
							if (msg.equalsIgnoreCase("SUCCESS"))
							{
								rc = true;
							}
							else
							{
								rc = false;
							}
							break;
						}
					}
				}
				bais.close();
			}
			catch (Exception ex)
			{
				rc = false;
				System.out.println("UploadGpsDataWithCellInfo: Parsing XML" + ex.toString());
			}
		}
		catch (Exception ex)
		{
			rc = false;
			System.out.println("UploadGpsDataWithCellInfo: HTTP POST REQ" + ex.toString());
		}
		return rc;
	}

	/**
	 * Replaces any running refresh thread with a new one.
	 */
	public final void startGpsRefresh(){
		try
		{
			stopGpsRefresh();
			gpsRefreshThread = new GpsRefreshThread(this);
			gpsRefreshThread.start();
		}
		catch (Exception ex)
		{
			gpsRefreshThread = null;
			System.out.println("*** RefreshGPSLocation starting Error : " + ex.toString());
		}
	}

	private void stopGpsRefresh(){
		if (gpsRefreshThread != null)
		{
			try
			{
				gpsRefreshThread.interrupt();
				System.out.println("*** RefreshGPSLocation stopped..");
				gpsRefreshThread = null;
			}
			catch (Exception ex)
			{
				System.out.println("*** RefreshGPSLocation stopping Error : " + ex.toString());
			}
		}
	}

	/**
	 * Polls every 5 seconds and does nothing while find-me is off. With a valid reading of four or
	 * more satellites the location is shown, and on the first such reading the position, time and
	 * cell data are queued for upload when the cell is known. Without one, a status popup follows
	 * the link state, and firstFix is set so the next good reading counts as first again.
	 */
	final void runGpsLoop(){
		try
		{
			boolean firstFlag = true;
			int reportLocation = 0;

			midlet.state.myLocationMarker.location = null;
			signalSemaphore(mapSemaphore);
			unnamed.GpsConnection link;
			if ((connection == null) || ((link = connection.getLink()) == null))
			{
				return;
			}

			while ((AppState.gpsEnabled) || (!AppState.shuttingDown))
			{
				Thread.sleep(5000L);
				if (!AppState.findMeActive)
				{
					continue;
				}
				if (!AppState.gpsEnabled)
				{
					reportLocation = 0;
					continue;
				}
				if (connection != null)
				{
					unnamed.Animation fix = unnamed.GpsConnection.getLocation();
					AppState.gpsFix.invalid = (!fix.isValid());
					if (fix.isValid())
					{
						applyGpsFix(fix);
					}
				}
				if ((!AppState.gpsFix.invalid) && (AppState.gpsFix.satellites >= 4))
				{
					// TRUE is pushed for the first good reading after a loss, and FALSE for each
					// one after it.
					AppState.navStack.push(firstFlag ? Boolean.TRUE : Boolean.FALSE);
					firstFlag = false;
					midlet.state.showLocation(true, String.valueOf(AppState.gpsFix.latitude), String.valueOf(AppState.gpsFix.longitude), true);
					if (firstFix)
					{
						MyLocationController.cache.collectNetworkInfo();
						if ((MyLocationController.cache.network.cellId != null) && (!MyLocationController.cache.network.cellId.equals("")) && (MyLocationController.cache.network.lac != null) && (!MyLocationController.cache.network.lac.equals("")))
						{
							try
							{
								// Queue the GPS fix together with the serving cell for upload
								boolean wasFirstFix = firstFix;
								if (AppState.gpsEnabled)
								{
									MyLocationController.cache.collectNetworkInfo();
									if ((!AppState.cellId.equalsIgnoreCase("")) && (!AppState.lac.equalsIgnoreCase("")))
									{
										// A line is queued only for the first good reading, or
										// when the cell or area differs from the last pair
										// recorded.
										if (AppState.cellId.equalsIgnoreCase("") || AppState.lac.equalsIgnoreCase("")
												|| AppState.cellLat.equalsIgnoreCase("") || AppState.cellLon.equalsIgnoreCase("")
												|| AppState.lastCellId.equalsIgnoreCase("") || AppState.lastAreaCode.equalsIgnoreCase("")
												|| !AppState.lastCellId.equalsIgnoreCase(AppState.cellId)
												|| !AppState.lastAreaCode.equalsIgnoreCase(AppState.lac))
										{
											if (!AppState.gpsEnabled && AppState.retryCount < AppState.maxNetworkRetries && (!AppState.lastCellId.equalsIgnoreCase(AppState.cellId)
													|| !AppState.lastAreaCode.equalsIgnoreCase(AppState.lac)))
											{
												midlet.state.toggleFindMe();
											}
											if (AppState.gpsEnabled)
											{
												if ((connection != null) && (connection.getLink() != null))
												{
													unnamed.Animation fix = unnamed.GpsConnection.getLocation();
													AppState.gpsFix.invalid = (!fix.isValid());
													if (fix.isValid())
													{
														applyGpsFix(fix);
													}
												}
												if ((!AppState.gpsFix.invalid) && (AppState.gpsFix.satellites >= 4))
												{
													try
													{
														if (!"".equals(AppState.cellId) && !"".equals(AppState.lac) && !"".equals(AppState.carrierCode)
																&& !"".equals(AppState.countryCode) && !"".equals(AppState.countryCode) && !"".equals(AppState.cellNetwork)
																&& (wasFirstFix || !AppState.lastCellId.equalsIgnoreCase(AppState.cellId)
																|| !AppState.lastAreaCode.equalsIgnoreCase(AppState.lac)))
														{
															// The timestamp is taken as milliseconds and
															// formatted in GMT.
															Date date = new Date();
															date.setTime(Long.parseLong(AppState.gpsFix.timestamp));
															Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
															calendar.setTime(date);
															// Calendar.MONTH is zero-based, so 1 is added to
															// send the calendar month. No field is padded, so
															// 9 seconds appear as 9.
															String time = new StringBuffer(String.valueOf(calendar.get(Calendar.YEAR)))
																	.append("/").append(String.valueOf(calendar.get(Calendar.MONTH) + 1))
																	.append("/").append(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)))
																	.append(" ").append(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)))
																	.append(":").append(String.valueOf(calendar.get(Calendar.MINUTE)))
																	.append(":").append(String.valueOf(calendar.get(Calendar.SECOND)))
																	.toString();
															// Field order: latitude, longitude, altitude, speed,
															// course, time, cell id, area code, carrier code,
															// country code twice, cell network, a literal 1, an
															// empty field, user id, IMEI, platform, model and
															// device extra.
															queueGpsUpload(new StringBuffer(String.valueOf(AppState.gpsFix.latitude))
																	.append(",").append(AppState.gpsFix.longitude).append(",")
																	.append(AppState.gpsFix.altitude).append(",")
																	.append(AppState.gpsFix.speed).append(",")
																	.append(AppState.gpsFix.course).append(",").append(time)
																	.append(",").append(AppState.cellId).append(",")
																	.append(AppState.lac).append(",").append(AppState.carrierCode)
																	.append(",").append(AppState.countryCode).append(",")
																	.append(AppState.countryCode).append(",").append(AppState.cellNetwork)
																	.append(",1").append(",").append(",")
																	.append(AppState.userId).append(",").append(AppState.imei)
																	.append(",").append(AppState.platform).append(",")
																	.append(AppState.model).append(",").append(AppState.deviceExtra)
																	.toString());
														}
													}
													catch (Exception ex) {}
												}
											}
										}
									}
									else if (AppState.gpsEnabled)
									{
										// With GPS on but no cell id or area code, the current
										// values are recorded as the last pair.
										AppState.lastAreaCode = AppState.lac;
										AppState.lastCellId = AppState.cellId;
									}
								}
							}
							catch (Exception ex) {}
							firstFix = false;
						}
						reportLocation = 10;
					}
					continue;
				}
				firstFlag = true;
				if (++reportLocation >= 1)
				{
					try
					{
						// Link state 1 shows the satellite search, with the count when it is
						// known; states 2 and 3 show out of range.
						switch (link.getState())
						{
						case 1:
							String satellites = (AppState.gpsFix.satellites > 0) ? String.valueOf(AppState.gpsFix.satellites) : "";
							showPopup("Searching satellites...".concat(satellites), 1, 2, "_$MY_LOC_POPUP_ID$_", false, false,false);
							break;
						case 2:
							showPopup("GPS Satellite out of range!", 1, 1, "_$MY_LOC_POPUP_ID$_", false, false,false);
							break;
						case 3:
							showPopup("GPS Satellite out of range!", 1, 1, "_$MY_LOC_POPUP_ID$_", false, false,false);
							break;
						default:
							break;
						}
					}
					catch (Exception ex)
					{
					}
					reportLocation = 0;
				}
				firstFix = true;
				midlet.state.myLocationMarker.location = null;
			}
		}
		catch (Exception ex){}
	}

	/**
	 * Copies a reading into AppState.gpsFix only when it has four or more satellites, otherwise
	 * marks it invalid. Altitude, speed and course are cut to whole numbers and stored as short,
	 * so an altitude of 123.7 becomes 123.
	 */
	public static void applyGpsFix(unnamed.Animation anim)
	{
		if (anim == null)
			return;
		try
		{
			unnamed.AccuracyCoordinates coords = null;

			if ((coords = anim.getCoordinates()) == null)
			{
				return;
			}
			if (coords.getSatellites() >= 4)
			{
				AppState.gpsFix.latitude = coords.getLatitude();
				AppState.gpsFix.longitude = coords.getLongitude();
				AppState.gpsFix.satellites = coords.getSatellites();
				AppState.gpsFix.altitude = (short)(int)coords.getAltitude();
				AppState.gpsFix.speed = (short)(int)anim.getSpeed();
				AppState.gpsFix.course = (short)(int)anim.getCourse();
				AppState.gpsFix.timestamp = String.valueOf(anim.getTimestamp());
			}
			else
			{
				AppState.gpsFix.invalid = true;
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Each signal takes at most one tile from loadingQueue, reads its bytes from tileStorage,
	 * passes it to decompressQueue in state 1 and wakes the decompress loop. A read failure marks
	 * the tile unavailable (4). An empty queue goes back to waiting without a signal.
	 */
	static void runDecodeLoop(MapCanvas mapCanvas)
	{
		while (!mapCanvas.stopped)
		{
			try
			{
				mapCanvas.decodeWaiting = true;
				waitSemaphore(mapCanvas.loadSemaphore);
				mapCanvas.decodeWaiting = false;
				if (AppState.shuttingDown)
				{
					return;
				}
				MapTile tile = null;
				try
				{
					synchronized (mapCanvas.loadingQueue)
					{
						if (mapCanvas.loadingQueue.size() == 0) {
							continue;
						}
						tile = (MapTile)mapCanvas.loadingQueue.firstElement();
						mapCanvas.loadingQueue.removeElementAt(0);
					}
					mapCanvas.tileStorage.loadTile(tile);
					tile.state = 1;
					synchronized (mapCanvas.decompressQueue)
					{
						mapCanvas.decompressQueue.addElement(tile);
					}
				}
				catch (Exception ex)
				{
					if (null != tile)
					{
						tile.state = 4;
					}
				}
				signalSemaphore(mapCanvas.decompressSemaphore);
			}
			catch (Exception ex) {}
		}
	}
}
