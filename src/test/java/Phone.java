import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game on the phone host in this process: started by MicroEmulator's Headless from the
 * built classes and JAD, keys given to the canvas as the display gives them, its state read
 * by name.
 * Each start loads the game's classes anew; the record stores stay under user.home.
 */
public class Phone
{
    /**
     * Key codes as the display hands them to the canvas. GameController's own key values differ;
     * see RoundsTest.
     */
    static final int SOFT1 = -1, SOFT2 = -4, FIRE = -26, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

    private MIDlet midlet;

    /** Starts the game with no saved data */
    static Phone fresh() throws Exception
    {
        // The JAD built into target. UploadTest passes a copy of it through fresh(String) instead.
        return fresh("target/bpgame.jad");
    }

    static Phone fresh(String jad) throws Exception
    {
        // Removes the record stores that --rms file keeps here, so the game starts with nothing
        // saved. A missing folder is skipped.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return start(jad);
    }

    static Phone start(String jad) throws Exception
    {
        // Kept so the loop below can tell the newly started MIDlet from one a previous start left
        // current.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "BPGameMIDlet", "--propertiesjad", jad});
        Phone phone = new Phone();
        // Waits at most 100 × 50 ms = 5 s. If the MIDlet never changes, midlet keeps the last
        // value read, which may be the previous game.
        for(int i = 0; i < 100 && (phone.midlet = MIDletBridge.getCurrentMIDlet()) == before; i++)
            Thread.sleep(50);
        // The screen must be set and loading and the splash both over. An exception thrown by a
        // check ends waitFor at once rather than being retried.
        phone.waitFor("the first screen", () -> phone.get("GameCanvas", "currentScreen") != null && !(Boolean)phone.get("GameCanvas", "instance", "loading") && !(Boolean)phone.get("GameCanvas", "instance", "splashShowing"));
        phone.idle();
        return phone;
    }

    /** Starts the game with no saved data and goes through the language list and the sound prompt */
    static Phone mainMenu() throws Exception
    {
        Phone phone = fresh();
        phone.press(FIRE, FIRE);
        return phone;
    }

    /** Leaves the game, if it still runs, as its exit does and waits for its loop to end */
    void stop() throws Exception
    {
        // A game whose loop has already stopped is left alone.
        if(!(Boolean)get("GameCanvas", "running"))
            return;
        call("GameCanvas", "exitGame");
        // Join gives up silently after 5 s. stop then returns while the loop may still run.
        Thread loop = (Thread)get("GameCanvas", "instance", "gameLoopThread");
        loop.join(5000);
    }

    Phone restart() throws Exception
    {
        stop();
        // Unlike fresh, nothing is deleted, so the record stores and any saved round carry over
        // into the new start.
        return start("target/bpgame.jad");
    }

    /** Presses and lets go of each key as the display does, both taken in one tick, then waits for the screen to settle */
    void press(int... keys) throws Exception
    {
        for(int key : keys)
        {
            Object canvas = get("GameCanvas", "instance");
            // Pressed and released before waiting, so the canvas holds both at its next tick, as
            // the display gives them.
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
            // A key that stops the loop never clears the pending flags. The running check keeps
            // such a key from timing out.
            waitFor("the key to be taken", () -> !(Boolean)get("GameCanvas", "running") || !(Boolean)get("GameCanvas", "keyPending") && !(Boolean)get("GameCanvas", "releasePending"));
            idle();
        }
    }

    /** Waits while a screen slides */
    void idle() throws Exception
    {
        waitFor("the slide to end", () -> !(Boolean)get("GameCanvas", "running") || !(Boolean)get("BaseScreen", "slidingOut") && !(Boolean)get("BaseScreen", "slidingIn"));
        // A pause after the slide flags clear, for the screen to settle.
        Thread.sleep(150);
    }

    void waitFor(String what, Check check) throws Exception
    {
        // At most 200 × 50 ms = 10 s before failing with the description given.
        for(int i = 0; i < 200; i++)
        {
            if(check.ok())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    /** Moves down the screen to the entry that the GameCanvas field of that name holds, and picks it */
    void pick(String screen, String item) throws Exception
    {
        // Compared by identity with the screen's entries, not by equals.
        Object wanted = get("GameCanvas", item);
        java.util.Vector<?> items = (java.util.Vector<?>)get("GameCanvas", screen, "items");
        // Moves down at most ten times. FIRE is then pressed on whatever entry is selected.
        for(int i = 0; i < 10 && items.elementAt(num("GameCanvas", screen, "selectedIndex")) != wanted; i++)
            press(DOWN);
        press(FIRE);
    }

    /** Whether the current screen is the GameCanvas field of that name */
    boolean shows(String screen) throws Exception
    {
        return get("GameCanvas", "currentScreen") == get("GameCanvas", screen);
    }

    /** The texts that one paint of the screen draws */
    String screenText() throws Exception
    {
        RecordingGraphics g = new RecordingGraphics();
        // Paints this MIDlet's display once, into a Graphics that only records text.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(g);
        return g.text.toString();
    }

    String text(int id) throws Exception
    {
        return (String)call("TextUtil", "getText", id);
    }

    /** A static field, or a field of the object a static field holds */
    Object get(String cls, String... names) throws Exception
    {
        Object value = null;
        Class<?> type = type(cls);
        for(String name : names)
        {
            Field f = field(type, name);
            // The first name is read as a static field, because value is still null. Each later
            // name is read from the object before it, by its runtime class. A null part way fails
            // the next lookup with NoSuchFieldException.
            value = f.get(value);
            type = value == null ? null : value.getClass();
        }
        return value;
    }

    int num(String cls, String... names) throws Exception
    {
        return ((Number)get(cls, names)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception
    {
        field(type(cls), name).set(null, value);
    }

    Object call(String cls, String name, Object... args) throws Exception
    {
        for(Method m : type(cls).getDeclaredMethods())
            if(m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                // Bit 8 of the modifiers is static. Static methods are invoked with no target;
                // others run on GameCanvas.gameController. The first declared method matching name
                // and argument count wins, and getDeclaredMethods gives no set order.
                return m.invoke(m.getModifiers() % 16 >= 8 ? null : get("GameCanvas", "gameController"), args);
            }
        throw new NoSuchMethodException(name);
    }

    private Class<?> type(String cls) throws Exception
    {
        // Loaded through the running MIDlet's loader, so each start's freshly loaded classes are
        // seen, not the ones on the test class path.
        return midlet.getClass().getClassLoader().loadClass(cls);
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        // Walks the superclasses too, so inherited private fields are found.
        for(Class<?> t = type; t != null; t = t.getSuperclass())
            for(Field f : t.getDeclaredFields())
                if(f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    private static void delete(File f)
    {
        // listFiles gives null for a plain or missing file. Failed deletes are ignored.
        File children[] = f.listFiles();
        if(children != null)
            for(File c : children)
                delete(c);
        f.delete();
    }
}
