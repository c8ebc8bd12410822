/*
 * A Widget that paints only its image and starts hidden; ItemList builds one around each icon
 * every time it paints a row.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ImageWidget extends Widget
{
    public final void setImageAlign(int align)
    {
        super.setImageAlign(align);
    }

    public final void paint(Graphics g)
    {
        super.paintImage(g, true);
    }

    public ImageWidget(int type, Display display, int itemWidth, int itemHeight)
    {
        // The type argument is not used; the superclass always receives 0.
        super(0, display, 1, itemWidth, itemHeight);
        visible = false;
    }
}
