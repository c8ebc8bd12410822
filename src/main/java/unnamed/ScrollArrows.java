/*
 * Draws up, down, left and right arrow images inside a small box whose bottom-right corner is set
 * by setBounds. paint draws an arrow for each flag set, but only while visible is true. Each image
 * is loaded through ConfigStore.loadImage on every paint, and a failed load is printed and
 * skipped, so the other arrows are still drawn.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.valdedex.src.ConfigStore;

public final class ScrollArrows
{
    int left;
    private int top;
    int right;
    private int bottom;
    boolean visible;
    private byte arrowFlags;

    // Orientation 1 is vertical, anything else horizontal.
    public final void setBounds(int rightEdge, int bottomEdge, byte orientation)
    {
        right = rightEdge;
        bottom = bottomEdge;
        if(1 == orientation)
        {
            // A vertical box is 20 wide and 26 tall; for example, right 161 and bottom 199 give
            // left 141 and top 173.
            left = right - 20;
            top = bottom - 26;
        } else
        {
            left = right - 26;
            top = bottom - 20;
        }
    }

    // Flags: 1 up, 2 down, 4 left, 8 right.
    public final void paint(Graphics g, byte flags)
    {
        arrowFlags = flags;
        if(visible)
        {
            // These centres split the box between the two arrows of a pair.
            int centerX = left + (right - left) / 2;
            int centerY = top + (bottom - top) / 2;
            if((arrowFlags & 1) != 0)
                try
                {
                    Image image = 
                        ConfigStore.loadImage("/Up.png");
                    // With both vertical arrows, up sits at the top and down at centerY + 1; up
                    // alone drops into the lower half. For example, top 173 and bottom 199 give
                    // centerY 186, so the lower arrow starts at 187.
                    if((arrowFlags & 2) != 0)
                        g.drawImage(image, left, top, 20);
                    else
                        g.drawImage(image, left, centerY + 1, 20);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            if((arrowFlags & 2) != 0)
                try
                {
                    g.drawImage(ConfigStore.loadImage("/Down.png"), left, centerY + 1, 20);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            if((arrowFlags & 4) != 0)
                try
                {
                    Image image = 
                        ConfigStore.loadImage("/Left.png");
                    // Left and right share the box the same way: left moves to centerX + 1 when it
                    // is alone.
                    if((arrowFlags & 8) != 0)
                        g.drawImage(image, left, top, 20);
                    else
                        g.drawImage(image, centerX + 1, top, 20);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            if((arrowFlags & 8) != 0)
                try
                {
                    g.drawImage(ConfigStore.loadImage("/Right.png"), centerX + 1, top, 20);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
        }
    }

    public ScrollArrows(Display display)
    {
        right = 0;
        top = 0;
        left = 0;
        bottom = 0;
        // Visible by default; ItemList.paint sets this before each draw.
        visible = true;
    }
}
