package org.valdedex.src;

import javax.microedition.lcdui.Graphics;

/**
 * The user's position on the map: a dot inside a ring.
 */
final class MyLocationMarker extends BaseCanvas {

    public boolean visible;

    public GeoCoordinate location;

    MyLocationMarker(MapView map) {
        super(map);
    }

    public final void paint(Graphics g) {
        GeoCoordinate at = location;
        if (!visible || at == null) {
            return;
        }
        IntPoint p = overlay.getScreenPoint(at);
        if (p.isZero()) {
            return;
        }
        g.setColor(0x3366FF);
        g.drawArc(p.x - 10, p.y - 10, 20, 20, 0, 360);
        g.fillArc(p.x - 4, p.y - 4, 8, 8, 0, 360);
    }

    public final void paintOverlay(Graphics g, int width) {
        paint(g);
    }
}
