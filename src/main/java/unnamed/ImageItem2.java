package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class ImageItem2 extends CustomItem {
    public Image image = null;

    public ImageItem2(Image img) {
        super("");
        this.image = img;
    }

    /**
     * The size follows the image, and without one the item reports 0 by 0.
     */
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

    protected final void paint(Graphics g, int w, int h) {
        // Anchor 20 is TOP|LEFT, so the image is drawn from the item's top-left corner.
        if (this.image != null)
            g.drawImage(this.image, 0, 0, 20);
    }

    /**
     * Returning false means the item takes no internal traversal. Each pass only signals a state
     * change.
     */
    public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        ((Item) this).notifyStateChanged();
        return false;
    }
}
