/*
 * A horizontal, scrollable strip of text labels with one selected entry and left/right arrows,
 * drawn on a Graphics. Labels are wrapped in Message objects held in items. layoutItems measures
 * them with the widget font and stores each width and left offset. scrollBy and paint index those
 * arrays, so layoutItems must have run since the last change to items. addItem and removeItem
 * re-run it themselves, but the constructor does not. scrollLeft and scrollRight move the
 * selection one step, notify the KeyListener and pan the view, and paint draws from the current
 * scroll offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ChoiceStrip extends Widget {

	private int backgroundColor;
	private int textColor;
	private int padding;
	private int margin;
	private int gap;

	/**
	 * Index into items of the highlighted label. setSelectedIndex stores any value as given.
	 */
	private int selectedIndex;
	/**
	 * Per-item pixel widths and left offsets within the content, rebuilt by layoutItems and null
	 * before it first runs.
	 */
	private int[] itemWidths	= null;
	private int[] itemOffsets = null;

	private int stripHeight		 = 0;
	/**
	 * The total laid-out width. Together with the widget width it bounds scrollOffset.
	 */
	private int contentWidth;
	/**
	 * The number of content pixels scrolled past the left edge. scrollBy keeps it within [0,
	 * contentWidth - width], and it is 0 when the content fits.
	 */
	private int scrollOffset;

	private KeyListener listener;

	public Vector items;

	private ScrollArrows arrow;

	public final void setListener(KeyListener l)
	{
		this.listener = l;
	}


	/**
	 * Each label becomes a Message owned by this strip, and a label whose Message throws during
	 * construction is silently skipped. No layout is computed here.
	 */
	public ChoiceStrip(String[] labels, int style, Display dis, int x, int y) {
		super(0, dis, 8, x, y);

		items = new Vector();
		Message rt;

		for (int i = 0; i < labels.length; i++) {
			try {
				rt = new Message(this);
				rt.content = labels[i];

				items.addElement(rt);

			}
			catch (Exception ex) {
			}
		}
		if (arrow == null)
			arrow = new ScrollArrows(dis);

		contentWidth = 0;
		selectedIndex = 0;

		// These colours include an alpha byte, and Graphics.setColor uses only the low 24 bits.
		backgroundColor = 0xFFCEE7EF;
		textColor = 0xFF000000;

		padding = 6;
		margin = 5;
		gap = 2;

		listener = null;
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final void setSelectedIndex(int idx) {
		selectedIndex = idx;
	}

	/**
	 * An index past the end returns "". A negative index reaches elementAt, which throws.
	 */
	public final String getItemText(int idx) {
		String temp = "";
		if (idx <= items.size() - 1)
			temp = ((Message) items.elementAt(idx)).content;
		return temp;
	}

	public final void layoutItems() {
		// The strip height is the font height plus 2 px above and below the text. This also resets
		// the scroll position to 0.
		stripHeight = font.getHeight() + 2 + 2;

		contentWidth = 0;
		scrollOffset = 0;

		itemWidths = new int[items.size()];
		itemOffsets = new int[items.size()];

		// Each width is the text width plus padding plus 4. The gap is added after every item
		// except the first, so widths 40, 50 and 60 give offsets 0, 40 and 92 and a contentWidth
		// of 154.
		for (int i = 0; i < itemWidths.length; i++) {
			itemWidths[i] = font.stringWidth(getItemText(i)) + padding + 4;
			itemOffsets[i] = contentWidth;
			contentWidth += itemWidths[i];
			if (i > 0)
				contentWidth += gap;
		}
	}

	public final void addItem(String item) {
		Message rs;

		rs = new Message(this);
		rs.content = item;

		items.addElement(rs);

		layoutItems();
	}

	public final void removeItem(String item) {
		if (null != items) {
			int siz = items.size();
			if (siz > 0) {
				for (int i = 0; i < siz; i++) {
					Message rk = (Message) items.elementAt(i);
							// Only the first label that matches ignoring case is removed. Layout
							// is redone even when nothing matched.
							if (rk.content.equalsIgnoreCase(item)) {
							items.removeElementAt(i);
							break;
					}
				}
			}

			layoutItems();
		}

	}

	/**
	 * This is 0 until layoutItems has run.
	 */
	public final int getStripHeight() {
		return stripHeight;
	}

	public final void scrollRight() {
		scrollBy(1);
	}

	public final void scrollLeft() {
		scrollBy(-1);
	}

	/**
	 * The target index is clamped to [0, size-1]. If the target is at least partly visible it
	 * becomes selected and the listener is told. Scrolling then happens only if it crosses the
	 * edge in the travel direction. Otherwise the offset moves by delta times the selected width,
	 * clamped to [0, contentWidth - width]. Example: content 300, width 120, offset 150, step 60
	 * gives 180. An empty strip does not move.
	 */
	private void scrollBy(int delta) {
		if (items.size() == 0)
			return;
		int newSelectedIndex = Math.max(0, Math.min(items.size() - 1, selectedIndex + delta));
		boolean doScroll	 = true;

		if (newSelectedIndex != selectedIndex) {
			if ((itemOffsets[newSelectedIndex] < (scrollOffset + width)) &&
					((itemOffsets[newSelectedIndex] + itemWidths[newSelectedIndex]) >= scrollOffset)) {
				doScroll = false;

				selectedIndex = newSelectedIndex;
				if (null != listener) {
					listener.onSelectionChanged(selectedIndex);
				}
				if (((delta > 0) && ((itemOffsets[selectedIndex] + itemWidths[selectedIndex]) >= (scrollOffset + width))) ||
						((delta < 0) && (itemOffsets[selectedIndex] < scrollOffset))) {
					doScroll = true;
				}
			}
		}

		if (doScroll) {
			// The step is the width of the currently selected item, which is the new item when the
			// selection moved.
			scrollOffset = Math.max(0, Math.min(contentWidth - width,
						scrollOffset + (delta * itemWidths[selectedIndex])));
		}
	}


	public final void paint(Graphics g) {
		// Items are drawn left to right from x, shifted left by scrollOffset.
		int startOffset = -scrollOffset + x;
		int endOffset;
		// Bit 4: left arrow, bit 8: right arrow
		byte arrows = 0;

		// When the strip is scrolled and the last item is selected, everything shifts further left
		// by the arrow span plus 13 px.
		if ((startOffset < 0) && (selectedIndex == (items.size() - 1))) {
			startOffset -= (arrow.right - arrow.left) + 13;
		}

		// The clip limits drawing to the strip, trimming the rounded backgrounds that are padding
		// pixels taller than stripHeight.
		g.setClip(x, y, width, stripHeight);

		// The left-arrow flag is set only when an item precedes the selection. The right-arrow
		// flag is OR-ed in inside the loop, so an empty strip never shows it.
		if (selectedIndex > 0)
			arrows = 4;

		for (int i = 0; i < items.size(); i++) {
			g.setColor(backgroundColor);
			g.fillRoundRect(startOffset, y, itemWidths[i], stripHeight + padding, 2 * padding, 2 * padding);

			g.setColor((i == selectedIndex ? 0xFFFFFF : backgroundColor));
			if (i == selectedIndex) {
				// The selected item gets a white fill inset 2 px inside its background.
				g.fillRoundRect(startOffset + 2, y + 2,
						itemWidths[i] - 4, stripHeight + padding - 2, 2 * padding, 2 * padding);
			}

			// Selected text uses textColor and other items use the widget's foreground colour.
			g.setColor((i == selectedIndex ? textColor : foreground));
			g.setFont(font);
			g.drawString(getItemText(i),
					startOffset + padding,
					y + ((stripHeight - font.getHeight()) / 2) + 2,
					Graphics.LEFT | Graphics.TOP);
			endOffset = startOffset + itemWidths[i];

			if (selectedIndex < (items.size() - 1))
				arrows |= 8;

			// A black separator is drawn at the right end of every item except the last.
			if (i < (items.size() - 1)) {
				g.setColor(0x00000000);
				g.setStrokeStyle(Graphics.SOLID);
				g.drawLine(endOffset, y + padding, endOffset, y + stripHeight);
			}

			// Each next start is recomputed from the previous end plus the gap instead of being
			// read from itemOffsets.
			startOffset = endOffset + gap;
			// Items starting past the strip's right edge are not drawn.
			if (startOffset >= x + width)
				break;
		}


		// The arrows are placed from the strip width, height and margin, and are painted only when
		// at least one flag is set.
		arrow.setBounds(width + 2 * margin, stripHeight + margin + 3, (byte) 2);
		if (arrows != 0) {
			arrow.visible = true;
			arrow.paint(g, arrows);
		}
		else {
			arrow.visible = false;
		}
	}
}
