package org.valdedex.src;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A listing's pin on the map, numbered like the results list; the selected one shows its title.
 */
final class ListingMarker extends BaseCanvas {

    public ConfigData data;

    public boolean showLabel;

    private final GeoCoordinate location;

    private boolean selected;

    ListingMarker(MapView map, ConfigData listing, GeoCoordinate location) {
        super(map);
        this.data = listing;
        this.location = location;
    }

    final int getIndex() {
        return data.index;
    }

    final String getSubtitle() {
        return data.title;
    }

    final boolean isSelected() {
        return selected;
    }

    final void setSelected(boolean selected) {
        this.selected = selected;
        this.showLabel = selected;
    }

    public final void paint(Graphics g) {
        paintOverlay(g, overlay.getWidth());
    }

    /**
     * Draws the pin with its number and, when selected or labelled, the title beside it, kept
     * inside width.
     */
    public final void paintOverlay(Graphics g, int width) {
        IntPoint p = overlay.getScreenPoint(location);
        if (p.isZero()) {
            return;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        String number = String.valueOf(getIndex() + 1);
        int w = font.stringWidth(number) + 6;
        int h = font.getHeight() + 2;
        g.setColor(selected ? 0xCC0000 : 0x0033CC);
        g.fillRect(p.x - w / 2, p.y - h - 4, w, h);
        g.fillTriangle(p.x - 3, p.y - 5, p.x + 3, p.y - 5, p.x, p.y);
        g.setColor(0xFFFFFF);
        g.drawString(number, p.x, p.y - h - 3, Graphics.TOP | Graphics.HCENTER);
        if (selected || showLabel) {
            String title = getSubtitle();
            int tw = font.stringWidth(title) + 4;
            int x = Math.max(0, Math.min(p.x + w / 2 + 2, width - tw));
            g.setColor(0xFFFFE0);
            g.fillRect(x, p.y - h - 4, tw, h);
            g.setColor(0x000000);
            g.drawRect(x, p.y - h - 4, tw - 1, h - 1);
            g.drawString(title, x + 2, p.y - h - 3, Graphics.TOP | Graphics.LEFT);
        }
    }
}
