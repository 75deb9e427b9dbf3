/*
 * Represents one menu row, which is either a link to an owner screen or a ranged value that cycles
 * through count entries. measure computes the row width and tells an owning screen to re-measure
 * its items. draw first calls layout, which sets the shared BaseScreen.labelRight from the current
 * screen, the transition style and the row position. It then clips a selected label to that limit
 * and turns text scrolling on when the label is clipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem
{

	public int textId;
	public int height;
	public int width;
	public int base;
	/**
	 * For ranged items, value runs from 0 to count-1 and normally shows text base + value.
	 */
	public int count;
	public int value = 0;

	public BaseScreen owner = null;
	
	public boolean enabled = true;
	public boolean selectable = false;
	
	public static short textStart;

	
	public MenuItem(int textId, BaseScreen owner){
		this.textId = textId;
		this.owner = owner;
		height = TextUtil.lineHeight(textId) + 1;
		measure();
	}
	
	public MenuItem(int textId, int base, int count){
		this.textId = textId;
		height = TextUtil.lineHeight(textId) + 1;
		this.base = base;
		this.count = count;
		selectable = true;
		measure();
	}

	public final void measure() {
		width = TextUtil.textWidth(textId, 0);
		if (selectable){
			// ranged items reserve room for their widest value
			if (textId == 16) {
				width += TextUtil.textWidth(" : ", 0, 0);
				int w0 = TextUtil.textWidth(44, 0);
				int w1 = TextUtil.textWidth(base, 0);
				int dw = 0;
				if (w1 > w0) {
					dw = w1;
				} else {
					dw= w0;
				}
				width+= dw;
			} else {
				width += TextUtil.textWidth(" : ", 0, 0);
				int dw = 0;
				for (int i = 0; i < count; i++) {
					int w1 = TextUtil.textWidth(base + i, 0);
					if (w1 > dw) {
						dw = w1;
					}
				}
				width += dw;
			}
		}
		// Runs after width is final so the owner sees the new width; selectable items have no owner and
		// notify nobody.
		if (owner != null) owner.measureItems();
	}
	
	/**
	 * Link items switch to their owner screen and return true, while ranged items return false.
	 */
	public final boolean activate(BaseScreen screen){
		if (owner!=null){
			GameCanvas.switchScreen(owner,screen,0);
			return true;
		}
		return false;
	}

	public final void increment() {
		value++;
		// For example, count 3 steps through 0, 1, 2 and then back to 0.
		if (value >= count) value = 0;
	}

	public final void decrement() {
		value--;
		// With count 0, decrement leaves value at -1 and increment sets it to 0.
		if (value < 0) value = count-1;
	}

	public void draw(Graphics g, boolean sel) {
		int arrowWidth = 0;		
		layout(g);
		int labelWidth = width;
		int txtScroll = 0;
		boolean clipped=false;
		
		if (sel) {
			Image right = GameCanvas.menuIcons[1];
			arrowWidth = right.getWidth();
			
			// A selected label is clipped to labelRight less the arrow and a 2px gap, e.g. labelRight
			// 122 and arrow 10 give at most 110; clipping turns scrolling on.
			if (width + 2 + arrowWidth< BaseScreen.labelRight) {
				clipped=false;
				labelWidth = width;
			}else{
				labelWidth = BaseScreen.labelRight - 2 - arrowWidth;
				clipped=true;
			}
			BaseScreen.textScrolling = clipped;
			txtScroll = BaseScreen.textScroll;
			Image mid = GameCanvas.menuIcons[2];
			// Subtraction binds before the shift, so this is half the height difference, e.g. an
			// image of 20 and a line of 12 give 4, which centres the text.
			int dy = mid.getHeight() - TextUtil.lineHeight(textId) >> 1;
			int x = 0;
			int y = -dy + 1;
			g.setClip(0, y, labelWidth + 2, 176);
			// Tiles the middle image at least once until it covers labelWidth+2.
			do {
				g.drawImage(mid, x, y, 0);
			} while ((x += mid.getWidth()) < labelWidth + 2);
			g.setClip(0, y, 132, 176);
			g.drawImage(right, labelWidth + 2, y, 0);
			// Stores where the clipped label ends, less the width of one W, in the shared
			// textStart.
			textStart = (short) (labelWidth - TextUtil.textWidth("W", 0, 0));
		} else {
			g.setClip(0, 0, 132, 176);
		}
		if (!selectable) {
			TextUtil.drawText(textId, 0, "", 2 + txtScroll, 1, 0, 0, g, 0, BaseScreen.labelRight - arrowWidth);
		} else {
			// Text 16 shows its middle values as a number after " : ", and its last value shows
			// text 44. Other ranged items show text base + value.
			if (textId == 16 && value != 0 && value != count -1){
				TextUtil.drawText( 
						textId, 0, " : "+String.valueOf(value), 2 + txtScroll, 0, 0, 0, g, 0, BaseScreen.labelRight - arrowWidth);
			} else {
				if (textId == 16 && value == count-1){
					TextUtil.drawLabel( 
							textId, 0, " : ", 44, 0, 2 + txtScroll, 0, 0, 0, g, 0, BaseScreen.labelRight - arrowWidth);
				} else
					TextUtil.drawLabel( 
						textId, 0, " : ", base + value, 0, 2 + txtScroll, 0, 0, 0, g, 0, BaseScreen.labelRight - arrowWidth);
			}
		}
	}

	private static void layout(Graphics g) {
		// dy is the row's vertical centre in screen coordinates: the current translation plus half
		// a line.
		int dy = g.getTranslateY() + (TextUtil.lineHeight(0) >> 1);
		if (GameCanvas.currentScreen != GameCanvas.gameSettingsScreen &&
			GameCanvas.currentScreen != GameCanvas.menuScreen) {
			if (BaseScreen.transitionStyle == 4) {
				BaseScreen.labelRight = 132;
				int h = GameCanvas.menuIcons[4].getHeight();
				int w = GameCanvas.menuIcons[4].getWidth();
				dy -= 84;
				// With dy shifted by 84, the band it falls in, measured against menuIcons[4]'s
				// height h, selects how much of its width w to keep clear on the right. For
				// example, h - 24 <= dy < h reserves w - 11 pixels.
				BaseScreen.labelRight = (short) (132 - (
					  dy >= h - 12 * 2 && dy < h 		   	 ? w - 11 
					: dy >= h - 46 && dy < h - 12 * 2 		 ? w  
					: dy >= h - 66 && dy < h - 46 		 ? w - 5
					: dy >= h - 84 && dy < h - 66 		 ? w - 15 
					: w - 66));
				dy += 84;
				final int dw = dy > 54 && dy < 54 + (GameCanvas.menuIcons[3].getHeight() >> 1) 
						?  GameCanvas.menuIcons[3].getWidth() - 7 
						: dy > 54 && dy < 54 + GameCanvas.menuIcons[3].getHeight()
							?  GameCanvas.menuIcons[3].getWidth() 
							: 0;
				// dw can only lower labelRight, never raise it.
				if (BaseScreen.labelRight > 132 - dw) {
					BaseScreen.labelRight = (short) (132 - dw);
				}
			} else {
				// Other screens that use other transition styles get a fixed limit of 73.
				BaseScreen.labelRight = 73;
			}
		} else {
			BaseScreen.labelRight = 122;
		}		
	}

}
