/*
 * Keeps a vector of ListItem rows and paints them as a bordered, vertically scrolling list with
 * one highlighted selection. Rows are built by addItem from icon indexes into a shared ImageList
 * and from TextItem widgets. initialize must run before items are added, since it creates the
 * vector, and an ImageList must be set before rows with icons are measured or painted.
 * moveSelection only changes selectedIndex. The next paint scrolls from the lastVisibleIndex
 * recorded by the previous paint, lays out each row from left to right, and chooses which
 * ScrollArrows to show.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList extends Widget
{
    /**
     * Stays null until initialize, and addItem, removeItem and clearItems use it without a null
     * check.
     */
    private Vector items = null;
    /**
     * Kept in step with the vector by addItem, removeItem and clearItems; moveSelection and paint
     * use it instead of items.size().
     */
    private int itemCount;
    /**
     * Top of the last row drawn by paint, used afterwards to tell whether that row is cut off at
     * the bottom edge.
     */
    private int rowY;
    private int selectedIndex;
    /**
     * Index of the first row drawn; only paint changes it.
     */
    private int scrollIndex = 0;
    /**
     * Last row whose bottom lay inside the list on the previous paint, or -1 before the first
     * paint.
     */
    private int lastVisibleIndex;
    private int selectedBgColor;
    private int selectedFgColor;
    /**
     * Source of every icon; rows store indexes into it, not images.
     */
    private ImageList imageList;
    private Display display;
    /**
     * When true, paint draws each row's hitArea as a one-pixel line under the row.
     */
    private boolean hitAreasVisible;
    private ScrollArrows scrollBar;
    /**
     * Once set, paint stops filling the selected row and stops pushing colors into the row
     * widgets, so they keep their current colors.
     */
    private boolean frozen;
    /**
     * Enables the dotted outline drawn around each row.
     */
    private boolean showOutline;
    /**
     * When true the outline spans the visible width; otherwise it ends just past the row's text.
     */
    private boolean fixedWidth;

    // The argument is ignored; the list always becomes frozen.
    public final void freeze(boolean value)
    {
        frozen = true;
    }

    public final void initialize(Display currentDisplay)
    {
        // The vector and arrows are created only once, so calling this again keeps existing items,
        // but the selection colors are read again from display colors 2 and 3 each time.
        if(items == null)
            items = new Vector();
        if(scrollBar == null)
            scrollBar = new ScrollArrows(currentDisplay);
        selectedBgColor = currentDisplay.getColor(2);
        selectedFgColor = currentDisplay.getColor(3);
    }

    public final void setImageList(ImageList list)
    {
        imageList = list;
    }

    public final ImageList getImageList()
    {
        return imageList;
    }

    // The second index argument is ignored; the second icon is never set from here.
    public final boolean addItem(Display itemDisplay, int iconIndex, int secondIndex, 
            int trailingIconIndex, String primary, String secondary, boolean inline)
    {
        // A ListItem is created on the first non-negative index or non-null text, so a call with
        // every index negative and both texts null adds nothing and returns false.
        boolean added = false;
        int secondIconIndex = -1;
        ListItem item = null;
        if(iconIndex >= 0)
        {
            item = new ListItem(this);
            item.iconIndex = iconIndex;
        }
        if(secondIconIndex >= 0)
        {
            if(item == null)
                item = new ListItem(this);
            item.secondIconIndex = secondIconIndex;
        }
        if(trailingIconIndex >= 0)
        {
            if(item == null)
                item = new ListItem(this);
            item.trailingIconIndex = trailingIconIndex;
        }
        if(primary != null)
        {
            if(item == null)
                item = new ListItem(this);
            // Each text gets its own TextItem sized to the whole list and placed at the list
            // origin; paint sets its real bounds for each row.
            item.primaryText = new TextItem(0, itemDisplay, width, height);
            item.primaryText.setText(primary);
            item.primaryText.setOrigin(x, y);
        }
        if(secondary != null)
        {
            if(item == null)
                item = new ListItem(this);
            item.secondaryText = 
                new TextItem(0, itemDisplay, width, height);
            item.secondaryText.setText(secondary);
            item.secondaryText.setOrigin(x, y);
        }
        if(item != null)
        {
            item.inline = inline;
            // The hit area is a Label with its color reset to 0 that paint uses as the row
            // separator.
            item.hitArea = new Label(0, itemDisplay, width, height);
            item.hitArea.resetColor(0);
            item.hitArea.setOrigin(x, y);
        }
        if(item != null)
        {
            // itemCount grows only here, together with the vector.
            items.addElement(item);
            added = true;
            itemCount = itemCount + 1;
        }
        return added;
    }

    public final boolean addItem(Display itemDisplay, int iconIndex, 
            String primary, String secondary, boolean inline)
    {
        return addItem(itemDisplay, iconIndex, -1, -1, primary, secondary, false);
    }

    public final boolean addItem(Display itemDisplay, int iconIndex, 
            String primary)
    {
        return addItem(itemDisplay, iconIndex, -1, -1, primary, null, false);
    }

    /**
     * This overload always marks the secondary text as inline, drawn beside the primary text.
     */
    public final boolean addItem(Display itemDisplay, String primary, 
            String secondary, boolean inline)
    {
        return addItem(itemDisplay, -1, -1, -1, primary, secondary, true);
    }

    public final boolean addItem(Display itemDisplay, String primary, 
            String secondary)
    {
        return addItem(itemDisplay, -1, -1, -1, primary, secondary, false);
    }

    public final boolean addItem(Display itemDisplay, String primary)
    {
        return addItem(itemDisplay, -1, -1, -1, primary, null, false);
    }

    public final boolean addItem(Display itemDisplay, int iconIndex)
    {
        // Adds a row that shows only an icon.
        return addItem(itemDisplay, iconIndex, -1, -1, null, null, false);
    }

    public final boolean removeItem(int index)
    {
        boolean removed = false;
        // An index at or past the end returns false and changes nothing; selectedIndex and
        // scrollIndex are not adjusted after a removal.
        if(index < items.size())
        {
            items.removeElementAt(index);
            removed = true;
            itemCount = itemCount - 1;
        }
        return removed;
    }

    public final boolean clearItems()
    {
        // Only the rows and count are reset; selectedIndex and scrollIndex keep their values.
        items.removeAllElements();
        itemCount = 0;
        return true;
    }

    // Part 0 is the primary text, part 1 the secondary text.
    public final TextItem getItemPart(int index, int part)
    {
        // Returns null for an index out of range or for any part other than 0 or 1.
        TextItem text = null;
        ListItem item;
        if(index >= 0 && index < items.size())
            if((item = (ListItem)items.elementAt(index)) != null)
                if(0 == part)
                    text = item.primaryText;
                else if(1 == part)
                    text = item.secondaryText;
        return text;
    }

    public final int getItemCount()
    {
        return itemCount;
    }

    public final void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final ListItem getItem(int index)
    {
        ListItem item = null;
        if(items != null && index >= 0 && index < items.size())
            item = (ListItem)items.elementAt(index);
        return item;
    }

    private int getItemHeight(int index)
    {
        // A missing row gives -1. Otherwise the height is 1 plus the primary height, plus the
        // secondary height and 3 when it is not inline; a taller icon raises the height to the
        // icon height plus 1. For example, texts 12 and 10 high give 1 + 12 + 13 = 26, a 30-pixel
        // icon makes it 31, and a 20-pixel icon leaves 26.
        int itemHeight = -1;
        ListItem item = getItem(index);
        if(item != null)
        {
            itemHeight = 1;
            if(item.primaryText != null)
                itemHeight += item.primaryText.getHeight();
            if(item.secondaryText != null && !item.inline)
                itemHeight += item.secondaryText.getHeight() + 3;
            Image image;
            if(item.iconIndex >= 0)
                if((image = imageList.getImage(item.iconIndex)) != null)
                    if(image.getHeight() > itemHeight)
                        itemHeight = image.getHeight() + 1;
            if(item.secondIconIndex >= 0)
                if((image = 
                    imageList.getImage(item.secondIconIndex)) != null)
                    if(image.getHeight() > itemHeight)
                        itemHeight = image.getHeight() + 1;
        }
        return itemHeight;
    }

    // Direction 6 moves the selection down, 1 moves it up.
    public final boolean moveSelection(int direction)
    {
        // Returns false at either end, so a caller can tell the key had no effect; for example,
        // with 5 items and selection 4, direction 6 returns false.
        boolean moved = true;
        if(6 == direction && 
                selectedIndex < itemCount - 1)
            selectedIndex = selectedIndex + 1;
        else if(1 == direction && 
                selectedIndex > 0)
            selectedIndex = selectedIndex - 1;
        else
            moved = false;
        return moved;
    }

    private int drawImageItem(Graphics g, int left, int top, 
            int bgColor, int itemHeight, ImageWidget image)
    {
        // The icon gets a one-pixel gap on each side, so the returned x is left plus image width
        // plus 2; for example, left 3 and a 16-pixel icon draw at 4 and return 21.
        left++;
        image.setBounds(left, top, image.getImageWidth(), itemHeight);
        image.setImageAlign(6);
        left += image.getImageWidth() + 1;
        if(!frozen)
            if(!noBackground)
                image.setBackground(bgColor);
        image.setBordered(false);
        image.paint(g);
        return left;
    }

    private int drawTextItem(Graphics g, int left, int top, 
            int textWidth, int itemHeight, int bgColor, int fgColor, int align, 
            TextItem text)
    {
        text.setBounds(left, top, textWidth, itemHeight);
        text.setImageAlign(4 | align);
        // The returned y is the text top plus the text height plus 4, and paint uses it to place a
        // non-inline secondary text under the primary; for example, top 10 and height 12 give 26.
        top = top + text.getHeight();
        top += 4;
        if(!frozen)
        {
            if(!noBackground)
                text.setBackground(bgColor);
            text.setForeground(fgColor);
        }
        text.setBordered(false);
        text.paint(g);
        return top;
    }

    private ImageWidget loadImageItem(int index)
    {
        // A fresh widget is built on every call and placed at the list origin; an index with no
        // image returns null.
        ImageWidget item = null;
        Image image;
        if((image = imageList.getImage(index)) != null)
        {
            item = new ImageWidget(0, display, width, height);
            item.setImage(image);
            item.setOrigin(x, y);
        }
        return item;
    }

    public final void paint(Graphics g)
    {
        // With a border, the rows start 2 pixels below the top edge.
        int top = y;
        int visibleWidth = width;
        int visibleHeight = height;
        if(bordered)
            top += 2;
        // The caller's clip is saved here and restored at the end, so narrowing it to the list
        // does not affect later drawing.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        // The drawn area is cut to the Widget's maxWidth and maxHeight; for example, x 100 and
        // width 200 with maxWidth 240 leave a visible width of 140.
        if(x + visibleWidth > maxWidth)
            visibleWidth = maxWidth - x;
        if(y + visibleHeight > maxHeight)
            visibleHeight = maxHeight - y;
        g.setClip(x, y, visibleWidth, visibleHeight);
        g.setColor(background);
        if(!noBackground)
            g.fillRect(x, y, visibleWidth, visibleHeight);
        // Scroll so that the selected item stays visible.
        if(-1 < lastVisibleIndex && 
                selectedIndex >= lastVisibleIndex)
        {
            // Scrolling uses lastVisibleIndex from the previous paint. With lastVisibleIndex 4 and
            // the selection on 6, the last of 7 rows, scrollIndex grows by 2. A selection above
            // scrollIndex makes the following loop lower scrollIndex until the two are equal.
            if(lastVisibleIndex < selectedIndex && 
                    selectedIndex == itemCount - 1)
                scrollIndex = scrollIndex + 
                    (selectedIndex - lastVisibleIndex);
            else if(lastVisibleIndex != 0 && 
                    selectedIndex > lastVisibleIndex)
                scrollIndex = scrollIndex + 
                    (selectedIndex - lastVisibleIndex);
        }
        else if(selectedIndex < scrollIndex)
            for(; selectedIndex < scrollIndex; 
                    scrollIndex = scrollIndex - 1)
                ;

        // Rows are drawn from scrollIndex while their top is above the bottom edge, so the last
        // row may be partly clipped.
        for(int index = scrollIndex; top < y + height && 
                    index < itemCount; index++)
        {
            rowY = top;
            boolean selected = index == selectedIndex;
            int rowTop = top;
            int left = x;
            int textTop = rowTop + 1;
            int bgColor = 0;
            // Only the selected row uses the display's highlight colors.
            if(selected)
                bgColor = selectedBgColor;
            else
                bgColor = background;
            int fgColor = 0;
            if(selected)
                fgColor = selectedFgColor;
            else
                fgColor = foreground;
            if(bordered)
                left += 3;
            int itemHeight = getItemHeight(index);
            ListItem item = getItem(index);
            if(item != null)
            {
                // Only the selected row is filled here; the other rows show the list background
                // filled above.
                if(!frozen)
                {
                    g.setColor(bgColor);
                    if(selected)
                        g.fillRect(left, rowTop, visibleWidth, itemHeight);
                }
                ImageWidget icon;
                // Each icon drawn moves left past itself, so the second icon and the texts start
                // after the first icon.
                if(item.iconIndex >= 0)
                    if((icon = loadImageItem(item.iconIndex)) != null)
                        left = drawImageItem(g, left, rowTop, 
                            bgColor, itemHeight, icon);
                if(item.secondIconIndex >= 0)
                    if((icon = 
                        loadImageItem(item.secondIconIndex)) != null)
                        left = drawImageItem(g, left, rowTop, 
                            bgColor, itemHeight, icon);
                if(showOutline)
                {
                    // Stroke style 1 is dotted in MIDP graphics; the outline uses color 0 on the
                    // selected row and the list background on the others.
                    g.setStrokeStyle(1);
                    if(selected)
                        g.setColor(0);
                    else
                        g.setColor(background);
                    int outlineRight = visibleWidth;
                    if(!fixedWidth)
                    {
                        int textWidth = 0;
                        if(item.primaryText != null)
                            textWidth = item.primaryText.getTextWidth();
                        if(item.secondaryText != 
                                null)
                            if(!item.inline)
                            {
                                if(textWidth < 
                                        item.secondaryText.getTextWidth())
                                    textWidth = item.secondaryText.getTextWidth();
                            }
                            else
                                textWidth += item.secondaryText.getTextWidth();
                        // The outline ends 2 pixels past the widest text, or past primary plus
                        // secondary when inline; for example, left 20 and a 60-pixel text give 82.
                        // A trailing icon adds its width plus 1, and an end at or beyond the list
                        // width is pulled in to width minus 15.
                        outlineRight = (left + textWidth) + 2;
                        ImageWidget trailing;
                        if(item.trailingIconIndex > -1 && (trailing = loadImageItem(item.trailingIconIndex)) != null)
                            outlineRight += trailing.getImageWidth() + 1;
                        if(outlineRight >= 
                                width)
                            outlineRight = width - 15;
                    }
                    // On a bordered list the outline starts 2 pixels inside the left edge and
                    // reaches 2 pixels below the row.
                    Widget.drawBorder(g, bordered ? x + 2 : x, rowTop, outlineRight, rowTop + itemHeight + 2, (byte)15, 0);
                }
                // One pixel of padding separates the icons or border from the text.
                left++;
                int availableWidth;
                // Text may use the visible width minus left; only when that reaches the full list
                // width is it cut to width minus left minus 16.
                if((availableWidth = visibleWidth - left) >= width)
                    availableWidth = width - left - 16;
                if(!frozen)
                    g.setColor(fgColor);
                // textTop becomes the y of the line under the primary text, where a non-inline
                // secondary text is drawn.
                if(item.primaryText != null)
                    textTop = drawTextItem(g, left, 
                        rowTop, availableWidth, itemHeight, bgColor, fgColor, 16, 
                        item.primaryText);
                if(item.secondaryText != null)
                    if(!item.inline)
                        drawTextItem(g, left, textTop, availableWidth, 
                            itemHeight, bgColor, fgColor, 32, item.secondaryText);
                    else
                    {
                        // Inline secondary text starts 2 pixels after the primary text's width on
                        // the same line, and its available width shrinks by the same amount.
                        if(item.primaryText != 
                                null)
                        {
                            left += item.primaryText.getTextWidth() + 2;
                            availableWidth -= item.primaryText.getTextWidth() + 2;
                        }
                        drawTextItem(g, left, 
                            rowTop, availableWidth, itemHeight, bgColor, fgColor, 16, 
                            item.secondaryText);
                    }
                // The trailing icon goes 1 pixel after the widest text, measured from left, which
                // has already moved past any inline primary text.
                if(item.trailingIconIndex >= 0)
                {
                    int textWidth = 0;
                    if(item.primaryText != null)
                        textWidth = item.primaryText.getTextWidth();
                    if(item.secondaryText != 
                            null && textWidth < 
                            item.secondaryText.getTextWidth())
                        textWidth = 
                        item.secondaryText.getTextWidth();
                    ImageWidget trailingIcon = 
                        loadImageItem(item.trailingIconIndex);
                    int iconLeft = 
                        left + textWidth + 1;
                    // An icon that would reach within 16 pixels of the right edge is pinned there
                    // instead; for example, x 0, width 176 and a 12-pixel icon put it at 176 - 16
                    // - 13 = 147.
                    if(trailingIcon != null && iconLeft + trailingIcon.getImageWidth() >= width - 16)
                        iconLeft = 
                            x + 
                                width - 16 - 
                                (trailingIcon.getImageWidth() + 1);
                    else
                        iconLeft = left + (textWidth + 1);
                    if(trailingIcon != null)
                        drawImageItem(g, iconLeft, rowTop, bgColor, 
                            itemHeight, trailingIcon);
                }
                // The hit area becomes a one-pixel line across the visible width, just under the
                // row.
                if(hitAreasVisible)
                {
                    item.hitArea.setBounds(x, 
                        rowTop + itemHeight, visibleWidth, 1);
                    item.hitArea.paint(g);
                }
                // Each row advances by its height plus 4: one pixel for the separator line and a
                // 3-pixel gap.
                top += itemHeight + 1 + 3;
            }
            else
                top = 0;
            // A row counts as visible only if the next row's top is still inside the list, that
            // is, when the row ends above the bottom edge.
            if(top < y + height)
                lastVisibleIndex = index;
        }

        // The border is drawn after the rows so that no row covers it.
        if(bordered)
        {
            g.setColor(borderColor);
            g.setStrokeStyle(0);
            Widget.drawBorder(g, x, y, x + visibleWidth, y + visibleHeight - 1, 
                borderStroke, 0);
        }
        // The arrows are hidden only when the last row fits completely and the list is not
        // scrolled; in every other case they stay visible.
        if(lastVisibleIndex >= itemCount - 1)
        {
            if(rowY + getItemHeight(lastVisibleIndex) <= y + height)
            {
                if(scrollIndex != 0)
                {
                    scrollBar.visible = true;
                } else
                {
                    scrollBar.visible = false;
                }
            } else
            {
                scrollBar.visible = true;
            }
        } else
        {
            scrollBar.visible = true;
        }
        // The arrows' box is anchored at the bottom-right corner inside the list, with vertical
        // orientation.
        scrollBar.setBounds(x + width - 15, y + height - 1, (byte)1);
        // Bit 1: more items above, bit 2: more items below.
        byte arrows = 0;
        // The up arrow shows whenever rows are scrolled off the top.
        if(scrollIndex > 0)
            arrows = 1;
        // The down arrow shows when rows lie beyond the last visible one or when the last drawn
        // row is cut off.
        if(lastVisibleIndex < itemCount - 1 || rowY + getItemHeight(lastVisibleIndex) > y + height)
            arrows |= 2;
        scrollBar.paint(g, arrows);
        // Restores the clip saved before painting.
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public ItemList(int type, Display display, int listWidth, int listHeight)
    {
        super(0, display, 4, listWidth, listHeight);
        selectedIndex = 0;
        // -1 tells the first paint that no row has been measured yet, so it skips the downward
        // scroll.
        lastVisibleIndex = -1;
        bordered = true;
        imageList = null;
        this.display = display;
        hitAreasVisible = true;
        // The arrows exist only after initialize, and paint uses them without a check.
        scrollBar = null;
        frozen = false;
        showOutline = false;
        fixedWidth = true;
    }

    // The argument is ignored.
    public final void disableFixedWidth(boolean value)
    {
        fixedWidth = false;
    }

    // The argument is ignored.
    public final void enableOutline(boolean value)
    {
        showOutline = true;
    }

    public final void setForeground(int color)
    {
        super.setForeground(color);
    }

    public final boolean isVisible()
    {
        return super.isVisible();
    }

    public final void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }

    public final void setHitAreasVisible(boolean value)
    {
        hitAreasVisible = value;
    }

    // The argument is ignored.
    public final void disableScrollBar(boolean value)
    {
        hitAreasVisible = false;
    }

    public final Vector getItems()
    {
        // This is the live vector itself, so changes made through it bypass itemCount.
        return items;
    }
}
