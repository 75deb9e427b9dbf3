import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem
{

	public int val;
	public int height;
	public int width;
	public int base;
	public int count;
	public int value = 0;

	public BaseScreen owner = null;
	
	public boolean enabled = true;
	public boolean selectable = false;
	
	public static short textStart;

	
	public MenuItem(int value, BaseScreen owner){
		val = value;
		this.owner = owner;
		height = TextUtil.lineHeight(val) + 1;
		tick();
	}
	
	public MenuItem(int value, int base, int count){
		val = value;
		height = TextUtil.lineHeight(val) + 1;
		this.base = base;
		this.count = count;
		selectable = true;
		tick();
	}

	public final void tick() {
		width = TextUtil.textWidth(val, 0);
		if (selectable){
			// ranged items reserve room for their widest value
			if (val == 16) {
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
				// Other ranges reserve the widest of base to base+count-1; with count 0 only the
				// separator is added.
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
		if (owner != null) owner.tickItems();
	}
	
	public final boolean activate(BaseScreen screen){
		if (owner!=null){
			GameCanvas.switchScreen(owner,screen,0);
			return true;
		}
		return false;
	}

	public final void increment() {
		value++;
		if (value >= count) value = 0;
	}

	public final void decrement() {
		value--;
		// With count 0, decrement leaves value at -1 and increment sets it to 0.
		if (value < 0) value = count-1;
	}

	public void draw(Graphics g, boolean sel) {
		int menuRight = 0;		
		layout(g);
		int charw = width;
		int txtScroll = 0;
		boolean cuttag=false;
		
		if (sel) {
			Image right = GameCanvas.menuIcons[1];
			menuRight = right.getWidth();
			
			// A selected label is clipped to menuTop less the arrow and a 2px gap, e.g. menuTop
			// 122 and arrow 10 give at most 110; clipping turns scrolling on.
			if (width + 2 + menuRight< BaseScreen.menuTop) {
				cuttag=false;
				charw = width;
			}else{
				charw = BaseScreen.menuTop - 2 - menuRight;
				cuttag=true;
			}
			BaseScreen.textScrolling = cuttag;
			txtScroll = BaseScreen.textScroll;
			int translateY = g.getTranslateY();
			g.translate(0, -translateY);
			g.translate(0, translateY);
			Image mid = GameCanvas.menuIcons[2];
			int midh = mid.getHeight();
			// The shift applies after the subtraction, so this is half the height difference.
			int dy = midh - TextUtil.lineHeight(val) >> 1;
			int dy0=-dy + 1;
			int x = 0;
			int y = dy0;
			g.setClip(0, y, charw + 2, 176);
			// Tiles the middle image at least once until it covers charw+2.
			do {
				g.drawImage(mid, x, y, 0);
			} while ((x += mid.getWidth()) < charw + 2);
			g.setClip(0, y, 132, 176);
			g.drawImage(right, charw + 2, y, 0);
			textStart = (short) (charw - TextUtil.textWidth("W", 0, 0));
		} else {
			g.setClip(0, 0, 132, 176);
		}
		if (!selectable) {
			TextUtil.drawText(val, 0, "", 2 + txtScroll, 1, 0, 0, g, 0, BaseScreen.menuTop - menuRight);
		} else {
			if (val == 16 && value != 0 && value != count -1){
				TextUtil.drawText( 
						val, 0, " : "+String.valueOf(value), 2 + txtScroll, 0, 0, 0, g, 0, BaseScreen.menuTop - menuRight);
			} else {
				if (val == 16 && value == count-1){
					TextUtil.drawLabel( 
							val, 0, " : ", 44, 0, 2 + txtScroll, 0, 0, 0, g, 0, BaseScreen.menuTop - menuRight);
				} else
					TextUtil.drawLabel( 
						val, 0, " : ", base + value, 0, 2 + txtScroll, 0, 0, 0, g, 0, BaseScreen.menuTop - menuRight);
			}
		}
	}

	private static void layout(Graphics g) {
		int dy = g.getTranslateY() + (TextUtil.lineHeight(0) >> 1);
		if (GameCanvas.currentScreen != GameCanvas.teamScreen &&
			GameCanvas.currentScreen != GameCanvas.menuScreen) {
			if (BaseScreen.transitionStyle == 4) {
				BaseScreen.menuTop = 132;
				int h = GameCanvas.menuIcons[4].getHeight();
				short w = (short) GameCanvas.menuIcons[4].getWidth();
				// dy is offset by 84 for the band tests and restored before the next test.
				dy -= 84;
				BaseScreen.menuTop = (short) (132 - (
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
				// dw can only lower menuTop, never raise it.
				if (BaseScreen.menuTop > 132 - dw) {
					BaseScreen.menuTop = (short) (132 - dw);
				}
			} else {
				BaseScreen.menuTop = 73;
			}
		} else {
			BaseScreen.menuTop = 122;
		}		
	}

}
