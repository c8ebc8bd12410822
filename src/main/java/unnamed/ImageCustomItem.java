/*
 * Sizes a CustomItem to its image. The image's width and height serve as both the minimum and the
 * preferred content size, or zero when there is no image. Width and height hints are ignored.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A form item that paints only its image.
 */
public final class ImageCustomItem extends CustomItem {
    public Image image = null;

    public ImageCustomItem(Image img) {
        super("");
        this.image = img;
    }

    protected final int getMinContentWidth() {
        return this.image != null ? this.image.getWidth() : 0;
    }

    protected final int getMinContentHeight() {
        return this.image != null ? this.image.getHeight() : 0;
    }

    protected final int getPrefContentWidth(int hint) {
        return this.image != null ? this.image.getWidth() : 0;
    }

    protected final int getPrefContentHeight(int hint) {
        return this.image != null ? this.image.getHeight() : 0;
    }

    /**
     * The image is drawn at the top-left origin, unscaled, whatever size w and h give.
     */
    protected final void paint(Graphics g, int w, int h) {
        if (this.image != null)
            g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each traversal call fires a state-change notification. Returning false means the item does
     * no internal traversal and does not hold focus.
     */
    public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        notifyStateChanged();
        return false;
    }
}
