/*
 * Captures the text that one paint of a screen draws, so tests can search it as a string. Each
 * character is appended at its translated position, and a new line starts whenever the row changes
 * or the position moves left. Characters at a translated x of 132 or more are dropped. All other
 * drawing does nothing; only translation, clip and font are kept so that painting code reading
 * them back gets the values it set.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that draws nothing and keeps the letters drawn on the screen or left of its right edge, a line each run of them */
public class RecordingGraphics extends Graphics
{
    /**
     * Starts with a newline after any paint that draws text, because lastX begins at
     * Integer.MAX_VALUE and so the first character always counts as moving left.
     */
    final StringBuilder text = new StringBuilder();
    /**
     * The default clip is 132 wide, which matches the cut-off in drawChar.
     */
    private int lastX = Integer.MAX_VALUE, lastY, tx, ty, clipX, clipY, clipWidth = 132, clipHeight = 176;
    private Font font = Font.getDefaultFont();

    public void drawChar(char c, int x, int y, int anchor)
    {
        // With tx at 0, a character at x 131 is kept and one at 132 is dropped.
        if(x + tx >= 132)
            return;
        if(y + ty != lastY || x + tx < lastX)
            text.append('\n');
        text.append(c);
        lastX = x + tx;
        lastY = y + ty;
    }

    public void drawString(String s, int x, int y, int anchor)
    {
        // Each character is placed one unit to the right of the previous one, so a whole string
        // stays on one line, while a later string at a smaller x starts a new one.
        for(int i = 0; i < s.length(); i++)
            drawChar(s.charAt(i), x + i, y, anchor);
    }

    public void translate(int x, int y) { tx += x; ty += y; }
    public int getTranslateX() { return tx; }
    public int getTranslateY() { return ty; }
    public void setClip(int x, int y, int width, int height) { clipX = x; clipY = y; clipWidth = width; clipHeight = height; }
    public void clipRect(int x, int y, int width, int height) { }
    public int getClipX() { return clipX; }
    public int getClipY() { return clipY; }
    public int getClipWidth() { return clipWidth; }
    public int getClipHeight() { return clipHeight; }
    public void setFont(Font f) { font = f; }
    public Font getFont() { return font; }
    public void setColor(int rgb) { }
    public void setColor(int r, int g, int b) { }
    public void drawImage(Image img, int x, int y, int anchor) { }
    public void drawLine(int x1, int y1, int x2, int y2) { }
    public void drawRect(int x, int y, int width, int height) { }
    public void fillRect(int x, int y, int width, int height) { }
}
