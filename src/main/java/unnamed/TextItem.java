/*
 * A Widget that shows a single text and starts hidden. ItemList builds one per row text and uses
 * getTextWidth and getHeight to lay rows out and size their outlines.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget
{
    public final int getTextWidth()
    {
        return textWidth;
    }

    public final int getHeight()
    {
        // Reports the height of the text itself, not the widget's bounds; ItemList.getItemHeight
        // and drawTextItem add these heights together.
        return textHeight;
    }

    public final void setForeground(int color)
    {
        super.setForeground(color);
    }

    public final void setText(String text)
    {
        super.setText(text);
    }

    public final String getText()
    {
        return super.getText();
    }

    public final void paint(Graphics g)
    {
        super.paintText(g, true);
    }

    public TextItem(int type, Display display, int itemWidth, int itemHeight)
    {
        // Unlike ImageWidget and ItemList, the type argument is passed on to the superclass.
        super(type, display, 2, itemWidth, itemHeight);
        visible = false;
    }
}
