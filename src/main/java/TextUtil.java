import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's texts and fonts. Language i is the data file /lang<i>.txt, one text a line as
 * id=text, where | starts a new line; a MIDP system font draws them.
 */
public final class TextUtil
{

	/** The language loaded by setLanguage. */
	public static int language = -1;
	/** The characters each font draws, a row a font. */
	public static char charTable[][];
	/** Each text's lines, wrapped to the list width, by text id. */
	public static String menuTable[][];
	/** The bottom of the text the last drawLines drew. */
	public static int linesBottom;

	private static Font fonts[];
	private static Hashtable texts = new Hashtable();
	private static int languages;

	public static void init(MIDlet midlet, boolean bold, boolean small)
	{
		fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, small ? Font.SIZE_SMALL : Font.SIZE_MEDIUM)};
		// One font is used, and its table holds printable ASCII 32 to 126 (95 characters).
		// charIndex returns -1 for anything else.
		charTable = new char[1][127 - 32];
		for(int c = 32; c < 127; c++)
			charTable[0][c - 32] = (char)c;

		// Files are counted from lang0 upward, and the first missing number ends the count.
		for(languages = 0; midlet.getClass().getResourceAsStream("/lang" + languages + ".txt") != null; languages++);
	}

	public static void setLanguage(MIDlet midlet, int index)
	{
		String data;
		try
		{
			InputStream is = midlet.getClass().getResourceAsStream("/lang" + index + ".txt");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int b;
			while((b = is.read()) != -1)
				bos.write(b);
			is.close();
			data = new String(bos.toByteArray(), "UTF-8");
		}
		catch(Exception e)
		{
			// A missing or unreadable file leaves the current texts and language in place.
			return;
		}
		texts.clear();
		int maxId = 0;
		int start = 0;
		while(start < data.length())
		{
			int end = data.indexOf('\n', start);
			if(end == -1)
				end = data.length();
			// trim also removes the carriage return of CRLF lines.
			String line = data.substring(start, end).trim();
			int eq = line.indexOf('=');
			// Lines with no '=', or with '=' first, are skipped. A non-numeric id throws
			// NumberFormatException out of this method.
			if(eq > 0)
			{
				int id = Integer.parseInt(line.substring(0, eq));
				texts.put(new Integer(id), line.substring(eq + 1));
				// Ids of 1000 and above are stored but get no menuTable row and are not wrapped.
				if(id < 1000 && id > maxId)
					maxId = id;
			}
			start = end + 1;
		}
		menuTable = new String[maxId + 1][];
		for(int id = 0; id <= maxId; id++)
			if(texts.containsKey(new Integer(id)))
				wrapItem(id, 104, true);
		language = index;
	}

	public static int languageCount()
	{
		return languages;
	}

	public static String getText(int id)
	{
		return (String)texts.get(new Integer(id));
	}

	public static int charIndex(char c, int font)
	{
		for(int i = 0; i < charTable[font].length; i++)
			if(charTable[font][i] == c)
				return i;

		return -1;
	}

	public static void wrapItem(int id, int width, boolean breaks)
	{
		menuTable[id] = wrapText(getText(id), width, 0, 0, ' ', breaks);
	}

	/**
	 * Splits text at separator into lines no wider than width; with breaks, | also ends a line.
	 */
	public static String[] wrapText(String text, int width, int font, int spacing, char separator, boolean breaks)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		// The <= makes text that ends in a separator yield a final empty word, and empty text
		// yield one empty line.
		while(start <= text.length())
		{
			int end = start;
			while(end < text.length() && text.charAt(end) != separator && !(breaks && text.charAt(end) == '|'))
				end++;
			String word = text.substring(start, end);
			// A word wider than width is never split; it takes a line of its own.
			if(line.length() > 0 && textWidth(line.toString() + separator + word, font, spacing) > width)
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if(line.length() > 0)
				line.append(separator);
			line.append(word);
			// A '|' ends the line after its word.
			if(end < text.length() && text.charAt(end) == '|')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			start = end + 1;
		}
		lines.addElement(line.toString());
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws the rows of menuTable[id] centred on left + halfWidth, moved by scroll, each row that
	 * fits between top and top + height; returns how many rows do not fit.
	 */
	public static int layoutItems(int id, int halfWidth, int scroll, int left, int top, int height, Graphics g, int anchor, int spacing)
	{
		int row = lineHeight(id) + spacing;
		for(int i = 0; i < menuTable[id].length; i++)
		{
			int y = top + scroll + i * row;
			// A row that only partly fits is skipped entirely.
			if(y >= top && y + row <= top + height)
				drawText(menuTable[id][i], left + halfWidth, y, 0, 0, g, anchor, 132);
		}

		// Example: 6 rows, height 40 and a row of 12 give 6 - 3 = 3. The result is negative when
		// there is spare room.
		return menuTable[id].length - height / row;
	}

	public static int textWidth(String text, int font, int spacing)
	{
		return fonts[font].stringWidth(text) + spacing * text.length();
	}

	public static int textWidth(int id, int font)
	{
		return textWidth(getText(id), font, 0);
	}

	/** The height of a line of text id; every text is drawn in font 0 */
	public static int lineHeight(int id)
	{
		return fonts[0].getHeight();
	}

	/**
	 * Draws text from x, y by the Graphics anchor (left, HCENTER or RIGHT), spacing pixels apart
	 * per letter, clipped to maxWidth from the origin.
	 */
	public static void drawText(String text, int x, int y, int font, int spacing, Graphics g, int anchor, int maxWidth)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if((anchor & Graphics.RIGHT) != 0)
			x -= textWidth(text, font, spacing);
		else
		if((anchor & Graphics.HCENTER) != 0)
			x -= textWidth(text, font, spacing) >> 1;
		// This intersects the current clip with 0 to maxWidth horizontally. The previous clip is
		// restored at the end.
		g.clipRect(0, clipY, maxWidth, clipHeight);
		g.setColor(0);
		g.setFont(fonts[font]);
		for(int i = 0; i < text.length(); i++)
		{
			g.drawChar(text.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
			// The per-letter spacing added here matches textWidth, so anchoring lines up.
			x += fonts[font].charWidth(text.charAt(i)) + spacing;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawText(int id, int font, String suffix, int x, int y, int unusedFont, int spacing, Graphics g, int anchor, int maxWidth)
	{
		drawText(getText(id) + suffix, x, y, font, spacing, g, anchor, maxWidth);
	}

	/** Draws text id, then separator, then text labelId. */
	public static void drawLabel(int id, int font, String separator, int labelId, int unusedLabelFont, int x, int y, int unusedFont, int spacing, Graphics g, int anchor, int maxWidth)
	{
		drawText(id, font, separator + getText(labelId), x, y, 0, spacing, g, anchor, maxWidth);
	}

	/** Draws the lines of text id from y down, at most height high, and sets linesBottom. */
	public static void drawLines(int id, int x, int y, int font, int spacing, int height, Graphics g, int anchor, int unusedScroll)
	{
		int row = lineHeight(id) + spacing;
		// Drawing stops before the first line that would not fully fit in height.
		for(int i = 0; i < menuTable[id].length && (i + 1) * row <= height; i++)
		{
			drawText(menuTable[id][i], x, y, font, spacing, g, anchor, 132);
			y += row;
		}

		linesBottom = y;
	}
}
