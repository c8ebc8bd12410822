/*
 * An LCDUI CustomItem that holds Widget children, paints them over an optional background image
 * and tracks which child has focus. It reports events to a DisplayOwner by passing a code to
 * handleKey. The codes are 1 when traversal enters with a focused child and 2 on traverseOut, 3
 * before and 4 after the children are painted, 5 and 10 for fire press and release, 7, 6, 8 and 9
 * for up, down, left and right traversal, and 11 and 12 for press and release of key -11. The
 * first traverse call enters the item, and later calls move focus between children until
 * traverseOut resets the entry state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import org.valdedex.src.DeviceInfoCollector;

public final class WidgetItem extends CustomItem
{
	/**
	 * Set once traversal has entered this item. traverseOut clears it, so the next traverse call
	 * counts as a new entry.
	 */
	private boolean traversed;

	/**
	 * The receiver of every event code. When it is null, events are dropped.
	 */
	private DisplayOwner listener;

	private int anchorX;
	private int anchorY;

	/**
	 * The preferred content size reported to the form, 0 until setPreferredSize runs.
	 */
	private int prefHeight;
	private int prefWidth;

	private Vector children;

	/**
	 * The child that currently has focus, or null. It is kept across traverseOut, so re-entering
	 * resumes on the same child.
	 */
	private Widget focused;

	private Image background = null;

	public final void setPreferredSize(int w, int h)
	{
		prefWidth = w;
		prefHeight = h;
	}


	public WidgetItem(DisplayOwner lis)
	{
		super("");

		listener = lis;

		prefWidth = 0;
		prefHeight = 0;
		anchorX = anchorY = 0;

		traversed = false;
		children = new Vector();
		focused = null;
		background = null;
	}

	public final void addChild(Widget widget)
	{
		children.addElement(widget);
	}

	public final void clearChildren()
	{
		if (children != null)
			children.removeAllElements();
	}

	/**
	 * Returns null when no child has the given type or no visible, unhidden child follows the
	 * first one of that type.
	 */
	private Widget findFirstFocusable (final int type)
	{
		Widget w;
		Widget result = null;
		int start = -1;
		int stop = children.size();

		/* With type -1 any visible child qualifies; otherwise only
		 * children after the first one of the given type
		 */
		if (-1 == type)
		{
			start = 0;
		}
		for (int i = 0; i < stop; ++i)
		{
			w = (Widget) children.elementAt (i);
			// start is set only after this check, so the matching child itself is never returned.
			// With children [A of type 2, B, C] and type 2, B is returned if it is visible and not
			// hidden.
			if ( (-1 != start) && w.isVisible() && !w.isHidden())
			{
				result = w;
				break;
			}

			if (-1 == start && w.getType() == type)
			{
				start = i;
			}
		}
		return result;
	}

	/**
	 * This scans backwards, so with a type it returns the nearest visible, unhidden child before
	 * the last child of that type, or null.
	 */
	private Widget findLastFocusable (final int type)
	{
		Widget w;
		Widget result = null;
		int start = -1;
		int stop = children.size();

		/* With type -1 any visible child qualifies; otherwise only
		 * children before the last one of the given type
		 */
		if (-1 == type)
		{
			start = 0;
		}
		for (int i = stop - 1; i >= 0; --i)
		{
			w = (Widget) children.elementAt (i);

			if ( (-1 != start) && w.isVisible() && !w.isHidden())
			{
				result = w;
				break;
			}

			if (-1 == start && w.getType() == type)
			{
				start = i;
			}
		}
		return result;
	}

	public final void setFocused (Widget widget)
	{
		focused = widget;
	}


	/**
	 * The minimum size is 0, so the form sizes the item from prefWidth and prefHeight alone.
	 */
	protected final int getMinContentWidth()
	{
		return 0;
	}

	protected final int getMinContentHeight()
	{
		return 0;
	}

	protected final int getPrefContentWidth (int w)
	{
		return prefWidth;
	}

	protected final int getPrefContentHeight (int h)
	{
		return prefHeight;
	}

	public final int getPreferredHeight()
	{
		return prefHeight;
	}

	public final int getPreferredWidth()
	{
		return prefWidth;
	}


	public final void setBackground (Image image, int anchorX, int anchorY)
	{
		// The image is drawn at the item's top-left corner in paint, and null means no background.
		background = image;
		if (null != image)
		{
			if (anchorX >= 0)
			{
				image.getWidth();
			}
			if (anchorY >= 0)
			{
				image.getHeight();
			}
		}
	}

	protected final void paint (Graphics g, int w, int h)
	{
		// The incoming clip is saved because RIM devices get a w-by-w clip for the background, and
		// the original clip must be restored before the listener and children paint.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		if (DeviceInfoCollector.isRimDevice) {
			g.setClip(0, 0, w, w);
		}

		if (null != background)
		{
			try {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4). A failed draw is ignored.
				g.drawImage (background, 0, 0, 20);
			}
			catch (Exception ex0) {
			}

		}

		try {
			g.setClip(clipX, clipY, clipW, clipH);

			// Code 3 is sent before the children paint and code 4 after, so the listener's drawing
			// falls beneath and above them.
			notifyListener (3, g);

			Graphics parentGraphics = g;

			WidgetItem parent = this;

			Widget widget;
			int i = 0;
			for (int stop = parent.children.size(); i < stop; ++i)
			{
				widget = (Widget) parent.children.elementAt (i);
				// Hidden children are skipped, and a child that throws while painting does not
				// stop the others.
				if (!widget.isHidden())
				{
					try {
						widget.paint (parentGraphics);
					}
					catch (Exception ex1) {
					}
				}
			}

			notifyListener (4, g);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Only the event code is forwarded, not the Graphics. The method returns true on every path,
	 * including when the listener is null or throws.
	 */
	private boolean notifyListener (int event, final Graphics g) {
		try {
			boolean result = true;

			if (null != listener)
			{
				listener.handleKey(event);
			}

			return result;
		} catch (Exception ex) {
		}

		return true;
	}


	protected final boolean traverse (int dir,
			int viewportWidth,
			int viewportHeight, int visRect_inout[])
	{
		boolean result = false;

		// On entry, the first visible child is focused if none is set and code 1 is sent. The
		// traversal is claimed whatever the direction.
		if (!traversed)
		{
			if (null == focused)
			{
				focused = findFirstFocusable (-1);
			}
			if (null != focused)
			{
				notifyListener (1, null);
			}
			result = true;
			traversed = true;
		}
		else if (null != focused)
		{
			getInteractionModes();
			switch (dir)
			{
				case Canvas.UP:
				{
					WidgetItem parent = this;

					boolean unhandled = parent.notifyListener (7, null);

					// A focused child whose getFontType() is not 4 hands focus to
					// findLastFocusable for its type. A null result makes traverse return false,
					// which lets the form move focus out of the item.
					if (parent.focused.getFontType() != 4)
					{
						parent.focused = parent.findLastFocusable (parent.focused.getType());
					}
					else if (!unhandled)
					{
						parent.focused = parent.findLastFocusable (parent.focused.getType());
					}
					else
					{
						// A type-4 child is treated as an ItemList and first asked to move its own
						// selection. Focus leaves it only when that returns false, and it falls
						// back to the same child when no other child qualifies.
						ItemList relayWidget = (ItemList) parent.focused;
						if (relayWidget.moveSelection (1))
						{
						}
						else
						{
							parent.focused = parent.findLastFocusable (parent.focused.getType());
							if (null == parent.focused)
							{
								parent.focused = relayWidget;
							}
						}
					}
					result = (null != parent.focused);
				}
				break;
				// Left and right only send codes 8 and 9. They never change focus and always keep
				// the traversal inside the item.
				case Canvas.LEFT:
				{
					WidgetItem parent = this;

					parent.notifyListener (8, null);

					result = true;
				}
				break;
				case Canvas.RIGHT:
				{
					WidgetItem parent = this;

					parent.notifyListener (9, null);

					result = true;
				}
				break;
				case Canvas.DOWN:
				{
					WidgetItem parent = this;

					boolean unhandled = parent.notifyListener (6, null);
					if (parent.focused.getFontType() != 4)
					{
						parent.focused = parent.findFirstFocusable (parent.focused.getType());
					}
					else if (!unhandled)
					{
						parent.focused = parent.findFirstFocusable (parent.focused.getType());
					}
					else
					{
						ItemList relayWidget = (ItemList) parent.focused;
						if (relayWidget.moveSelection (6))
						{
						}
						else
						{
							parent.focused = parent.findFirstFocusable (parent.focused.getType());
							if (null == parent.focused)
							{
								parent.focused = relayWidget;
							}
						}
					}
					result = (null != parent.focused);
				}
				break;
				default:
				break;
			}
			traversed = true;
		}
		// Every traversal the item keeps triggers a repaint, a layout invalidation and a notice to
		// the form's ItemStateListener.
		if (result)
		{
			repaint();
			invalidate();
			notifyStateChanged();
		}

		return result;
	}

	/**
	 * Non-positive key codes are mapped to game actions, while positive codes are compared as they
	 * are. Code 8 is treated as Canvas.FIRE and sends 5 with a refresh. Key -11 with no game
	 * action sends 11.
	 */
	protected final void keyPressed (int keyCode)
	{
		int gameCode = keyCode;
		if (keyCode <= 0)
		{
			gameCode = ((CustomItem) this).getGameAction (keyCode);
		}
		// On RIM devices, codes 32 and 10 are treated as fire.
		if (DeviceInfoCollector.isRimDevice) {
			// Space and Enter act as Fire
			if (32 == gameCode
					|| (10 == gameCode))
				gameCode = 8;
		}
		if (8 == gameCode)
		{
			notifyListener (5, null);
			repaint();
			invalidate();
			notifyStateChanged();
		}
		else
		if ((0 == gameCode) && (-11 == keyCode))
		{
			notifyListener (11, null);
		}
		super.keyPressed (keyCode);
	}

	/**
	 * Mirrors keyPressed, sending 10 for fire and 12 for key -11.
	 */
	protected final void keyReleased (int keyCode)
	{
		int gameCode = keyCode;
		if (keyCode <= 0)
		{
			gameCode = ((CustomItem) this).getGameAction (keyCode);
		}
		if (DeviceInfoCollector.isRimDevice) {
			// Space and Enter act as Fire
			if (32 == gameCode
					|| (10 == gameCode))
				gameCode = 8;
		}
		if (8 == gameCode) {
			notifyListener (10, null);
			repaint();
			invalidate();
			notifyStateChanged();
		}
		else
		if ((0 == gameCode) && (-11 == keyCode))
		{
			notifyListener (12, null);
		}
		super.keyReleased (keyCode);
	}

	public final void refreshState()
	{
		repaint();
		invalidate();
		notifyStateChanged();
	}


	/**
	 * Clears traversed so the next traverse re-enters the item, then sends code 2.
	 */
	protected final void traverseOut()
	{
		traversed = false;
		notifyListener (2, null);
	}

	public final void redraw()
	{
		repaint();
	}
}
