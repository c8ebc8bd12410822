/*
 * Base for LCDUI widgets drawn onto a Graphics: it stores bounds, colors, font, text, an image and
 * border settings, and offers paint routines for text, image and background that subclasses call
 * from paint. Each paint routine trims the drawn area to the box set by setOrigin plus maxWidth
 * and maxHeight, and it saves the canvas clip and restores it before returning. Font changes
 * through setFontStyle or useSmallFont rebuild the font from the stored face, style and size, then
 * measure the text again. wrapText splits a string into lines that fit a pixel width in the
 * current font.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget{
	
	protected int x, y;
	protected int width, height;
	/**
	 * Together with originX and originY these form the limit box: a widget reaching past originX +
	 * maxWidth is drawn narrower.
	 */
	protected int maxWidth, 
					maxHeight;
	private int originY, originX;
	protected int background;
	protected int foreground;
	/**
	 * Starts true, so no fill is drawn until setBackground is called.
	 */
	protected boolean noBackground;
	protected boolean visible;
	protected Font font;
	protected int borderColor;
	/**
	 * Bit mask of the sides drawn by drawBorder: 1 left, 2 top, 4 bottom, 8 right.
	 */
	protected byte borderStroke;
	/**
	 * Includes 2 px of spacing after the last character.
	 */
	protected int textWidth;
	protected int textHeight;
	protected boolean bordered;
	/**
	 * Image sizes are stored one pixel larger than the image, and every reader subtracts 1.
	 */
	private int imageWidth;
	private int imageHeight;
	private boolean disabled;
	/**
	 * Suppresses the image in paintImage and the foreground lines in paintBackground; backgrounds
	 * and borders are still drawn, and paintText ignores it.
	 */
	private boolean hidden;

	
	private String text;
	private int type;
	private int fontType;
	private int imageAlign;
	private int fontSize;
	private int textAlign;
	private int fontFace;
	private int fontStyle;
	private Image image;
	private int direction;
	private int mode;
	
	
	public abstract void paint(Graphics g);
	
	public boolean isVisible() {
		return visible;
	}
	
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		
		this.width = width;
		this.height = height;
	}
	
	public final int getWidth() {
		return this.width;
	}
	
	public final void setBordered(boolean value) {
		this.bordered = value;
	}
	
	public final boolean isHidden() {
		return hidden;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final int getType() {
		return this.type;
	}
	
	protected void setText(String s) {
		this.text = s;
		if (this.text != null) {
			// Measuring needs a non-null font; a null text keeps the old measurements.
			this.textWidth = this.font.stringWidth(this.text) + 2;
			this.textHeight = this.font.getHeight();
		}
	}
	
	protected String getText() {
		return this.text;
	}
	
	public final void setBackground(int color) {
		this.background = color;
		this.noBackground = false; 
	}
	
	protected void setForeground(int color) {
		this.foreground = color;
	}
	
	public final void setFont(Font value) {
		// Does not update the stored face, style or size, or the text measurements, so a later
		// setFontStyle or useSmallFont rebuilds the font from the previously stored values.
		this.font = value;
	}
	
	private void updateFont() {
		// Atualiza a fonte...
		this.font = Font.getFont(this.fontFace, this.fontStyle, this.fontSize);
		// O funcionamento do textHeight depende do  
		// objeto Font, entao atualiza aqui...
		if (this.text != null) {
			this.textHeight = this.font.getHeight();
			this.textWidth = this.font.stringWidth(this.text) + 2; // +2 é o espaçamento mínimo depois do ultimo caracter 
		}
	}
	
	public final void useSmallFont(int value) {
		// Define o tamanho da fonte como pequeno...
		this.fontSize = Font.SIZE_SMALL;
		// Face and style are kept from the stored values.
		this.updateFont();
	}
	
	protected void setImageAlign(int value) {
		this.imageAlign = value;
	}
	
	public final void setFontStyle(int value) {
		this.fontStyle = value;
		this.updateFont();
	}
	
	public final void setImage(Image value) {
		this.image = value;
		if (this.image != null) {
			this.imageWidth = this.image.getWidth() + 1;
			this.imageHeight = this.image.getHeight() + 1;
		}
	}
	
	public final int getImageWidth() {
		return this.imageWidth - 1;
	}
	
	public final void setOrigin(int x, int y) {
		this.originY = y;
		this.originX = x;
	}
	
	public final int getFontType() {
		return this.fontType;
	}
	
	public Widget(int type, Display display, int type_font, int maxWidth, int maxHeight) {
		this.fontType = type_font;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.originX = 0;
		this.originY = 0;
		this.image = null;
		this.imageHeight = 0;
		this.imageWidth = 0;
		this.textHeight = 0;
		this.textWidth = 0;
		this.text = "";
		this.hidden = false;
		this.bordered = false;
		this.disabled = false;
		this.height = 0;
		this.width = 0;
		this.y = 0;
		this.x = 0;
		this.direction = 1;
		this.mode = 0;

		this.type = type;
		// Colors come from the Display's current background and foreground.
		this.background = display.getColor(Display.COLOR_BACKGROUND);
		this.noBackground = true;
		this.foreground = display.getColor(Display.COLOR_FOREGROUND);
		
		//Espaco para a fonte
		if(2 == type_font){
			// Font type 2 selects the static-text font, 3 the input-text font, and any other value
			// the default font.
			this.font = Font.getFont(Font.FONT_STATIC_TEXT);
		}
		else if(3 == type_font){
			this.font = Font.getFont(Font.FONT_INPUT_TEXT);
		}
		else{
			this.font = Font.getDefaultFont();
		}
		
		// Size, face and style are read back from the chosen font so updateFont can rebuild it.
		this.fontSize = this.font.getSize();
		this.textAlign = Graphics.TOP | Graphics.LEFT;
		this.fontFace = this.font.getFace();
		this.fontStyle = this.font.getStyle();
		this.imageAlign = Graphics.LEFT;
		// All four border bits are set by default.
		this.borderStroke = 15;
		this.borderColor = 0x00;
		this.visible = true;
	}
	
	public final void setBorderWidth(byte value) {
		this.borderStroke = value;
	}
	
	public final void setBorderColor(int value) {
		this.borderColor = value;
	}
	
	protected final void paintText(Graphics canvas, boolean focus) {
		int cursorY = 0;
		int cursorX = 0;
		int anchor = Graphics.TOP;
		int width = this.width;
		int height = this.height;
		// Salva a posicao do clip...
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipWidth = canvas.getClipWidth();
		int clipHeight = canvas.getClipHeight();
		// Example: x 10, width 50, originX 0 and maxWidth 40 give a drawn width of 30.
		if (this.x + width > this.originX + this.maxWidth) width = this.originX + this.maxWidth - this.x;
		if (this.y + height > this.originY + this.maxHeight) {
			height = this.originY + this.maxHeight - this.y;
			// Once the height is cut, bottom alignment becomes top for this and every later paint,
			// because textAlign itself is changed.
			this.textAlign &= ~Graphics.BOTTOM;
			this.textAlign |= Graphics.TOP;
		}
		if (this.text != null) {
			//
			// Define os atributos de drawstring, tipo de 
			// alinhamento vertical e horizontal.
			//
			canvas.setClip(this.x, this.y, width, height);
			if (!this.noBackground) {
				canvas.setColor(this.background);
				canvas.fillRect(this.x, this.y, width, height);
			}
			if (this.bordered) {
				canvas.setColor(this.borderColor);
				canvas.setStrokeStyle(Graphics.SOLID);
				// drawBorder takes the right and bottom pixel coordinates, hence the -1.
				this.drawBorder(canvas, this.x, this.y, this.x + width - 1, this.y + height - 1, this.borderStroke, 0);
			}
			// Text is clipped 1 px inside the area on every side, so it cannot cover the border.
			canvas.setClip(this.x + 1, this.y + 1, width - 2, height - 2);
			
			//Define Alinhamento Vertical
			if ((Graphics.BOTTOM & this.textAlign) != 0) {
				// Bottom alignment leaves 1 px below the text.
				cursorY = this.y + height - (this.textHeight + 1);
			} else if ((Graphics.VCENTER & this.textAlign) != 0) {
				 cursorY = this.y + (height - this.textHeight)/2;
			} else {
				cursorY = this.y;
			}
			
			//Define Alinhamento Horizontal
			if ((Graphics.HCENTER & this.textAlign) != 0) {
				// Centered text is anchored at the middle of the width less 2.
				cursorX = this.x + (width - 2) / 2;
				anchor = Graphics.HCENTER | Graphics.TOP;
			} else if ((Graphics.LEFT & this.textAlign) != 0) {
				cursorX = this.x + 2;
				anchor = Graphics.LEFT | Graphics.TOP;
			} else if ((Graphics.RIGHT & this.textAlign) != 0) {
				cursorX = this.x + width - 1; 
				anchor = Graphics.RIGHT | Graphics.TOP;
			}
			canvas.setColor(this.foreground);
			canvas.setFont(this.font);
			canvas.drawString(this.text, cursorX, cursorY, anchor);
		}
		canvas.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	protected final void paintImage(Graphics canvas, boolean focus) {
		int cursorY = 0;
		int cursorX = 0;
		int width = this.width;
		int height = this.height;
		// Salva a posicao do clip...
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipWidth = canvas.getClipWidth();
		int clipHeight = canvas.getClipHeight();
		if (this.x + width > this.originX + this.maxWidth) width = this.originX + this.maxWidth - this.x;
		if (this.y + height > this.originY + this.maxHeight) height = this.originY + this.maxHeight - this.y;
		if (this.image != null) {
			if ((Graphics.BOTTOM & this.imageAlign) != 0) {
				// Alignment uses the untrimmed width and height, while the fill, border and clip
				// use the trimmed ones.
				cursorY = this.y + this.height - (this.imageHeight - 1);
			} else if ((Graphics.VCENTER & this.imageAlign) != 0) {
				 cursorY = this.y + (this.height - (this.imageHeight - 1))/2;
			} else {
				cursorY = this.y;
			}
			if ((Graphics.HCENTER & this.imageAlign) != 0) {
				cursorX = this.x + (this.width - (this.imageWidth - 1)) / 2;
			} else if ((Graphics.LEFT & this.imageAlign) != 0) {
				cursorX = this.x;
			} else if ((Graphics.RIGHT & this.imageAlign) != 0) {
				cursorX = this.x + this.width - (this.imageWidth - 1);
			}
			
			//
			// Desenha o fundo
			//
			canvas.setClip(this.x, this.y, width, height);
			if (!this.noBackground) {
				canvas.setColor(this.background);
				canvas.fillRect(this.x, this.y, width, height);
			}
			//
			// Desenha a moldura
			//
			if (this.bordered) {
				canvas.setColor(this.borderColor);
				canvas.setStrokeStyle(Graphics.SOLID);
				this.drawBorder(canvas, this.x, this.y, this.x + width - 1, this.y + height - 1, this.borderStroke, 0);
				// With a border, the image moves 1 px right, off the left border line.
				cursorX++;
			}
			//
			// Desenha a imagem
			//
			if (!this.hidden) {
				canvas.drawImage(this.image, cursorX, cursorY, Graphics.LEFT | Graphics.TOP);
			}
		}
		canvas.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	public static void drawBorder(Graphics g, int x, int y, int width, int height, byte value, int variant) {
		// The width and height parameters act as the right and bottom coordinates, and each set
		// bit of value draws one side.
		if ((value & 1) != 0) g.drawLine(x, y, x, height);
		if ((value & 2) != 0) g.drawLine(x, y, width, y);
		if ((value & 4) != 0) g.drawLine(x, height, width, height);
		if ((value & 8) != 0) g.drawLine(width, y, width, height);
	}
	
	protected final void paintBackground(Graphics canvas) {
		int width = this.width;
		int height = this.height;
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipWidth = canvas.getClipWidth();
		int clipHeight = canvas.getClipHeight();
		
		// Direction 1 draws a line per row, any other a line per column.
		int total = (1 == this.direction) ? this.height : this.width;
		canvas.setColor(this.background);
		canvas.setStrokeStyle(Graphics.SOLID);
		if (1 == this.direction) {
			// Rows are limited by the box height, and the row length by its width.
			if (this.y + total > this.originY + this.maxHeight) total = this.originY + this.maxHeight - this.y;
			if (this.x + width > this.originX + this.maxWidth) width = this.originX + this.maxWidth - this.x;
			canvas.setClip(this.x, this.y, width, total);
			if (!this.noBackground) {
				canvas.fillRect(this.x, this.y, width, total);
			}
		} else {
			if (this.y + height > this.originY + this.maxHeight) {
				height = this.originY + this.maxHeight - this.y;
			}
			if (this.x + total > this.originX + this.maxWidth) {
				total = this.originX + this.maxWidth - this.x;
			}
			canvas.setClip(this.x, this.y, total, height);
			if (!this.noBackground) {
				canvas.fillRect(this.x, this.y, total, height);
			}
		}
		canvas.setColor(this.foreground);
		if (!this.hidden) {
			// The lines cover every row or column of the trimmed area, so a widget that is not
			// hidden ends up filled with the foreground color.
			for (int index = 0; index < total; index++) {
				if (1 == this.direction) {
					canvas.drawLine(this.x, this.y + index, this.x + width, this.y + index);
				} else {
					canvas.drawLine(this.x + index, this.y, this.x + index, this.y + height);
				}
			}
		}
		canvas.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static String replaceAll(String input, String source_substring, String target_substring) {
		StringBuffer output = new StringBuffer();
		int index = 0;
		// Each pass appends the text before the first match plus the replacement, then continues
		// after the match; e.g. "a,b,c" with "," to ", " gives "a, b, c".
		while ((index = input.indexOf(source_substring)) != -1) {
			output.append(input.substring(0, index) + target_substring);
			input = input.substring(index + source_substring.length()); 
		}
		output.append(input);
		return output.toString();
	}

	//
	// Quebra a linha de acordo comm o tamanho definido...
	//	
	public final Vector wrapText(String text, int width) {
		Vector lines = new Vector();
		
		int pos = 0, 
		max = 0;
		String line = "";
		
		try {
			// If measuring fails, max stays 0 and the text is returned as a single line.
			max = this.font.stringWidth(text);
		} catch (Exception e) { }
		
		// formata a string com espaçoes que devem ser usados na quebra de linha...
		String tmp = replaceAll(text, ",", ", ");
		tmp = replaceAll(tmp, "-", "- ");
		tmp = replaceAll(tmp, ":", ": ");
		tmp = replaceAll(tmp, ";", "; ");
		tmp = replaceAll(tmp, ".", ". ");

		text = tmp;		
		
		
		String remainder = text;
		String processed = text;
		// Text that fits, measured before padding, becomes one line.
		if (max > width) {
			try {
				// pos reserves the width of "M" plus 2 px; e.g. with "M" 8 px wide and width 100,
				// a line breaks once the text itself measures more than 88 px.
				pos = this.font.stringWidth("M") + 2;
			} catch (Exception e) { }
			do {
				//
				// 1 - Obtem um caracter de texto por uma string...
				// 2 - Requere informaçoes da fonte referentes ao texto...
				// 3 - Determina o comprimento do texto
				// 4 - Mede se o tamanho do text é menor ou igual ao requerido
				// 5 - Se for igual ou maior adiciona uma nova string de texto no vetor lines 
				// 6 - Determina uma nova linha de texto no qual concatena a string de texto do antiga linha e um novo caracter e repete o processo até que o lines possua o texto inteiro.
				//
				if (processed.length() != 0) line += processed.charAt(0);
				// Once every character has been taken, the line built so far is the last one.
				if (processed.length() == 0) { addLine(lines, line); return lines; }
				processed = processed.substring(1, processed.length());
				max = this.font.stringWidth(line) + 2;
				if (max + pos > width) {
					// The overflowing line is cut at its last space, and remainder advances by the
					// kept length, so the text after the space is measured again from the start.
					if (line.lastIndexOf(32) > 0) {
						// When the line's only space falls within its first four characters, the
						// whole line is kept rather than emitting only the short leading word.
						if ((line.lastIndexOf(32) == line.indexOf(32)) && (line.indexOf(32) <= 3)) {
							remainder = remainder.substring(line.length());
							processed = remainder;
						} else {
							line = line.substring(0, line.lastIndexOf(32));
							remainder = remainder.substring(line.length());
							processed = remainder;
						}
					} else {
						// With no space after index 0, the line breaks mid-word at its current
						// length.
						remainder = remainder.substring(line.length());
						processed = remainder;
					}
					addLine(lines, line);
					line = "";
				}
			} while (remainder.length() > 0);
		} else {
			addLine(lines, remainder);
		}
		return lines;
	}
	
	private void addLine(Vector what, String line) {
		// Undoes the spacing added in wrapText; trimming then drops the blank left where a line
		// began at an inserted space.
		line = replaceAll(line, ", ", ",");
		line = replaceAll(line, "- ", "-");
		line = replaceAll(line, ": ", ":");
		line = replaceAll(line, "; ", ";");
		line = replaceAll(line, ". ", ".");
		what.addElement(line.trim());
	}
	
}
