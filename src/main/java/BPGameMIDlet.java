import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the GameCanvas once and shows it.
 */
public final class BPGameMIDlet extends MIDlet
{

    public Display display;
    private GameCanvas canvas;

    protected void startApp()
    {
        // startApp runs again after every resume, so the display and canvas are built only on the
        // first start and reused after that.
        if(canvas == null)
        {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // A more-games entry picked on the way out: the host opens its page
        if(canvas.wapRequested)
        {
            try
            {
                platformRequest(GameCanvas.wapUrls[GameCanvas.selectedLevel]);
            }
            catch(Exception e) { }
        }
    }
}
