/*
 * A Widget that paints only its background and foreground lines; calling setForeground on it also
 * marks it not visible.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Label
        extends Widget {
    public final void resetColor(int i) {
        // Goes straight to the superclass, so visibility is left unchanged.
        super.setForeground(0);
    }

    public final void paint(Graphics g) {
        super.paintBackground(g);
    }

    public Label(int orientation, Display display, int maxWidth, int maxHeight) {
        super(0, display, 5, maxWidth, maxHeight);
    }

    public final void setForeground(int n) {
        super.setForeground(n);
        this.visible = false;
    }
}
