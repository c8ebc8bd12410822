package org.valdedex.src;

import java.util.Vector;

/**
 * Holds the map and the device data, and puts the user's location and the listings on the map.
 */
public final class MyLocationController {

    /**
     * Where the map opens before any location is known.
     */
    private static final double START_LATITUDE = 12.9716;
    private static final double START_LONGITUDE = 77.5946;

    public static DeviceInfoCollector cache;

    public MapCanvas map;

    public MyLocationMarker myLocationMarker;

    /**
     * Set when a GPS link starts.
     */
    public boolean autoZoom;

    private final StreetSmart midlet;

    public MyLocationController(StreetSmart midlet) {
        this.midlet = midlet;
        cache = new DeviceInfoCollector();
        cache.collectDeviceInfo();
        cache.collectNetworkInfo();
    }

    /**
     * Builds the map canvas with its tile source and commands, centred on the start point, lets
     * it download tiles, and shows Find Me's state in the settings list. With Find Me on, the
     * my-location marker is made at once, as Start Find Me makes it.
     */
    public final void initMap() {
        map = new MapCanvas(midlet);
        if (AppState.findMeActive) {
            myLocationMarker = new MyLocationMarker(map);
            myLocationMarker.visible = true;
        }
        map.settingsItems[1] = AppState.findMeActive ? "Stop Find Me" : "Start Find Me";
        map.setTileSource(new TileCache(midlet));
        map.setCenter(new GeoCoordinate(START_LATITUDE, START_LONGITUDE));
        map.resetTileDownloads(true);
        map.initCommands();
        map.setCommandListener(map);
        new LoginThread(this).start();
    }

    /**
     * Moves the my-location marker to latitude, longitude and, with centre, the map onto it. Text
     * that is not a number changes nothing.
     */
    public final void showLocation(boolean centre, String latitude, String longitude, boolean fromGps) {
        GeoCoordinate at;
        try {
            at = new GeoCoordinate(Double.parseDouble(latitude), Double.parseDouble(longitude));
        } catch (Exception e) {
            return;
        }
        AppState.gpsLatitude = latitude;
        AppState.gpsLongitude = longitude;
        if (myLocationMarker == null) {
            myLocationMarker = new MyLocationMarker(map);
        }
        myLocationMarker.location = at;
        myLocationMarker.visible = true;
        if (centre) {
            map.setCenter(at);
        }
        MapCanvas.signalSemaphore(map.mapSemaphore);
        map.repaint();
    }

    /**
     * Locates the user while Find Me is on: a GPS fix when GPS runs and has one, else the cell
     * position from the server. Nothing happens while the map is still being built.
     */
    public final void toggleFindMe() {
        if (!AppState.findMeActive || map == null) {
            return;
        }
        LocationFix fix = AppState.gpsFix;
        if (AppState.gpsEnabled && !fix.invalid && fix.satellites >= 4) {
            showLocation(true, String.valueOf(fix.latitude), String.valueOf(fix.longitude), true);
        } else if (AppState.checkReady()) {
            map.http.requestLocationSettings(false);
        }
    }

    /**
     * Puts the listings on the map. With addMarkers each listing with a position gets a fresh
     * marker; with fitAll the map zooms to show them all; otherwise, unless keepView, the map
     * centres on the current listing (AppState.pendingCount) and selects it.
     */
    public final void showListings(Vector listings, boolean fitAll, boolean addMarkers, boolean keepView) {
        if (addMarkers) {
            map.removeMarkers();
        }
        double north = -90, south = 90, east = -180, west = 180;
        int placed = 0;
        for (int i = 0; i < listings.size(); i++) {
            ConfigData listing = (ConfigData) listings.elementAt(i);
            GeoCoordinate at;
            try {
                at = new GeoCoordinate(Double.parseDouble(listing.latitude), Double.parseDouble(listing.longitude));
            } catch (Exception e) {
                continue;
            }
            if (addMarkers) {
                new ListingMarker(map, listing, at);
            }
            north = Math.max(north, at.latitude);
            south = Math.min(south, at.latitude);
            east = Math.max(east, at.longitude);
            west = Math.min(west, at.longitude);
            placed++;
        }
        if (placed == 0) {
            return;
        }
        if (fitAll) {
            map.zoomToFit(new BoundingBox(north, east, south, west), true);
            map.setCenterPoint(new GeoCoordinate((north + south) / 2, (east + west) / 2));
        } else if (!keepView && AppState.pendingCount >= 0 && AppState.pendingCount < listings.size()) {
            ConfigData current = (ConfigData) listings.elementAt(AppState.pendingCount);
            try {
                map.selectedName = current.title;
                map.setMarkerSelected(current.index);
                map.setCenterPoint(new GeoCoordinate(Double.parseDouble(current.latitude),
                        Double.parseDouble(current.longitude)));
            } catch (Exception e) {
            }
        }
        MapCanvas.signalSemaphore(map.mapSemaphore);
    }
}
