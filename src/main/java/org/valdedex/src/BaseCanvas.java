package org.valdedex.src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Canvas that registers itself as the listener of its MapView on creation.
public abstract class BaseCanvas extends Canvas {
    protected MapView overlay;

    public BaseCanvas(MapView overlay) {
        this.overlay = overlay;
        // Runs before subclass constructors, so a callback arriving now sees unset subclass
        // fields.
        this.overlay.setListener(this);
    }

    public abstract void paint(Graphics g);

    public abstract void paintOverlay(Graphics g, int width);
}
