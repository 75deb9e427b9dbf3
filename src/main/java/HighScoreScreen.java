/*
 * Edits a short name with phone-keypad multi-tap and paints it in a one-line box that scrolls,
 * with a blinking cursor. handleKey sends keypad digits to insert or letter cycling and sends
 * other codes to delete or cursor moves. After each key, updateVisible recomputes the scroll
 * start, the visible slice and the cursor's pixel offset. repeatKey and shouldRepeat count calls
 * for a held key, and releaseKey resets that count. The text, cursor, visible slice and cursor
 * offset are static, so every instance shares one name.
 */
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen
{
	public int maxWidth;
	public int x;
	public int textX;

	/**
	 * keyLetters[i] lists, in cycling order, the characters that keyCodes[i] produces, so both
	 * arrays must keep the same length and order.
	 */
	public String[] keyLetters = {"1@.","ABC2","DEF3","GHI4","JKL5","MNO6","PQRS7","TUV8","WXYZ9","0","@*._-","@*._-"};
	public final int[] keyCodes = {'1','2','3','4','5','6','7','8','9','0','*','#'};

	/**
	 * This is the insertion point in text. moveCursorLeft can take it to -1, which insertion and
	 * deletion treat as the start and drawing treats as offset zero.
	 */
	public static int cursor = 0;
	public static StringBuffer text = new StringBuffer();
	public int firstIndex;
	public static String visibleText = "";

	public int selectedKey;
	public int charIndex;
	public int y;

	public static int cursorOffset = 0;

	public boolean pending;

	public int repeatCount;

	public byte blinkFrame;
	public int lastKey;

	public static byte headerOffset;

	public boolean arrowHeld;
	public boolean active;



	public HighScoreScreen(int x, int maxWidth, int y) {
		firstIndex = 0;
		selectedKey = -1;
		charIndex = 0;
		pending = false;
		repeatCount = 0;
		blinkFrame = 0;
		lastKey = -100;
		arrowHeld = false;
		active = true;
		this.x = x;
		this.maxWidth = maxWidth;
		this.y = y;
		textX = this.x + 2;
	}

	public final void paint(Graphics g)
	{
		if (GameCanvas.progressIcons[0]==null)
			GameCanvas.progressIcons=GameController.canvas.loadImages("/ld",false);

		GameCanvas.drawBackground(g);
		g.translate(ListScreen.listSlideX, 0);
		// The panel height uses the y left by the previous paint, the box bottom, because y is
		// reassigned only on the next line. The first paint uses the constructor's y.
		GameController.drawPanel(g, 0, 20, 132, y+8-20);
		y = paintHeader(g);
		int y0 = y;
		paintBox(g, 1, 6);
		paintIndicator(g);
		g.translate(ListScreen.listSlideX, 0);
		// The cursor is drawn only when this is 0, so it shows on one paint in six.
		int frame	  = ++blinkFrame % 6;
		TextUtil.drawText(visibleText, 	textX, y0, 
								 0, 
								 2, g, 0, 132 );
		
		if (active)
			if (!(BaseScreen.slidingOut || BaseScreen.slidingIn)){ 
				paintCursor(textX, frame, g, y0);
		}
	}

	private  static int paintHeader( Graphics g ) {
				TextUtil.drawLines(111 + headerOffset,
						66, 30, 0, 0, 176, g, 1, 0);
		return TextUtil.linesBottom + 10;
	}

	private  void paintBox(Graphics g, int lines, int step) {
		g.setClip(0, 0, 132, 176);
		if (active) {
			g.setColor(0xFFFFFF);
			g.fillRect(x - 2, y - 2, maxWidth + 4, lines * (TextUtil.lineHeight(0) + step) );
			g.setColor(0);
			g.drawRect(x - 2, y - 2, maxWidth + 4, lines * (TextUtil.lineHeight(0) + step) );
		}
		// y advances by the box height even when inactive and no box is drawn, e.g. a line height
		// of 12 with step 6 moves it by 18.
		y += lines * (TextUtil.lineHeight(0)
										+ step);		
	}

	private  static void paintIndicator( Graphics g) {
		GameCanvas.drawSoftKeys(g, 4, (text.length() == 0) ? -100 : 0);
	}

	private  static void paintCursor( int x, int frame, Graphics g, int y ) {
		g.setClip(0, 0, 132, 176);
		if (frame==0)	{
			if (cursor==-1)
				cursorOffset =0;
			g.setColor(0);
			g.drawLine(x - 2 + cursorOffset , y, x - 2 + cursorOffset , y + TextUtil.lineHeight(0)  );
		}
	}

	public final void handleKey( int keyCode )
	{
		boolean isDigit = false;
		int i;
		for (i=0;i<keyCodes.length;i++){
			if (keyCodes[i] == keyCode){
				isDigit = true;
				break; 
			}
		}
		if (!isDigit )
			handleControlKey(keyCode);
		else handleDigitKey(keyCode);
		updateVisible();
	}

	private void handleControlKey( int keyCode )
	{
		// Math.abs makes both -4 and 4 delete. Clearing selectedKey makes the next digit press
		// insert rather than cycle.
		if ( Math.abs( keyCode ) == Math.abs( -4 ) || keyCode == -8 ) {
			pending = false;
			deleteChar();
			selectedKey = -1;
		} else if ( keyCode == -61 ) {
			pending = false;
			moveCursorLeft();
		} else if( keyCode == -62 ) {
			pending = false;
			moveCursorRight();
		}
	}

	private void handleDigitKey( int keyCode )
	{
		// Only a repeat press of the last inserted key, while pending, cycles. For example, 2
		// inserts A, and further presses of 2 give B, C, 2 and then A again.
		if( selectedKey != -1 && keyCodes[ selectedKey ] == keyCode && pending ) {
			// cycle to the next letter of this key that the font can draw
			do {
				if( ++charIndex == keyLetters[ selectedKey ].length() ) {
					charIndex = 0;
				}
			} while ( TextUtil.charIndex( keyLetters[ selectedKey ].charAt(charIndex), 0 ) == -1 );

			replaceChar( keyLetters[selectedKey].charAt(charIndex) );

		} else {
			for( selectedKey = 0; keyCodes[ selectedKey ] != keyCode; selectedKey++ ) {
			}
			charIndex = 0;
			insertChar( keyLetters[ selectedKey ].charAt( charIndex ) );
		}
	}

	public final void repeatKey( int keyCode )
	{
		if( BaseScreen.slidingOut || BaseScreen.slidingIn ) {
			GameCanvas.backButton.update();
			return;
		}

		if( arrowHeld ) {
			if( keyCode == -61 ) {
				moveCursorLeft();
			}

			if( keyCode == -62 ) {
				moveCursorRight();
			}

			updateVisible();
		}

		// A new key code restarts the hold count, while the same code keeps counting in
		// shouldRepeat.
		if( lastKey != keyCode ) {
			arrowHeld = false;
			lastKey = keyCode;
			repeatCount = 0;
		} else if ( shouldRepeat( keyCode ) && keyCode != -100 ) {
			updateVisible();
		}
	}


	/**
	 * Past 30 calls the delete codes fire (-4 clears all, -8 removes one character) and return
	 * true. Past 8, an arrow sets arrowHeld so repeatKey moves the cursor on every call. Past 5
	 * with no key (-100), pending ends, so the next press inserts.
	 */
	private boolean shouldRepeat( int keyCode )
	{
		repeatCount++;

		if( repeatCount > 30 && ( keyCode == -4 || keyCode == -8 ) ) {
			if( keyCode == -4 ) {
				clearText();
			} else {
				deleteChar();
			}

			repeatCount = 0;

			return true;
		}

		if( repeatCount > 8 && ( keyCode == -61 || keyCode == -62 ) ) {
			arrowHeld = true;
			repeatCount = 0;
		}

		if ( repeatCount > 5 && pending ) {
			if (keyCode == -100 ) {
				pending = false;
				repeatCount = 0;

			} else {
				return true;
			}
		}

		return false;
	}

	public final void releaseKey()
	{
		repeatCount = 0;
		arrowHeld = false;
		// With -1 stored, the next repeatKey call treats its key as new.
		lastKey = -1;
	}

	
	private void updateVisible() {
		if (cursor==-1)
		{
			cursorOffset=0;
			visibleText = computeVisibleText();
			return;
		}
		String s = text.toString();
		if (s.length()==0)
		{ 
			cursorOffset=0;
			visibleText="";
			return;
		}
		int i,l = text.length();
		// Picks the smallest start index whose text up to the cursor is narrower than maxWidth,
		// which keeps the cursor inside the box.
		for (i = 0; i < l; i++) {
			if ( TextUtil.textWidth(s.substring(i, cursor), 0, 2) < maxWidth ) {
				firstIndex = i;
				break;
			}
		}

		visibleText = computeVisibleText();
		if (cursor<=s.length())
		cursorOffset = TextUtil.textWidth(visibleText.substring(0,cursor-firstIndex),0,2 ) + 1;
	}

	public final String getName() {
		return text.toString();
	}

	public final String computeVisibleText() {
		String sb = text.toString();
		int i,l = sb.length();		
		// Grows the slice until it is wider than maxWidth and then returns it one character
		// shorter, the longest slice that fits. If nothing overflows, the rest of the text is
		// returned.
		for ( i = firstIndex; i < l; ++i) {
			if ( TextUtil.textWidth( sb.substring( firstIndex, i), 0, 2 ) > maxWidth ) {
				return sb.substring( firstIndex, i - 1 );
			}
		}
		return sb.substring( firstIndex, sb.length() );
	}

	private  static void moveCursorRight()
	{
		if( cursor < text.length() ) {
			cursor++;
		}
	}

	private static void moveCursorLeft()
	{
		if ( cursor>=0 ) {
			cursor--;
		}
	}

	private void clearText()
	{
		cursor = 0;
		firstIndex = 0;
		text = new StringBuffer();
		cursorOffset = -1;
	}

	private  void replaceChar( char c )
	{
		pending = true;
		// Overwrites the character just left of the cursor, which is the one the last insert
		// wrote, and leaves the cursor in place.
		--cursor;
		text.setCharAt( cursor, c );
		++cursor;
	}

	private  static void deleteChar(){
		if (text.length() > 0) {
			// At cursor 0 or -1 the first character is removed and the cursor stays put. Otherwise
			// the character left of the cursor is removed and the cursor steps back.
			if(cursor==0 || cursor==-1) {
				text.deleteCharAt(0);
			} else {
				cursor--;
				text.delete(cursor, cursor + 1);
			}
		}
	}

	private void insertChar( char c )
	{
		// Names hold at most 6 letters; further presses are ignored and end pending, so a second
		// press of the new key cannot overwrite the last letter.
		if( text.length() >= 6 ) {
			pending = false;
			return;
		}
		pending = true;
		if( cursor == text.length() )	{
			text.append( c );
		} else {
			if (cursor==-1) cursor++;
			text.insert( cursor, c );
		}
		cursor++;
	}


}
