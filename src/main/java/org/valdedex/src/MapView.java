/*
 * A map view that reports zoom, size, image and tile source, and converts geographic coordinates
 * to screen points.
 */
package org.valdedex.src;

import javax.microedition.lcdui.Image;

public interface MapView {

	void setListener(BaseCanvas listener);

	int getZoom();

	TileStorage getTileSource();

	Image getImage();

	int getWidth();

	int getHeight();

	IntPoint getScreenPoint(final GeoCoordinate location);

	IntPoint mapToScreen(final GeoCoordinate center, final boolean fullMap);

}
