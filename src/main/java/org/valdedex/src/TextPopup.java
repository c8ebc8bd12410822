/*
 * Draws a boxed, word-wrapped message over the map and drives its blinking and its self-removal.
 * The constructor wraps the text to the map width in the small font and sizes the box from the
 * widest line and the line count, either centred or at (1, 1). scheduleBlink puts one timer task
 * in place. Each refresh cancels the timer and then either toggles the text colour and schedules
 * the next tick a second later, or asks the map to remove the popup by its caption. dispose stops
 * the timer and makes later refreshes do nothing.
 */
package org.valdedex.src;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.TextItem;

public final class TextPopup extends BaseCanvas implements Refreshable {
	private StreetSmart app;
	private String text;
	private int color;
	/**
	 * The key passed to the map's removePopup when this popup closes itself; dispose nulls it.
	 */
	public String caption;
	/**
	 * Sticky popups blink until they are removed; non-sticky ones with a timeout other than -1
	 * close on their next tick.
	 */
	public boolean sticky;
	public int timeoutSeconds;
	/**
	 * When it equals tickCount at a refresh, the popup removes itself; the starting -1 never
	 * matches, since tickCount starts at 0 and only grows as ticks are scheduled.
	 */
	public long lastTick;
	private Timer timer;
	private boolean disposed = false;
	private CallbackTimerTask blinkTask;
	private Graphics cachedGraphics;
	private Vector lines;
	private int tickCount;
	private int lineHeight;
	private boolean centered = false;
	Rect bounds;

	public TextPopup(MapView mainForm, String text, StreetSmart app, boolean center) {
		super(mainForm);
		this.bounds = null;
		this.blinkTask = null;
		this.timer = null;
		this.app = app;
		this.text = text;
		this.color = 0xFF000000;
		this.sticky = true;
		this.timeoutSeconds = 0;
		this.lastTick = -1L;
		this.cachedGraphics = null;
		this.lineHeight = 0;
		this.tickCount = 0;
		this.centered = center;
		TextItem measureItem = new TextItem(1, this.app.getDisplay(), this.app.state.map.getWidth(), this.app.state.map.getHeight());
		measureItem.setText(this.text);
		measureItem.useSmallFont(Font.SIZE_SMALL);
		this.lineHeight = measureItem.getHeight();
		int widestPixels = 0;
		this.lines = measureItem.wrapText(this.text, this.app.state.map.getWidth());

		for (int i = 0; i < this.lines.size(); ++i) {
			TextItem characterWidthItem = new TextItem(0, this.app.getDisplay(), this.app.state.map.getWidth(), this.app.state.map.getHeight());
			characterWidthItem.useSmallFont(Font.SIZE_SMALL);
			characterWidthItem.setText((String) this.lines.elementAt(i));
			if (i == 0) {
				widestPixels = characterWidthItem.getTextWidth();
			} else {
				int lineWidth = characterWidthItem.getTextWidth();
				if (lineWidth > widestPixels) {
					widestPixels = lineWidth;
				}
			}
		}

		if (this.centered) {
			int boxWidth = widestPixels;
			int boxHeight = measureItem.getHeight() * this.lines.size() + this.lines.size() + 1;
			// Centred on the map and clamped at 0: a 100 by 40 box on a 240 by 320 map lands at
			// (70, 140).
			int x = this.app.state.map.getWidth() / 2 - boxWidth / 2;
			int y = this.app.state.map.getHeight() / 2 - boxHeight / 2;
			if (x < 0) {
				x = 0;
			}

			if (y < 0) {
				y = 0;
			}

			this.bounds = new Rect(x, y, boxWidth, boxHeight);
		} else {
			this.bounds = new Rect(1, 1, widestPixels, measureItem.getHeight() * this.lines.size() + this.lines.size() + 1);
		}
	}

	public final void paint(Graphics g) {
		if (this.cachedGraphics == null) {
			this.cachedGraphics = g;
		}

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(239, 240, 246);
		g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		g.setColor(0x00, 0x00, 0x00);
		g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
		g.setColor(this.color);

		for (int c = 0; c < this.lines.size(); c++) {
			if (c != 0) {
				// Anchor 20 is TOP|LEFT; line c starts c line heights below the first, and only
				// lines after the first are trimmed.
				g.drawString(((String) this.lines.elementAt(c)).trim(), this.bounds.x + 1, this.bounds.y + this.lineHeight * c + 1, 20);
			} else {
				g.drawString((String) this.lines.elementAt(c), this.bounds.x + 1, this.bounds.y + 1, 20);
			}
		}

	}


	public final void paintOverlay(Graphics g, int width) {
	}

	private void scheduleBlink(int millis) {
		if (this.blinkTask == null) {
			// A cancelled TimerTask cannot be scheduled again, so stopBlink drops both the task
			// and the Timer, and new ones are created here when needed.
			this.blinkTask = new CallbackTimerTask(this, this);
		}

		if (this.timer == null) {
			this.timer = new Timer();
		}

		this.timer.schedule(this.blinkTask, millis);
		this.tickCount++;
	}

	public final void refresh() {
		// Cancelling first leaves no tick pending; the branches below schedule the next one when
		// it is needed.
		this.stopBlink();
		if (this.disposed) {
			return;
		}
		if (this.tickCount != this.lastTick) {
			// A non-sticky popup with timeout -1 falls through to blinking, just like a sticky
			// one.
			if (!this.sticky && -1 != this.timeoutSeconds && this.app != null) {
				this.app.state.map.removePopup(this.caption, false);
			} else {
				// toggle the text between black and red
				if (0xFF000000 == this.color) {
					this.color = 0xffff0000;
				} else {
					this.color = 0xFF000000;
				}
				this.scheduleBlink(1000);
			}
			if (this.cachedGraphics == null && this.app != null) {
				this.app.state.map.repaint();
				return;
			} else {
				if (this.cachedGraphics != null) {
					this.paint(this.cachedGraphics);
					return;
				}
			}
		} else {
			// lastTick equal to tickCount closes the popup without scheduling another tick.
			if (this.app != null) {
				this.app.state.map.removePopup(this.caption, false);
				return;
			}
		}
	}

	private void stopBlink() {
		this.cachedGraphics = null;
		if (this.timer != null) {
			this.timer.cancel();
		}

		if (this.blinkTask != null) {
			this.blinkTask.cancel();
			this.blinkTask.release();
		}

		this.blinkTask = null;
		this.timer = null;
	}

	/**
	 * A sticky popup starts blinking only if no tick is pending. A non-sticky one starts its
	 * timeout again; with timeout -1 it never closes itself.
	 */
	public final void restart() {
		if (this.sticky && this.blinkTask == null) {
			this.scheduleBlink(1000);
		} else if (!this.sticky && -1 != this.timeoutSeconds) {
			// A task that is still scheduled cannot be scheduled again, so the old one is
			// cancelled and replaced before the timeout restarts; a 3-second timeout schedules
			// 3000 ms.
			this.stopBlink();
			this.scheduleBlink(this.timeoutSeconds * 1000);
		}
	}

	public final void dispose() {
		// Set first, so a tick that arrives later returns early in refresh.
		this.disposed = true;
		this.stopBlink();
		if (this.caption != null) {
			this.caption = null;
		}

		if (this.text != null) {
			this.text = null;
		}

		this.cachedGraphics = null;
		if (this.app != null) {
			this.app = null;
		}

	}
}
