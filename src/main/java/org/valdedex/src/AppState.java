/*
 * Holds the application's shared state as static fields, read and written directly by the other
 * classes. init sets the defaults and must run before checkReady, which reads the cell fields as
 * non-null strings. checkReady asks MyLocationController.cache to collect network data only when
 * the previous check had failed. After that it re-derives the ready flag from the four cell
 * fields.
 */
package org.valdedex.src;

import java.util.Stack;
import java.util.Vector;

final public class AppState
{
    /**
     * Set only by init and checkReady. It records the result of the last check, so it can turn
     * false again after being true.
     */
    private static boolean ready;
    
    public static Stack navStack;
    
    public static boolean busy;
    /**
     * Volatile because another thread can write it while the UI reads it.
     */
    public static volatile int progress;
    public static int pageIndex = 0;
    public static int pageCount = 0;
    public static int retryCount;
    
    public static int defaultZoom;
    public static volatile boolean gpsEnabled;
    public static float searchRadius;
    public static boolean showMap;
    
    public static String lastError = "";
    public static boolean dirty;
    
    public static Vector cachedItems;

    public static String version;
    public static String appKey;
    public static String deviceKey;
    public static String clientVersion;
    public static String serverVersion;
    public static String label;
    public static volatile boolean loading;
    public static boolean debug;
    public static volatile String imei;
    public static volatile String cellId;
    public static volatile String lac;
    public static volatile String countryCode;
    public static volatile String carrierCode;
    public static volatile String cellNetwork;
    private static volatile boolean configLoaded;
    public static volatile boolean online;
    public static volatile LocationFix gpsFix;
    public static volatile boolean locating;
    public static volatile boolean tracking;
    public static String manufacturer;
    public static String model;
    public static String deviceExtra;
    public static String platform;
    public static String platformName;
    public static volatile String searchText;
    public static volatile String statusText;
    public static volatile String errorText;
    public static volatile String pendingText;
    public static volatile String helpText;
    public static volatile String resultText;
    public static boolean firstRun;
    public static Vector listings;
    public static Vector suggestions;
    public static Vector recentItems;
    public static int pendingCount;
    public static boolean showHints;
    public static GeoCoordinate lastLocation;
    public static volatile boolean shuttingDown;
    public static boolean showTerms;
    public static boolean findMeActive;
    public static boolean versionCheckFlag;
    public static boolean gpsSupported = true;
    public static boolean installPromptShown;
    public static boolean trackingStarted;
    public static boolean networkErrorShown;
    public static boolean searching;
    public static boolean nearMeSelected;
    public static boolean skipAutoLogin;
    public static int maxNetworkRetries;
    public static int totalResults;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static String appDownloadLink = "";
    public static String mapDownloadLink = "";
    public static String cellLat = "";
    public static String cellLon = "";
    public static String cellLatText = "";
    public static String cellLonText = "";
    public static String gpsLatitude = "";
    public static String gpsLongitude = "";
    public static String lastAreaCode = "";
    public static String lastCellId = "";
    public static String userId = "";
    public static String userName = "";
    public static String password = "";
    public static String footer = "";
    public static Vector searchHistory;
    public static Vector mobileHistory;
    public static Vector emailHistory;

    /**
     * Returns whether cell ID, LAC and both network codes are known,
     * refreshing the location cache first when they were not.
     */
    public static boolean checkReady(){
    	// After init, ready is true, so the first call skips the refresh. For example, with cellId
    	// still "", that call returns false, and the next call refreshes before testing.
    	if(!AppState.ready){
    		try {
    			// Any exception thrown while refreshing is swallowed, and the check below still
    			// runs on the current field values.
    			if(MyLocationController.cache != null){
    				MyLocationController.cache.collectNetworkInfo();
    			}
    		} catch (Exception e) {
    		}
    	}
    	// An empty string in any one of the four fields makes the result false. A blank but
    	// non-empty value such as " " counts as known here.
    	if(AppState.cellId.equals("") || AppState.lac.equals("") || 
    			AppState.carrierCode.equals("") || AppState.countryCode.equals("")){
    		AppState.ready = false;
    	}else{
    		AppState.ready = true;
    	}
    	return AppState.ready;
    }
    
    /**
     * Resets all state to its defaults.
     */
    public static void init() {
        // Fields not assigned here, such as userId, password, footer, lastError and the download
        // links, keep whatever value they already hold.
        busy = false;
        pageIndex = 0;
        pageCount = 0;
        retryCount = 0;

        version = "1.0.0.13";
        appKey = "";
        deviceKey = "";
        // Both version fields start equal to the local version string.
        clientVersion = version;
        serverVersion = version;
        loading = false;
        debug = false;
        imei = "";
        cellId = "";
        lac = "";
        countryCode = "";
        carrierCode = "";
        cellNetwork = "";
        configLoaded = false;
        online = false;
        // A fresh fix starts at latitude and longitude 0, with altitude, speed and course at -1.
        gpsFix = new LocationFix();
        locating = false;
        tracking = false;
        manufacturer = "";
        model = "";
        deviceExtra = "";
        platform = "";
        platformName = "BLACKBERRY";
        searchText = "";
        statusText = "";
        errorText = "";
        pendingText = "";
        helpText = "";
        searchRadius = 500.0f;
        resultText = "";
        firstRun = true;
        listings = new Vector();
        suggestions = new Vector();
        recentItems = new Vector();
        pendingCount = 0;
        showHints = true;
        lastLocation = null;
        // Set to true even though the cell fields are reset to "" just above. The next checkReady
        // therefore returns false without refreshing.
        ready = true;
        navStack = new Stack();
        dirty = false;
        progress = 0;
        defaultZoom = 7;
        gpsEnabled = true;
        showMap = true;
        cachedItems = new Vector();
        shuttingDown = false;
        maxNetworkRetries = 5;
        searchHistory = new Vector();
        mobileHistory = new Vector();
        emailHistory = new Vector();
    }

    
}
