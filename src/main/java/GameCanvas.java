/*
 * Runs the game's menus, loading sequence, input, music and settings, and hands play itself to
 * GameController. The constructor loads the splash and HUD images and starts one loop thread that
 * ticks about every 100 ms. On each tick the loop runs one loading stage until loading ends, then
 * runs buffered key presses through keyAction, advances the current screen or the game, handles
 * any buffered release, and repaints. Static fields such as currentScreen, gameMode, screenState
 * and the BaseScreen sliding flags are shared state read by paint, the menus and GameController.
 * Settings are kept as one record in a record store, and a score upload runs on its own thread and
 * reports back through setUploadResult.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
{

    // Action codes produced by mapKey
    static final int KEY_FIRE = 299;

    static final int KEY_UP = 300;

    static final int KEY_DOWN = 301;

    static final int KEY_LEFT = 302;

    static final int KEY_RIGHT = 303;

    static final int KEY_SOFT1 = 304;

    static final int KEY_SOFT2 = 305;

    private static final int KEY_CLEAR = 306;

    /**
     * When true, switchScreen swaps screens at once instead of starting the slide animation;
     * keyAction sets it only around its jump-to-last-item step.
     */
    public static boolean instantSwitch;
    /**
     * playMusic returns at once until this is set, which happens only after the player answers the
     * music prompt with either choice.
     */
    public static boolean musicReady = false;
    public static Image menuIcons[];
    public static Image progressIcons[];
    /**
     * Vertical offset passed to screen painting and added into the scroll bound when the menu
     * jumps to its last item; this class only reads it.
     */
    public static int offsetY;
    public static int contentTop;
    /**
     * Cleared by update when the canvas is hidden; the next keyAction restarts the current track
     * and sets it again, and playMusic skips a restart of the same track while it is true.
     */
    public static boolean musicResumed = true;
    public Thread gameLoopThread = null;
    public static BPGameMIDlet midlet;
    public static GameCanvas instance;
    public static int defaultLayout = 1;
    /**
     * 0 is the normal menu state, while 101 and 102 both show the more-games view; in 101 soft key
     * 2 returns to the main menu and in 102 it exits the game.
     */
    public static int screenState = 0;
    /**
     * 0 means menus are active and keys go to currentScreen; 1 means play is running and keys go
     * to GameController.
     */
    public static int gameMode = 0;
    public static Image hudIcons[];
    public boolean loading = true;
    public boolean splashShowing = true;
    /**
     * Counts loop ticks spent loading; each tick runs loadStage with this value before it is
     * incremented.
     */
    public int loadStep = 0;
    public int splashFrame = 0;
    /**
     * Time the current splash frame was first shown; the loop moves to the next frame once 1500 ms
     * have passed.
     */
    public long splashTime = 0L;
    public static Image splashIcons[];
    public static int savedVibration = 0;
    public static int savedVolume = 0;
    /**
     * Number of images in the splash set; every loading stage index is offset by it, so the splash
     * stays up while those first stages run.
     */
    public int splashCount = 0;
    /**
     * -1 means no language has been chosen yet, which makes the first screen after loading the
     * language list when more than one language exists.
     */
    public static int savedLanguage = -1;
    public static byte savedSound;
    public static boolean inHighScores = false;
    /**
     * Key held during name entry, repeated each tick by the high-score screen; -100 is the "no
     * key" value used throughout this class.
     */
    public int lastKey = -100;
    public static HighScoreScreen highScoreScreen;
    public static Image moreGameIcons[];
    /**
     * When set, loadImages sleeps 5 ms after each image so a background load leaves time for the
     * loop thread to paint.
     */
    public static boolean slowLoad = false;
    public static boolean moreGamesLoaded;
    /**
     * Line offset inside a long more-games description, kept between 0 and that entry's value in
     * moreGameLineCounts.
     */
    public static int menuCursor = 0;
    public static boolean hasMoreGames = true;
    public static String wapUrls[];
    public static String moreGameLines[][];
    public static int moreGameLineCounts[];
    public boolean wapRequested = false;
    /**
     * Index of the more-games entry on show, and also the high-score mode row chosen on the scores
     * screen.
     */
    public static int selectedLevel = 0;
    public int moreGameCount = 0;
    public static int iconTop = 0;
    public static GameController gameController;
    public int blinkCounter = 0;
    public boolean cheatActive = false;
    public boolean showPopup = false;
    public boolean cheatOn = false;
    /**
     * Holds the last digit presses among 1, 3 and 9, at most six characters, for comparison with a
     * fixed key sequence.
     */
    public StringBuffer keyBuffer = new StringBuffer();
    public static boolean running = true;
    public boolean isVisible;
    /**
     * First key pressed since the loop last ran input; the loop thread also copies queued keys
     * into it one at a time before calling keyAction.
     */
    public static int keyCode = 0;
    public int releasedKey = 0;
    /**
     * Set on the event thread by keyPressed and cleared on the loop thread, so it is volatile to
     * keep the two threads' view of it in step.
     */
    public static volatile boolean keyPending = false;
    /**
     * Holds extra presses that arrive while one key is already pending; keyPressed only fills it
     * up to length minus one, so at most two are kept.
     */
    public static int keyQueue[] = new int[3];
    public static byte keyQueueSize;
    public static boolean releasePending = false;
    /**
     * Horizontal offset of the scrolling more-games description, lowered by 5 on each paint.
     */
    public static short scrollX;
    /**
     * textY and textHeight are worked out by one drawMoreGames call and size the background panel
     * on the next call.
     */
    public static short textY;
    public static short textHeight;
    public static BaseScreen currentScreen;
    public static ListScreen musicScreen;
    public static BaseScreen mainScreen;
    public static BaseScreen newGameScreen;
    public static BaseScreen modeScreen;
    public static BaseScreen menuScreen;
    public static BaseScreen gameSettingsScreen;
    public static BaseScreen helpScreen;
    public static BaseScreen settingsScreen;
    public static ListScreen exitScreen;
    public static ListScreen aboutScreen;
    public static ListScreen backButton;
    public static ListScreen rulesScreen;
    public static ListScreen parkingRulesScreen;
    public static ListScreen controlsScreen;
    public static ListScreen gameControlsScreen;
    public static MenuItem playItem;
    public static MenuItem newGameItem;
    public static MenuItem workoutOption1;
    public static MenuItem workoutOption2;
    public static MenuItem workoutOption3;
    public static MenuItem workoutOption4;
    public static MenuItem workoutOption5;
    public static MenuItem rulesItem;
    public static MenuItem controlsItem;
    public static MenuItem gameControlsItem;
    public static MenuItem continueItem;
    public static MenuItem resumeItem;
    public static MenuItem mainMenuItem;
    public static MenuItem settingsItem;
    public static MenuItem gameSettingsItem;
    public static MenuItem clearScoresItem;
    public static MenuItem gameClearScoresItem;
    public static MenuItem soundItem;
    public static MenuItem helpItem;
    public static MenuItem aboutItem;
    public static MenuItem scoresItem;
    public static MenuItem moreGamesItem;
    public static MenuItem exitItem;
    public static MenuItem volumeItem;
    public static MenuItem vibrateItem;
    public static BaseScreen languageScreen;
    public static MenuItem languageItems[];
    public static MenuItem languageItem;
    public static ListScreen scoresScreen;
    public static ListScreen newRoundScreen;
    /**
     * Top five scores per mode, one row per entry in modeNames; nameTable holds the matching
     * player names.
     */
    public static short scoreTable[][];
    public static String nameTable[][];
    /**
     * Mode row whose best score is sent by startUpload; set from selectedLevel on the scores
     * screen.
     */
    public static byte availableMode;
    public static final String modeNames[];
    public static ListScreen sendScreen;
    public static ListScreen sendingScreen;
    public static ListScreen sentScreen;
    public static ListScreen sendFailedScreen;
    public static ListScreen clearScoresScreen;
    public static ListScreen gameClearScoresScreen;
    /**
     * Track id last asked of playMusic, or -1 when none; it is kept even when the volume is 0 so
     * that raising the volume can start it.
     */
    public static byte currentTrack;
    public static Player player;
    public ScoreUploader uploader;
    private Thread uploadThread;
    /**
     * Reply text from the score upload; gameLoop reads it once replyPending is set.
     */
    public static String uploadReply;
    public boolean replyPending = false;

    static 
    {
        // Seven rows, one per entry in modeNames, each holding five ranked entries.
        scoreTable = new short[7][5];
        nameTable = new String[7][5];
        modeNames = new String[] {"Quest", "Silownia", "Spacer", "Zapasy", "Pociag", "Parking", "Chat"};
        currentTrack = -1;
        player = null;
    }

    /**
     * The order matters: the splash set is loaded first so splashCount is known before the loop
     * uses it in its stage bounds, and gameController is built before the thread starts because
     * loading stages call into it.
     */
    public GameCanvas(BPGameMIDlet midlet)
    {
        currentTrack = -1;
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        instance = this;
        // If the splash set cannot be read, loadSplash turns off splashShowing and leaves
        // splashCount at 0.
        loadSplash();
        hudIcons = loadImages("/m", true);
        screenState = 0;
        inHighScores = false;

        gameLoopThread = new Thread()
        {

            public final void run()
            {
                // Starting lastTick 100 ms in the past makes the first computed sleep 1 ms, so the
                // first loading stage runs almost at once.
                lastTick = System.currentTimeMillis() - 100L;
                canvas.isVisible = true;
                canvas.splashTime = System.currentTimeMillis();
                while(running)
                {
                    if(canvas.isVisible)
                    {
                        // Keep a tick of roughly 100 ms
                        lastTick = System.currentTimeMillis() - lastTick;
                        try
                        {
                            // Sleeps for what is left of the 100 ms tick, never less than 1 ms;
                            // for example 30 ms of work gives a 70 ms sleep and 120 ms of work
                            // gives 1 ms.
                            Thread.sleep(100L - lastTick > 1L ? 100L - lastTick : 1L);
                        }
                        catch(InterruptedException e) { }
                        lastTick = System.currentTimeMillis();
                        canvas.isVisible = true;
                        // Loading is spread over ticks, one stage per tick, so the screen can
                        // repaint the splash or progress bar between stages; with 2 splash images
                        // stages 0 to 9 run and loading ends when loadStep reaches 10.
                        if(canvas.loading)
                        {
                            canvas.loadStage(canvas.loadStep);
                            // The image counter is kept for the splash but reset once the progress
                            // bar shows, while the total is cleared on every stage.
                            if(!canvas.splashShowing)
                                GameController.loadProgress = 0;
                            GameController.loadTotal = 0;
                            if(++canvas.loadStep > 6 + canvas.splashCount + 1)
                                canvas.loading = false;
                            // Keys pressed during loading are thrown away so they do not act on
                            // menus that are not built yet.
                            keyPending = false;
                            releasePending = false;
                        }
                        // Every 1500 ms the splash advances; with 3 images, frame 0 jumps straight
                        // to 2 (frame 0 already drew image 1 with image 0), and the next time the
                        // splash is cleared, so 2 images end the splash after one step.
                        if(canvas.splashShowing && System.currentTimeMillis() - canvas.splashTime > 1500L)
                        {
                            if(canvas.splashFrame == 0)
                                canvas.splashFrame++;
                            if(canvas.splashFrame + 1 >= canvas.splashCount)
                            {
                                clearSplash();
                                canvas.splashShowing = false;
                            }
                            if(canvas.splashFrame + 1 != canvas.splashCount)
                                canvas.splashFrame++;
                            canvas.splashTime = System.currentTimeMillis();
                        }
                        // Input and game updates start only once the stage that opens the first
                        // screen (splashCount + 6) has run.
                        if(canvas.loadStep > 6 + canvas.splashCount)
                        {
                            if(keyPending)
                            {
                                // The first pressed key is handled, then each queued key is copied
                                // into keyCode and handled in turn; the queue count is reset
                                // inside the lock once all are read.
                                canvas.keyAction();
                                for(int i = 0; ; i++)
                                {
                                    // keyPressed stores keys under the same lock, so none comes between the last check and the reset
                                    synchronized(canvas)
                                    {
                                        if(i >= keyQueueSize)
                                        {
                                            keyQueueSize = 0;
                                            keyPending = false;
                                            break;
                                        }
                                        keyCode = keyQueue[i];
                                    }
                                    canvas.keyAction();
                                }
                            }
                            // Runs after key handling so a press is seen by the same tick's
                            // update.
                            canvas.gameLoop();
                            // The buffered release is turned into an action code and handled after
                            // the update, so a press and release in one tick are both seen.
                            if(releasePending)
                            {
                                processKey(mapKey(canvas.releasedKey));
                                releasePending = false;
                            }
                        }
                        // repaint followed by serviceRepaints forces paint to finish before the
                        // next tick is timed.
                        canvas.repaint();
                        canvas.serviceRepaints();
                        continue;
                    }
                    if(canvas.isVisible)
                        canvas.update(true);
                    try
                    {
                        // While the canvas is hidden the loop does no game work and only polls
                        // every 500 ms.
                        Thread.sleep(500L);
                    }
                    catch(InterruptedException e) { }
                }

                // Reached once exitGame clears running; the loop thread itself tears down the
                // MIDlet.
                GameCanvas.midlet.destroyApp(true);
                GameCanvas.midlet.notifyDestroyed();
            }

            // Time of the end of the last sleep; before the sleep it briefly holds the elapsed
            // work time instead.
            private long lastTick;
            private final GameCanvas canvas;

            
            {
                canvas = GameCanvas.this;
            }
        }
;
        gameController = new GameController(this);
        gameLoopThread.start();
    }

    /**
     * Called when the canvas is shown again after being hidden: it moves play to the in-game menu,
     * releases the held key, stops scrolling and sound, and resets all input to the -100 "no key"
     * value. Held movement flags are cleared per game mode so nothing keeps moving after the
     * return, except in mode 4 while an action is pending.
     */
    public final void update(boolean stopSound)
    {
        musicResumed = false;
        // Menu and game state exist only after the final loading stage, so before that only the
        // input reset below runs.
        if(loadStep > 6 + splashCount)
        {
            if(!GameController.paused)
            {
                // Play is interrupted by putting the in-game menu on screen and setting gameMode
                // to 0, so GameController.pauseGame below runs only if gameMode is still 1 at that
                // point.
                if(gameMode == 1 && currentScreen != menuScreen)
                {
                    currentScreen = menuScreen;
                    switchScreen(currentScreen, null, 100);
                    gameMode = 0;
                    // If the menu is taller than the screen it is scrolled back to the top and set
                    // up again.
                    if(currentScreen.isOverflowing())
                    {
                        currentScreen.scrollY = 0;
                        switchScreen(currentScreen, null, 100);
                    }
                }
                // Fakes a release of the last pressed key so no key stays held through the pause.
                keyReleased(keyCode);
                if(keyCode != 0)
                    processKey(keyCode);
                if(currentScreen != null)
                    currentScreen.stopScrolling();
                if(gameMode == 1)
                    GameController.pauseGame();
            }
            if(stopSound)
                stopMusic();
        }
        // Display.vibrate(0) stops any vibration that is running.
        midlet.display.vibrate(0);
        isVisible = false;
        keyCode = -100;
        releasedKey = -100;
        lastKey = -100;
        keyPending = false;
        releasePending = false;
        if(gameMode == 1)
        {
            GameController.keyLeft = false;
            GameController.keyRight = false;
            if(GameController.selectedMode == 1)
            {
                GameController.upHeld = false;
                GameController.downHeld = false;
                GameController.fireHeld = false;
                return;
            }
            if(GameController.selectedMode == 4)
            {
                if(GameController.pendingAction != 0)
                    return;
                GameController.moveLeft = false;
                GameController.moveRight = false;
                GameController.jumpHeld = false;
                GameController.kickHeld = false;
                GameController.downHeld = false;
                return;
            }
            if(GameController.selectedMode == 2)
            {
                GameController.kickHeld = false;
                GameController.jumpHeld = false;
            }
        }
    }

    public final void hideNotify()
    {
    }

    /**
     * hideNotify does nothing, so pausing happens here on return: if isVisible is still true when
     * the canvas is shown and loading is done, update runs before the flag is set again.
     */
    public final void showNotify()
    {
        if(isVisible && loadStep > 6 + splashCount)
            update(true);
        isVisible = true;
    }

    /**
     * Settings are saved first; clearing running makes the loop thread end and destroy the MIDlet,
     * and music is stopped here as well.
     */
    public static void exitGame()
    {
        saveSettings();
        running = false;
        stopMusic();
    }

    /**
     * One tick of logic: the high-score screen takes priority and repeats the held key, then a
     * waiting upload reply is shown, then the more-games slide animates, and otherwise either the
     * current menu or GameController advances.
     */
    public final void gameLoop()
    {
        if(inHighScores)
        {
            highScoreScreen.repeatKey(lastKey);
            return;
        }
        if(replyPending)
        {
            // Only an exact match with the fixed reply string counts as sent; any other text,
            // including an error message, shows the failure screen.
            switchScreen(uploadReply.compareTo("INF/Wynik zostal wprowadzony.") == 0 ? sentScreen : sendFailedScreen, null, 100);
            replyPending = false;
        }
        // In more-games state 101 the slide animation is carried by backButton's update instead of
        // currentScreen's.
        if(screenState == 101 && (BaseScreen.slidingOut || BaseScreen.slidingIn))
        {
            backButton.update();
            return;
        }
        if(gameMode == 0)
        {
            currentScreen.update();
            return;
        } else
        {
            GameController.updateGame();
            return;
        }
    }

    /**
     * Synchronized with the loop thread's queue drain, so a key cannot be added between its last
     * check and its reset of the queue. Only the first key per tick is kept in keyCode; later ones
     * are queued only during play in modes 0 or 3 with no menu open, and dropped otherwise.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        if(!keyPending)
        {
            keyPending = true;
            GameCanvas.keyCode = keyCode;
        } else
        if(gameMode == 1 && (GameController.selectedMode == 0 || GameController.selectedMode == 3) && currentScreen == null && keyQueueSize < keyQueue.length - 1)
            keyQueue[keyQueueSize++] = keyCode;
        // Any key press hides the cheat message.
        showPopup = false;
        if(cheatActive)
            cheatActive = false;
        // Drops the oldest digit before adding a new one so the buffer never grows past the
        // sequence length of six; keys other than 1, 3 and 9 leave the buffer as it is.
        if(keyBuffer.toString().length() >= "193913".length())
            keyBuffer.delete(0, 1);
        if(keyCode == KEY_NUM1)
            keyBuffer.append("1");
        else
        if(keyCode == KEY_NUM3)
            keyBuffer.append("3");
        else
        if(keyCode == KEY_NUM9)
            keyBuffer.append("9");
        // A match flips the cheat state and sets showPopup so paint blinks the matching message;
        // the buffer is not cleared, so the next digit shifts it out of the match.
        if(keyBuffer.toString().equals("193913"))
        {
            cheatActive = !cheatActive;
            if(!cheatOn)
                enableCheat();
            else
                disableCheat();
        }
        // During name entry the held key is recorded so gameLoop can repeat it.
        if(inHighScores)
            lastKey = keyCode;
    }

    /**
     * Only one release is buffered per tick; releases that come before the loop handles it are
     * dropped. During name entry a release also stops key repeat.
     */
    public final void keyReleased(int keyCode)
    {
        if(!releasePending)
        {
            releasedKey = keyCode;
            releasePending = true;
            if(inHighScores)
            {
                highScoreScreen.releaseKey();
                lastKey = -100;
            }
        }
    }

    /**
     * Routes one key press by the current state: name entry first, then menu handling when
     * gameMode is 0, and GameController when gameMode is 1. Most menu branches end in switchScreen
     * or set BaseScreen.slidingOut and nextScreen so the slide animation finishes the change.
     */
    public final void keyAction()
    {
        int action = mapKey(keyCode);
        // The first key after the canvas is shown again restarts the track that was playing before
        // it was hidden.
        if(!musicResumed)
        {
            playMusic(currentTrack);
            musicResumed = true;
        }
        if(inHighScores)
        {
            // Soft key 1 ends name entry by sliding the screen out, but only once at least one
            // character was typed; with an empty name the key goes to the entry screen.
            if(action == KEY_SOFT1 && highScoreScreen.getName().length() > 0)
            {
                BaseScreen.slidingOut = true;
                return;
            }
            highScoreScreen.handleKey(keyCode);
            return;
        }
        if(gameMode == 0)
        {
            // Enters the menu branch unless the more-games view is showing and the action is FIRE
            // or SOFT1; that case falls to the end and opens the entry's web link.
            if(screenState != 101 && screenState != 102 || action != KEY_FIRE && action != KEY_SOFT1)
            {
                if(screenState == 101 || screenState == 102)
                {
                    // More games list
                    if(moreGameIcons[selectedLevel] != null && moreGameIcons[selectedLevel].getHeight() + (moreGameLines[selectedLevel].length + 2) * TextUtil.lineHeight(22) > 136)
                    {
                        // UP and DOWN scroll the description only when the icon plus the lines and
                        // two spare line heights are taller than 136 px.
                        if(action == KEY_UP && menuCursor > 0)
                            menuCursor--;
                        if(action == KEY_DOWN && menuCursor < moreGameLineCounts[selectedLevel])
                            menuCursor++;
                    }
                    if(action == KEY_LEFT)
                    {
                        menuCursor = 0;
                        // LEFT wraps from the first entry to the last; with 3 entries the index
                        // goes 0 to 2, then 2 to 1.
                        selectedLevel = (selectedLevel > 0 ? selectedLevel : moreGameCount) - 1;
                    }
                    if(action == KEY_RIGHT)
                    {
                        menuCursor = 0;
                        // RIGHT wraps from the last entry back to 0.
                        selectedLevel = selectedLevel < moreGameCount - 1 ? selectedLevel + 1 : 0;
                    }
                    if(screenState == 101)
                    {
                        // Back to main menu
                        if(action == KEY_SOFT2)
                        {
                            BaseScreen.slidingOut = true;
                            BaseScreen.nextScreen = mainScreen;
                        }
                        return;
                    }
                    if(screenState == 102)
                    {
                        if(action == KEY_SOFT2)
                            exitGame();
                        return;
                    }
                }
                if(inHighScores)
                {
                    if(action == KEY_SOFT1)
                    {
                        inHighScores = false;
                        currentScreen = newGameScreen;
                        switchScreen(currentScreen, null, 100);
                        return;
                    }
                    highScoreScreen.handleKey(keyCode);
                    switchScreen(currentScreen, null, 100);
                    return;
                }
                if(action == KEY_LEFT && (currentScreen == settingsScreen || currentScreen == gameSettingsScreen))
                {
                    boolean changed = false;
                    MenuItem selectedItem;
                    if((selectedItem = currentScreen.getSelectedItem()) == volumeItem)
                    {
                        // Volume runs 0 to 5 and stops at 0; reaching 0 stops the player, since
                        // playMusic never starts one at volume 0.
                        if(--volumeItem.value <= 0)
                        {
                            volumeItem.value = 0;
                            stopMusic();
                        } else
                        {
                            updateVolume();
                        }
                        changed = true;
                    }
                    if(selectedItem == vibrateItem)
                    {
                        // A value of 0 means vibration is on, as vibrate only buzzes then;
                        // switching to 0 gives a short buzz as a sample.
                        if(vibrateItem.value == 1)
                        {
                            vibrateItem.value = 0;
                            vibrate();
                        } else
                        {
                            vibrateItem.value = 1;
                        }
                        changed = true;
                    }
                    if(selectedItem == soundItem)
                    {
                        soundItem.value = soundItem.value != 1 ? 1 : 0;
                        changed = true;
                    }
                    // Only saves when one of the three setting items changed; LEFT on any other
                    // item does nothing.
                    if(changed)
                        saveSettings();
                    return;
                }
                if(action == KEY_RIGHT && (currentScreen == settingsScreen || currentScreen == gameSettingsScreen))
                {
                    MenuItem selectedItem = currentScreen.getSelectedItem();
                    boolean changed = false;
                    if(selectedItem == volumeItem)
                    {
                        // Stepping past 5 is undone, so 5 is the top level; going from 0 to 1
                        // restarts the track, with currentTrack set to -1 first so playMusic does
                        // not skip it as already playing.
                        if(++volumeItem.value == 6)
                        {
                            volumeItem.value--;
                        } else
                        {
                            if(volumeItem.value == 1)
                            {
                                byte track = currentTrack;
                                currentTrack = -1;
                                playMusic(track);
                            } else
                            {
                                updateVolume();
                            }
                            changed = true;
                        }
                    }
                    if(selectedItem == vibrateItem)
                    {
                        if(vibrateItem.value == 1)
                        {
                            vibrateItem.value = 0;
                            vibrate();
                        } else
                        {
                            vibrateItem.value = 1;
                        }
                        changed = true;
                    }
                    if(selectedItem == soundItem)
                    {
                        soundItem.value = soundItem.value != 1 ? 1 : 0;
                        changed = true;
                    }
                    if(changed)
                        saveSettings();
                    return;
                }
                if(action == KEY_SOFT2)
                {
                    if(currentScreen == musicScreen)
                    {
                        // Start without sound
                        musicReady = true;
                        // Choosing no sound sets volume 0, so playMusic(0) only records track 0 as
                        // current without starting a player, which lets a later volume raise start
                        // it.
                        volumeItem.value = 0;
                        switchScreen(mainScreen, null, 0);
                        playMusic(0);
                        return;
                    }
                    // Soft key 2 on the in-game menu goes straight back to play.
                    if(currentScreen == menuScreen)
                    {
                        gameMode = 1;
                        currentScreen = null;
                        return;
                    }
                    if(currentScreen == sentScreen)
                    {
                        switchScreen(scoresScreen, null, 100);
                        return;
                    }
                    // The language list shown before the music prompt on first start has no back
                    // action.
                    if(currentScreen == languageScreen && currentScreen.parent == musicScreen)
                        return;
                    // Leaving the new-game screen restarts the menu track if sound is on.
                    if(currentScreen == newGameScreen && volumeItem.value > 0)
                        playMusic(0);
                    // On any sub-screen, list screens handle soft key 2 themselves; other screens
                    // go to their parent, switching at once to in-game parents and sliding to
                    // others.
                    if(currentScreen != mainScreen && currentScreen != menuScreen)
                    {
                        if(currentScreen instanceof ListScreen)
                        {
                            currentScreen.handleKey(action);
                            return;
                        }
                        if(currentScreen.parent != null)
                        {
                            if(currentScreen.parent != menuScreen && currentScreen.parent != gameSettingsScreen && currentScreen.parent != gameControlsScreen)
                            {
                                BaseScreen.nextScreen = currentScreen.parent;
                                BaseScreen.slidingOut = true;
                                return;
                            }
                            switchScreen(currentScreen.parent, null, 100);
                            return;
                        }
                        switchScreen(currentScreen, null, 100);
                        return;
                    }
                    // On the main or in-game menu soft key 2 jumps the selection to the last item;
                    // it is ignored during a slide.
                    if(!BaseScreen.slidingOut && !BaseScreen.slidingIn)
                    {
                        // Jump to the last item of the menu
                        instantSwitch = true;
                        currentScreen.selectedIndex = (byte)(currentScreen.items.size() - 1);
                        if(currentScreen.isOverflowing())
                        {
                            int offset = 0;
                            // A hidden continue item takes no space, so it is left out of the
                            // height count.
                            if(currentScreen == mainScreen && !continueItem.enabled)
                                offset = 1;
                            // Raises i until the items fit above the soft-key icon; for example 8
                            // items of 16 px with offsetY 0 and a 14 px icon need 128 > 160, so
                            // the loop stops at i = 0.
                            for(int i = 0; currentScreen.scrollY + (currentScreen.items.size() - offset) * menuIcons[2].getHeight() + offsetY > 176 - hudIcons[4].getHeight() - 2; i++)
                                currentScreen.scrollY = -i * menuIcons[2].getHeight();

                        }
                        switchScreen(currentScreen, null, 100);
                        instantSwitch = false;
                    }
                    return;
                }
                // Navigation keys other than FIRE and SOFT1 go to the current screen.
                if(action != KEY_FIRE && action != KEY_SOFT1)
                {
                    currentScreen.handleKey(action);
                    return;
                }
                // Confirming a new round over a saved game starts the chosen mode, but only once a
                // mode was picked.
                if(currentScreen == newRoundScreen)
                {
                    if(GameController.modeChosen)
                        gameController.startLevel(GameController.selectedMode);
                    return;
                }
                if(currentScreen == languageScreen && (action == KEY_SOFT1 || action == KEY_FIRE))
                {
                    selectLanguage(currentScreen.selectedIndex);
                    if(currentScreen.parent == settingsScreen)
                    {
                        if(currentScreen.parent != settingsScreen)
                            return;
                        // Language chosen from settings returns to settings; on first start the
                        // music prompt follows.
                        switchScreen(currentScreen.parent, null, 100);
                        return;
                    } else
                    {
                        switchScreen(musicScreen, null, 0);
                        return;
                    }
                }
                // Confirming exit saves the round and starts the slide-out while the more-games
                // images load on another thread, with slowLoad on so the load leaves time for
                // painting.
                if(currentScreen == exitScreen)
                {
                    BaseScreen.slidingOut = true;
                    slowLoad = true;
                    GameController.saveRound();
                    (new Thread() {

                        public final void run()
                        {
                            // The images are loaded only if they are not already in memory;
                            // moreGamesLoaded stays false while the load runs.
                            if(moreGameIcons == null)
                            {
                                moreGamesLoaded = false;
                                moreGameIcons = canvas.loadImages("/mg", true);
                                moreGamesLoaded = true;
                            }
                        }

                        private final GameCanvas canvas;

                        
                        {
                            canvas = GameCanvas.this;
                        }
                    }
).start();
                    return;
                }
                // Confirming send shows the sending screen and starts the upload thread.
                if(currentScreen == sendScreen)
                {
                    currentScreen = sendingScreen;
                    startUpload();
                    return;
                }
                // The condition also sets availableMode from selectedLevel; the send prompt is
                // offered only when that mode's best score is not zero, and handling then goes on
                // to the checks below.
                if(currentScreen == scoresScreen && scoreTable[availableMode = (byte)selectedLevel][0] != 0)
                {
                    sendScreen.parent = scoresScreen;
                    BaseScreen.slidingOut = true;
                    BaseScreen.nextScreen = sendScreen;
                }
                if(currentScreen == musicScreen)
                {
                    if(action == KEY_SOFT1 || action == KEY_FIRE)
                    {
                        // Start with sound
                        musicReady = true;
                        // Choosing sound uses the saved volume, or level 3 when the saved value is
                        // 0.
                        volumeItem.value = savedVolume != 0 ? savedVolume : 3;
                        playMusic(0);
                        musicResumed = true;
                    }
                    switchScreen(mainScreen, null, 0);
                    return;
                }
                // The two clear-scores confirmation screens skip item handling and are handled at
                // the end of this block.
                if(currentScreen != clearScoresScreen && currentScreen != gameClearScoresScreen)
                {
                    MenuItem selectedItem;
                    if((selectedItem = currentScreen.getSelectedItem()) != null && selectedItem.enabled)
                    {
                        // Picking a mode item sets selectedMode to 1, 2, 3 or 5 for options 2 to
                        // 5; when a saved game exists (continue enabled) the new-round prompt is
                        // shown first instead of starting at once.
                        if(currentScreen == modeScreen)
                        {
                            GameController.modeChosen = true;
                            if(selectedItem == workoutOption1)
                                GameController.selectedMode = 0;
                            else
                            if(selectedItem == workoutOption2)
                                GameController.selectedMode = 1;
                            else
                            if(selectedItem == workoutOption3)
                                GameController.selectedMode = 2;
                            else
                            if(selectedItem == workoutOption4)
                                GameController.selectedMode = 3;
                            else
                            if(selectedItem == workoutOption5)
                                GameController.selectedMode = 5;
                            if(continueItem.enabled)
                            {
                                switchScreen(newRoundScreen, null, 0);
                                return;
                            }
                            gameController.startLevel(GameController.selectedMode);
                            return;
                        }
                        if(currentScreen == newGameScreen && selectedItem == newGameItem)
                        {
                            selectedItem.activate(newGameScreen);
                            return;
                        }
                        if(currentScreen == menuScreen)
                        {
                            if(selectedItem == mainMenuItem)
                            {
                                // Leave the game for the main menu
                                GameController.saveRound();
                                gameMode = 0;
                                currentScreen = mainScreen;
                                switchScreen(currentScreen, null, 0);
                                BaseScreen.slidingOut = false;
                                BaseScreen.slidingIn = true;
                                currentScreen.reset();
                                return;
                            }
                            if(selectedItem == resumeItem)
                            {
                                gameMode = 1;
                                currentScreen = null;
                                return;
                            }
                            // Exit from the in-game menu starts with slidingIn instead of a
                            // slide-out before its target opens.
                            if(selectedItem == exitItem)
                            {
                                BaseScreen.slidingOut = false;
                                BaseScreen.slidingIn = true;
                            }
                            selectedItem.activate(menuScreen);
                            if(selectedItem == gameSettingsItem)
                            {
                                // Scrolls the game settings list up one pixel at a time until all
                                // items fit above the HUD icon with a 10 px margin, then shows it
                                // at once.
                                for(currentScreen.scrollY = 0; currentScreen.scrollY + currentScreen.items.size() * currentScreen.getSelectedItem().height >= 176 - hudIcons[0].getHeight() - 10; currentScreen.scrollY--);
                                switchScreen(currentScreen, null, 0);
                            }
                            if(selectedItem == mainMenuItem)
                                playMusic(0);
                            return;
                        }
                        // Outside the settings screens, selecting on backButton or the exit screen
                        // ends the game.
                        if(currentScreen != gameSettingsScreen && currentScreen != settingsScreen)
                        {
                            if(currentScreen == backButton || currentScreen == exitScreen)
                            {
                                exitGame();
                                return;
                            }
                        } else
                        {
                            // FIRE on volume steps it up the same way as RIGHT, from 0 to 5 and
                            // stopping at 5.
                            if(selectedItem == volumeItem)
                            {
                                if(++volumeItem.value == 6)
                                {
                                    volumeItem.value--;
                                    return;
                                }
                                if(volumeItem.value == 1)
                                {
                                    byte track = currentTrack;
                                    currentTrack = -1;
                                    playMusic(track);
                                    return;
                                }
                                updateVolume();
                                return;
                            }
                            if(selectedItem == vibrateItem)
                            {
                                if(vibrateItem.value == 1)
                                {
                                    vibrateItem.value = 0;
                                    vibrate();
                                    return;
                                }
                                vibrateItem.value = 1;
                                return;
                            }
                            if(selectedItem == languageItem)
                            {
                                switchScreen(languageScreen, settingsScreen, 0);
                                return;
                            }
                            // Clearing scores opens the confirmation screen that belongs to
                            // whichever settings screen is current, so its back action returns
                            // there.
                            if(selectedItem == clearScoresItem || selectedItem == gameClearScoresItem)
                            {
                                if(currentScreen == gameSettingsScreen)
                                {
                                    selectedItem.activate(gameSettingsScreen);
                                    return;
                                }
                                selectedItem.activate(settingsScreen);
                                return;
                            }
                        }
                        if(currentScreen == helpScreen)
                        {
                            selectedItem.activate(helpScreen);
                            return;
                        }
                        // Items that activate does not handle here are continue, which resumes the
                        // saved game in play mode, and more games, which slides out while its
                        // images load on another thread; anything else goes to the screen as a
                        // key.
                        if(!selectedItem.activate(mainScreen))
                        {
                            if(selectedItem == continueItem)
                            {
                                // Continue the saved game
                                gameMode = 1;
                                gameController.checkSave(false);
                                currentScreen = null;
                                return;
                            }
                            if(selectedItem == moreGamesItem)
                            {
                                BaseScreen.slidingOut = true;
                                slowLoad = true;
                                (new Thread() {

                                    public final void run()
                                    {
                                        if(moreGameIcons == null)
                                        {
                                            moreGamesLoaded = false;
                                            moreGameIcons = canvas.loadImages("/mg", true);
                                            moreGamesLoaded = true;
                                        }
                                    }

                                    private final GameCanvas canvas;

                                    
                                    {
                                        canvas = GameCanvas.this;
                                    }
                                }
).start();
                                return;
                            }
                            currentScreen.handleKey(action);
                        }
                        return;
                    }
                    return;
                }
                // A confirmed clear resets the tables, then returns to the settings screen and
                // restores that screen's own parent.
                clearHighScores();
                switchScreen(currentScreen.parent, currentScreen.parent.parent, 0);
                return;
            }
            // Selecting a more-games entry that has a web link flags the request and exits the
            // game.
            if(wapUrls[selectedLevel] != null)
            {
                wapRequested = true;
                exitGame();
            }
            return;
        }
        // During play every mapped action goes to GameController.
        GameController.handleKey(action);
    }

    /**
     * Handles a key release: menus stop any scrolling, play passes the key to GameController, and
     * name entry ignores it.
     */
    public static void processKey(int key)
    {
        if(!inHighScores)
        {
            if(gameMode == 0)
            {
                currentScreen.stopScrolling();
                return;
            }
            GameController.onKey(key);
        }
    }

    /**
     * Runs one loading stage per tick; stages 1 to splashCount - 1 load nothing and only keep the
     * splash up. With 2 splash images: 0 loads the progress images, 2 the menu images, 3 round
     * images and settings, 4 text, 5 the screens, 6 the language items, 7 the menu items and 8
     * opens the first screen.
     */
    public final void loadStage(int step)
    {
        GameController.loadProgress = 0;
        GameController.loadTotal = 0;
        // With no splash, step 0 also equals splashCount + 0, so both the progress and menu images
        // load on the first tick.
        if(step == 0)
            progressIcons = loadImages("/ld", false);
        if(step == splashCount + 0)
        {
            menuIcons = loadImages("/l", true);
            menuIcons[0].getHeight();
            return;
        }
        if(step == splashCount + 1)
        {
            GameController.roundImages = loadImages("/im", false);
            // Settings are read here, before stage splashCount + 5 builds the items that take the
            // saved sound, volume and vibration values.
            loadSettings();
            GameController.initGame();
            return;
        }
        if(step == splashCount + 2)
        {
            TextUtil.init(midlet, false, true);
            requestRepaint(1, 2, 7);
            // The saved language is used when one exists, otherwise language 0.
            int language = 0;
            if(savedLanguage != -1)
                language = savedLanguage;
            TextUtil.setLanguage(midlet, language);
            return;
        }
        if(step == splashCount + 3)
        {
            // The second constructor argument is the parent that soft key 2 returns to; the
            // in-game screens hang under menuScreen and the send screens under scoresScreen.
            mainScreen = new BaseScreen(defaultLayout, null);
            newGameScreen = new BaseScreen(defaultLayout, mainScreen);
            settingsScreen = new BaseScreen(defaultLayout, mainScreen);
            helpScreen = new BaseScreen(defaultLayout, mainScreen);
            scoresScreen = new ListScreen(0, mainScreen, contentTop, 1, 5, false);
            newRoundScreen = new ListScreen(110, mainScreen, contentTop, 1, 5, true);
            menuScreen = new BaseScreen(defaultLayout, null);
            gameSettingsScreen = new BaseScreen(defaultLayout, menuScreen);
            modeScreen = new BaseScreen(defaultLayout, newGameScreen);
            musicScreen = new ListScreen(5, mainScreen, contentTop, 1, 5, false);
            exitScreen = new ListScreen(15, mainScreen, contentTop, 1, 5, false);
            sendScreen = new ListScreen(36, scoresScreen, contentTop, 1, 5, false);
            sendingScreen = new ListScreen(41, scoresScreen, contentTop, 1, 5, true);
            sentScreen = new ListScreen(38, mainScreen, contentTop, 1, 5, true);
            sendFailedScreen = new ListScreen(39, mainScreen, contentTop, 1, 5, true);
            backButton = new ListScreen(15, exitScreen, contentTop, 1, 5, true);
            aboutScreen = new ListScreen(14, mainScreen, contentTop, 1, 5, true);
            rulesScreen = new ListScreen(104, helpScreen, contentTop, 1, 5, true);
            parkingRulesScreen = new ListScreen(105, helpScreen, contentTop, 1, 5, true);
            controlsScreen = new ListScreen(106, helpScreen, contentTop, 1, 5, true);
            gameControlsScreen = new ListScreen(106, menuScreen, contentTop, 1, 5, true);
            clearScoresScreen = new ListScreen(49, settingsScreen, contentTop, 1, 5, false);
            gameClearScoresScreen = new ListScreen(49, gameSettingsScreen, contentTop, 1, 5, false);
            return;
        }
        if(step == splashCount + 4)
        {
            languageScreen = new BaseScreen(defaultLayout, null);
            languageItems = new MenuItem[TextUtil.languageCount()];
            for(int i = 0; i < TextUtil.languageCount(); i++)
            {
                // One item per language, with text ids counting up from 1000.
                languageItems[i] = new MenuItem(1000 + i, null);
                languageScreen.addItem(languageItems[i]);
            }

            return;
        }
        if(step == splashCount + 5)
        {
            continueItem = new MenuItem(27, null);
            resumeItem = new MenuItem(27, null);
            playItem = new MenuItem(8, modeScreen);
            settingsItem = new MenuItem(9, settingsScreen);
            gameSettingsItem = new MenuItem(9, gameSettingsScreen);
            helpItem = new MenuItem(10, helpScreen);
            clearScoresItem = new MenuItem(24, clearScoresScreen);
            gameClearScoresItem = new MenuItem(24, gameClearScoresScreen);
            // The three-argument items are value settings: sound and vibration take 2 values and
            // volume takes 6, which matches the 0 to 5 range used in keyAction.
            soundItem = new MenuItem(47, 18, 2);
            soundItem.value = savedSound;
            scoresItem = new MenuItem(26, scoresScreen);
            aboutItem = new MenuItem(11, aboutScreen);
            if(hasMoreGames)
                moreGamesItem = new MenuItem(22, null);
            exitItem = new MenuItem(12, exitScreen);
            volumeItem = new MenuItem(16, 19, 6);
            volumeItem.value = savedVolume;
            vibrateItem = new MenuItem(17, 18, 2);
            vibrateItem.value = savedVibration;
            languageItem = new MenuItem(20, languageScreen);
            // Main menu
            mainScreen.addItem(continueItem);
            // With no saved game the continue item stays in the list but is disabled, its height
            // is taken off the menu, and selection starts at play.
            if(!gameController.checkSave(true))
            {
                continueItem.enabled = false;
                mainScreen.contentHeight -= continueItem.height;
                mainScreen.selectedIndex = 1;
            } else
            {
                continueItem.enabled = true;
            }
            mainScreen.addItem(playItem);
            mainScreen.addItem(settingsItem);
            mainScreen.addItem(scoresItem);
            mainScreen.addItem(helpItem);
            mainScreen.addItem(aboutItem);
            // loadMoreGames runs before the more-games item is added because it clears
            // hasMoreGames when its images cannot be read.
            loadMoreGames();
            if(hasMoreGames)
                mainScreen.addItem(moreGamesItem);
            mainScreen.addItem(exitItem);
            // Help
            rulesItem = new MenuItem(109, rulesScreen);
            new MenuItem(131, parkingRulesScreen);
            controlsItem = new MenuItem(132, controlsScreen);
            gameControlsItem = new MenuItem(132, gameControlsScreen);
            helpScreen.addItem(rulesItem);
            helpScreen.addItem(controlsItem);
            // In-game menu
            mainMenuItem = new MenuItem(45, mainScreen);
            menuScreen.addItem(resumeItem);
            menuScreen.addItem(gameSettingsItem);
            menuScreen.addItem(gameControlsItem);
            menuScreen.addItem(mainMenuItem);
            menuScreen.addItem(exitItem);
            // Mode selection
            newGameItem = new MenuItem(108, modeScreen);
            workoutOption2 = new MenuItem(52, null);
            workoutOption3 = new MenuItem(53, null);
            workoutOption4 = new MenuItem(54, null);
            workoutOption5 = new MenuItem(56, null);
            newGameScreen.addItem(newGameItem);
            modeScreen.addItem(workoutOption2);
            modeScreen.addItem(workoutOption3);
            modeScreen.addItem(workoutOption4);
            modeScreen.addItem(workoutOption5);
            // Settings
            settingsScreen.addItem(volumeItem);
            // The same volume, vibration and sound items sit in both settings screens, so a change
            // on one shows on the other.
            gameSettingsScreen.addItem(volumeItem);
            settingsScreen.addItem(vibrateItem);
            gameSettingsScreen.addItem(vibrateItem);
            // The language item is shown only when more than one language exists.
            if(TextUtil.languageCount() > 1)
                settingsScreen.addItem(languageItem);
            settingsScreen.addItem(soundItem);
            settingsScreen.addItem(clearScoresItem);
            gameSettingsScreen.addItem(soundItem);
            gameSettingsScreen.addItem(gameClearScoresItem);
            int characterWidth = TextUtil.textWidth("WWWWWWWW", 0, 0);
            // Centres the name field on x 66 using the width of eight W characters; a 64 px width
            // gives x 34.
            highScoreScreen = new HighScoreScreen(66 - (characterWidth >> 1), characterWidth, 20);
            return;
        }
        if(step == splashCount + 6)
        {
            BaseScreen screen;
            BaseScreen parent;
            // First start goes through the language list when there is a choice, then the music
            // prompt, whose back target is the main menu.
            if(savedLanguage == -1)
            {
                if(TextUtil.languageCount() > 1)
                {
                    screen = languageScreen;
                    parent = musicScreen;
                } else
                {
                    screen = musicScreen;
                    parent = mainScreen;
                }
            } else
            {
                TextUtil.setLanguage(midlet, savedLanguage);
                screen = musicScreen;
                parent = mainScreen;
            }
            switchScreen(screen, parent, 0);
        }
    }

    /**
     * Changes the current screen; initialSelection 100 keeps the screen's current selection. Most
     * targets slide: nextScreen and slidingOut are set and the change finishes as the animation
     * runs, while in-game screens, the sending screen and the pause screen swap at once.
     */
    public static void switchScreen(BaseScreen screen, BaseScreen parent, int initialSelection)
    {
        if(!screen.isRootScreen())
        {
            // Re-reads the progress and menu images when any needed entry is missing, since
            // drawProgress can drop progress image 0; going from the in-game menu to the exit
            // screen skips the menu reload.
            if(progressIcons == null || progressIcons[0] == null || progressIcons[1] == null || progressIcons[2] == null)
                progressIcons = GameController.canvas.loadImages("/ld", false);
            if((menuIcons == null || menuIcons[4] == null) && (currentScreen != menuScreen || screen != exitScreen))
                menuIcons = GameController.canvas.loadImages("/l", false);
        }
        if(parent != null)
            screen.parent = parent;
        if(initialSelection != 100)
        {
            screen.selectedIndex = (byte)initialSelection;
            // The main menu skips index 0 while the continue item is hidden.
            if(screen == mainScreen && !continueItem.enabled)
                screen.selectedIndex = 1;
        }
        // Selecting the first item also scrolls back to the top.
        if(screen.selectedIndex == 0)
            screen.scrollY = 0;
        // The first screen ever shown slides in directly instead of waiting on a slide-out.
        if(BaseScreen.firstEntry)
        {
            BaseScreen.slidingIn = true;
            currentScreen = screen;
            currentScreen.reset();
            BaseScreen.firstEntry = false;
            return;
        }
        if(screen != menuScreen && screen != sendingScreen && screen != gameClearScoresScreen && screen != gameSettingsScreen && screen != gameControlsScreen && currentScreen != menuScreen && !instantSwitch && screen != GameController.pauseScreen)
        {
            // Animated transition
            BaseScreen.nextScreen = screen;
            BaseScreen.slidingOut = true;
            return;
        } else
        {
            currentScreen = screen;
            currentScreen.reset();
            return;
        }
    }

    /**
     * The choice is saved even when it does not change the language; on a change, the screens
     * built from text are measured again because string widths differ per language.
     */
    private static void selectLanguage(int language)
    {
        savedLanguage = language;
        saveSettings();
        if(language == TextUtil.language)
        {
            return;
        } else
        {
            TextUtil.setLanguage(midlet, language);
            mainScreen.measureItems();
            menuScreen.measureItems();
            backButton.measureItems();
            musicScreen.measureItems();
            sendFailedScreen.measureItems();
            sendScreen.measureItems();
            sentScreen.measureItems();
            sendingScreen.measureItems();
            return;
        }
    }

    /**
     * Reads an image set resource laid out as an int count followed by, for each image, an int
     * size and that many bytes; a size of 0 or less gives a null entry, and undecodable bytes also
     * leave null. A missing resource makes the first readInt throw, so the method returns null,
     * and a later failure returns the array filled so far.
     */
    public final Image[] loadImages(String imageSet, boolean countProgress)
    {
        InputStream stream = null;
        DataInputStream is = null;
        Image loadedImages[] = null;
        try
        {
            stream = getClass().getResourceAsStream(imageSet);
            is = new DataInputStream(stream);
            int imageCount = is.readInt();
            // Progress counts are set only for counted loads or during loading, so background
            // loads do not disturb the progress bar.
            if(countProgress || loading)
            {
                GameController.loadTotal = (short)imageCount;
                GameController.loadProgress = 0;
            }
            loadedImages = new Image[imageCount];
            for(int i = 0; i < imageCount; i++)
            {
                if(countProgress)
                    GameController.loadProgress++;
                int imageSize;
                if((imageSize = is.readInt()) > 0)
                {
                    byte imageData[] = new byte[imageSize];
                    is.readFully(imageData);
                    try
                    {
                        loadedImages[i] = Image.createImage(imageData, 0, imageData.length);
                    }
                    catch(Exception e) { }
                } else
                {
                    loadedImages[i] = null;
                }
                // A forced repaint after each image lets the progress bar move within one stage.
                if(countProgress || loading)
                    requestRepaint(i, imageCount, 7);
                if(slowLoad)
                    Thread.sleep(5L);
            }

            is.close();
            is = null;
            stream = null;
        }
        catch(Exception e)
        {
            if(stream != null)
                try
                {
                    stream.close();
                }
                catch(Exception e2) { }
            if(is != null)
                try
                {
                    is.close();
                }
                catch(Exception e2) { }
        }
        return loadedImages;
    }

    private void loadSplash()
    {
        splashIcons = loadImages("/s", true);
        if(splashIcons == null)
        {
            splashShowing = false;
            return;
        } else
        {
            splashCount = splashIcons.length;
            return;
        }
    }

    /**
     * Reads up to three more-games entries from the WAP-n and MoreGames-n app properties, where a
     * missing description becomes text 50. It then wraps each description, measures how far each
     * can scroll, and drops the icons again; they are reloaded when the view is opened.
     */
    private void loadMoreGames()
    {
        moreGameCount = 0;
        wapUrls = new String[3];
        moreGameLineCounts = new int[3];
        moreGameLines = new String[3][10];
        int gameIndex = 0;
        for(int i = 0; i < 3; i++)
        {
            wapUrls[i] = midlet.getAppProperty((new StringBuffer()).append("WAP-").append(i + 1).toString());
            moreGameLines[i][0] = midlet.getAppProperty((new StringBuffer()).append("MoreGames-").append(i + 1).toString());
            // gameIndex ends as the last entry with its own description, or 0 when none has one.
            if(moreGameLines[i][0] != null)
                gameIndex = i;
            else
                moreGameLines[i][0] = TextUtil.getText(50);
        }

        // Pick the letter case that the font can draw
        boolean charSupported = false;
        boolean upperCaseSupported = false;
        if(moreGameLines[gameIndex][0] != null)
        {
            // If the font's character table lacks the first character, upper case and then lower
            // case are tried, and the case that works is applied to all three descriptions.
            char firstChar = moreGameLines[gameIndex][0].charAt(0);
            for(int row = 0; row < TextUtil.charTable.length; row++)
            {
                for(int col = 0; col < TextUtil.charTable[row].length; col++)
                    if(TextUtil.charTable[row][col] == firstChar)
                        charSupported = true;

            }

            if(!charSupported)
            {
                moreGameLines[gameIndex][0] = moreGameLines[gameIndex][0].toUpperCase();
                firstChar = moreGameLines[gameIndex][0].charAt(0);
                for(int row = 0; row < TextUtil.charTable.length; row++)
                {
                    for(int col = 0; col < TextUtil.charTable[row].length; col++)
                        if(TextUtil.charTable[row][col] == firstChar)
                        {
                            upperCaseSupported = true;
                            charSupported = true;
                        }

                }

                if(!charSupported)
                {
                    moreGameLines[gameIndex][0] = moreGameLines[gameIndex][0].toLowerCase();
                    firstChar = moreGameLines[gameIndex][0].charAt(0);
                    for(int row = 0; row < TextUtil.charTable.length; row++)
                    {
                        for(int col = 0; col < TextUtil.charTable[row].length; col++)
                            if(TextUtil.charTable[row][col] == firstChar)
                                charSupported = true;

                    }

                }
                if(charSupported)
                {
                    for(int g = 0; g < moreGameLines.length; g++)
                        if(moreGameLines[g][0] != null)
                            moreGameLines[g][0] = upperCaseSupported ? moreGameLines[g][0].toUpperCase() : moreGameLines[g][0].toLowerCase();

                }
            }
        }
        // Each description becomes lines up to 119 px wide.
        for(int i = 0; i < 3 && moreGameLines[i][0] != null; i++)
            moreGameLines[i] = TextUtil.wrapText(moreGameLines[i][0], 119, 0, 0, ' ', true);

        // The icons are loaded only to measure their heights; a missing set turns the more-games
        // item off.
        moreGameIcons = loadImages("/mg", true);
        if(moreGameIcons == null)
        {
            hasMoreGames = false;
            return;
        }
        moreGameCount = moreGameIcons.length;
        for(int f = 0; f < 3; f++)
        {
            int lineCount = 0;
            // Counts the line steps needed before icon plus text fits above 151 minus the icon
            // height minus 2, then adds one; an overflow of 20 px with 12 px lines takes 2 steps
            // and stores 3.
            for(int y = 15; y + moreGameIcons[f].getHeight() + (moreGameLines[f].length + 1) * TextUtil.lineHeight(22) > 151 - hudIcons[3].getHeight() - 2; y -= TextUtil.lineHeight(22))
                lineCount++;

            moreGameLineCounts[f] = ++lineCount;
        }

        moreGameIcons = null;
    }

    /**
     * Drops every splash image reference so the memory can be reclaimed once the splash ends.
     */
    public static void clearSplash()
    {
        if(splashIcons != null)
        {
            for(int i = 0; i < splashIcons.length; i++)
                splashIcons[i] = null;

            splashIcons = null;
        }
    }

    private void enableCheat()
    {
        cheatOn = true;
        showPopup = true;
    }

    private void disableCheat()
    {
        cheatOn = false;
        showPopup = true;
    }

    /**
     * The in-memory tables are reset first, so they are cleared even if deleting the store fails,
     * for instance when it does not exist.
     */
    private static void clearHighScores()
    {
        try
        {
            for(int i = 0; i < scoreTable.length; i++)
            {
                for(int j = 0; j < scoreTable[i].length; j++)
                {
                    scoreTable[i][j] = 0;
                    nameTable[i][j] = "BP";
                }
            }

            RecordStore.deleteRecordStore("HighScores");
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Tiles progress image 0 along the bottom edge from x 0 until the 132 px width is covered,
     * always drawing at least one tile.
     */
    public static void drawBackground(Graphics g)
    {
        int x = 0;
        do
            g.drawImage(progressIcons[0], x, 176 - progressIcons[0].getHeight(), 0);
        while((x += progressIcons[0].getWidth()) < 132);
    }

    /**
     * Draws name entry, then the menus, more-games view or game backdrop once loading is done,
     * otherwise the progress bar and splash; the screen is treated as 132 by 176.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        if(inHighScores)
        {
            highScoreScreen.paint(g);
            return;
        }
        if(!splashShowing && !loading)
        {
            if(gameMode == 0)
            {
                if(screenState != 101 && screenState != 102)
                {
                    // The sending screen is drawn by hand as a panel with a busy cursor; in-game
                    // menus draw over the game backdrop and other screens draw themselves.
                    if(screenState == 0)
                        if(currentScreen == sendingScreen)
                        {
                            drawBackground(g);
                            int y = offsetY;
                            if(menuIcons != null && menuIcons[0] != null)
                            {
                                g.drawImage(menuIcons[0], 66, 0, 17);
                                y += menuIcons[0].getHeight() >> 1;
                            }
                            GameController.drawPanel(g, 5, y - 15, 122, TextUtil.lineHeight(0) + 30);
                            GameController.drawCursor(g, 37, y);
                        } else
                        if(currentScreen != menuScreen && currentScreen != gameSettingsScreen && currentScreen != gameControlsScreen && currentScreen != gameClearScoresScreen)
                        {
                            g.setClip(0, 0, 132, 176);
                            currentScreen.paint(g, offsetY);
                        } else
                        {
                            GameController.drawBackdrop(g);
                            currentScreen.paint(g, offsetY);
                        }
                } else
                {
                    drawMoreGames(g);
                }
            } else
            {
                GameController.drawBackdrop(g);
            }
            if(showPopup)
            {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, 132, 176);
                g.setColor(0xffffff);
                g.fillRect(26, 88, TextUtil.textWidth(43, 0) + 3, TextUtil.lineHeight(42));
                // The cheat message shows only on even paints so it blinks, and it is hidden once
                // the counter reaches 10.
                if(++blinkCounter % 2 == 0)
                {
                    TextUtil.drawText(cheatOn ? 42 : 43, 0, "", 66, 88, 0, 0, g, 1, 132);
                    if(blinkCounter == 10)
                    {
                        showPopup = false;
                        blinkCounter = 0;
                    }
                }
            }
            return;
        }
        // Loading stages are shown as a fraction of 8; with 2 splash images and loadStep 5 the bar
        // shows 4 of 8.
        if(loading && !splashShowing)
            drawProgress(g, loadStep - splashCount + 1, 8);
        if(splashIcons != null)
        {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.setColor(255);
            // Frame 0 draws image 1 centred with image 0 near the bottom edge; later frames draw
            // only their own image centred.
            if(splashFrame == 0)
            {
                if(splashIcons[splashFrame + 1] != null)
                {
                    g.drawImage(splashIcons[splashFrame + 1], 66, 88, 3);
                    if(splashIcons[splashFrame] != null)
                        g.drawImage(splashIcons[splashFrame], 66, 171 - splashIcons[splashFrame].getHeight(), 3);
                }
            } else
            if(splashIcons[splashFrame] != null)
                g.drawImage(splashIcons[splashFrame], 66, 88, 3);
        }
    }

    public static void repaintAll()
    {
        GameController.canvas.repaint();
        GameController.canvas.serviceRepaints();
    }

    /**
     * Icon index -100 means no icon on that side; both icons are hidden during a slide except
     * during play.
     */
    public static final void drawSoftKeys(Graphics g, int left, int right)
    {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if(!BaseScreen.slidingOut && !BaseScreen.slidingIn || gameMode == 1)
        {
            g.setClip(0, 0, 132, 176);
            if(right != -100)
                g.drawImage(hudIcons[right], 130 - hudIcons[right].getWidth(), 174 - hudIcons[right].getHeight(), 0);
            if(left != -100)
                g.drawImage(hudIcons[left], 2, 174 - hudIcons[left].getHeight(), 0);
            return;
        }
    }

    public final void drawProgress(Graphics g, int progress, int total)
    {
        g.setColor(238, 238, 238);
        g.fillRect(0, 0, 132, 176);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 132, 176);
        // If the bar frame is missing the set is read again, but image 0 is then dropped, so
        // drawMoreGames skips its background.
        if(progressIcons[1] == null)
        {
            progressIcons = loadImages("/ld", false);
            progressIcons[0] = null;
        }
        int iconX = 66 - (progressIcons[1].getWidth() >> 1);
        int iconY = 88 - (progressIcons[1].getHeight() >> 1);
        // The step is capped at total so the bar never passes its full 82 px.
        if(progress > total)
            progress = total;
        // Full steps give the bar width; with progress 4 of 8 it is 41 px, and the next step's 50
        // px is split by images loaded, so 3 of 6 images adds 4 px for 45.
        int width = (progress * 100 / total * 82) / 100;
        if(progress < total && GameController.loadTotal > 0)
        {
            // Advance within the current step by the images loaded so far
            int nextStepWidth = (((progress + 1) * 100) / total * 82) / 100;
            int widthStep = nextStepWidth - width;
            width = width + widthStep > nextStepWidth ? nextStepWidth : width + (widthStep * ((GameController.loadProgress * 100) / GameController.loadTotal)) / 100;
        }
        // The fill tile is repeated under a clip of exactly the computed width so the last tile is
        // cut off cleanly.
        g.setClip(iconX + 17, 0, width, 176);
        for(int x = 0; x < width; x += progressIcons[2].getWidth())
            g.drawImage(progressIcons[2], x + iconX + 17, 89 + iconY, 0);

        g.setClip(0, 0, 132, 176);
        g.drawImage(progressIcons[1], iconX, iconY, 0);
        GameController.drawHud(g);
    }

    /**
     * Draws one more-games entry shifted by the list slide offset: a panel sized from last paint's
     * text values, the icon centred above mid-screen, a description that scrolls left, soft keys
     * and arrows.
     */
    public static void drawMoreGames(Graphics g)
    {
        iconTop = 0;
        if(progressIcons[0] != null)
            drawBackground(g);
        g.translate(ListScreen.listSlideX, 0);
        GameController.drawPanel(g, 8, textY - 15, 119, textHeight + 35);
        if(moreGameIcons[selectedLevel] != null)
        {
            iconTop = 88 - (moreGameIcons[selectedLevel].getHeight() >> 1) - hudIcons[0].getHeight();
            g.drawImage(moreGameIcons[selectedLevel], 66, 88 - hudIcons[0].getHeight(), 3);
        }
        textY = (short)iconTop;
        int lineY = 0;
        if(moreGameLines[selectedLevel][0] != null)
        {
            try
            {
                // Scrolling description line
                lineY = iconTop + moreGameIcons[selectedLevel].getHeight() + TextUtil.lineHeight(22);
                g.setClip(16, 0, 103, 176);
                TextUtil.drawText(moreGameLines[selectedLevel][0], 8 + scrollX + 5, lineY, 0, 0, g, 0, 132);
                // Moves 5 px left each paint and jumps back to x 103 once the whole text has
                // scrolled past.
                scrollX -= 5;
                if(-scrollX > TextUtil.textWidth(moreGameLines[selectedLevel][0], 0, 0))
                    scrollX = 103;
            }
            catch(Exception e) { }
            textHeight = (short)(lineY - textY);
            g.setClip(0, 0, 132, 176);
            if(screenState == 101)
            {
                // The left soft key appears only for an entry with a web link; the right icon is 0
                // for back in state 101 and 1 for exit in state 102.
                drawSoftKeys(g, wapUrls[selectedLevel] != null ? 2 : -100, 0);
            } else
            if(screenState == 102)
                drawSoftKeys(g, wapUrls[selectedLevel] != null ? 2 : -100, 1);
        }
        // The left and right arrows are drawn only when no slide is running.
        if(!BaseScreen.slidingOut && !BaseScreen.slidingIn)
        {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 132, 176);
            g.drawImage(hudIcons[3], 61 - hudIcons[3].getWidth(), 174 - hudIcons[3].getHeight(), 0);
            g.drawImage(hudIcons[6], 71, 174 - hudIcons[6].getHeight(), 0);
        }
    }

    /**
     * The arguments are not used; this only forces an immediate repaint so progress is shown while
     * a stage is blocking the loop.
     */
    private void requestRepaint(int progress, int total, int unused)
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Turns device key codes into the action codes above; soft keys and clear match the absolute
     * values 1, 4 and 8, and directions match codes such as 59 to 62 or the number pad. During
     * name entry only soft keys and clear are mapped, so digit keys reach the entry screen
     * unchanged.
     */
    public static int mapKey(int keyCode)
    {
        if(Math.abs(keyCode) == Math.abs(-1))
            return KEY_SOFT1;
        if(Math.abs(keyCode) == Math.abs(-4))
            return KEY_SOFT2;
        if(Math.abs(keyCode) == Math.abs(-8))
            return KEY_CLEAR;
        if(!inHighScores)
        {
            if(Math.abs(keyCode) == Math.abs(-26) || keyCode == -26 || keyCode == KEY_NUM5)
                return KEY_FIRE;
            if(Math.abs(keyCode) == Math.abs(-59) || keyCode == -59 || keyCode == KEY_NUM2)
                return KEY_UP;
            if(Math.abs(keyCode) == Math.abs(-60) || keyCode == -60 || keyCode == KEY_NUM8)
                return KEY_DOWN;
            if(Math.abs(keyCode) == Math.abs(-61) || keyCode == -61 || keyCode == KEY_NUM4)
                return KEY_LEFT;
            if(Math.abs(keyCode) == Math.abs(-62) || keyCode == -62 || keyCode == KEY_NUM6)
                return KEY_RIGHT;
        }
        return keyCode;
    }

    /**
     * Writes vibration, volume and language as ints and sound as a byte, 13 bytes in all,
     * replacing the newest record so the store keeps one settings record; any failure is silently
     * ignored.
     */
    public static void saveSettings()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        try
        {
            os.writeInt(vibrateItem.value);
            os.writeInt(volumeItem.value);
            os.writeInt(savedLanguage);
            os.writeByte(soundItem.value);
            RecordStore rs;
            // The newest record id is taken as getNextRecordID minus 1, the same id loadSettings
            // reads.
            if((rs = RecordStore.openRecordStore("Pudzian", true)).getNumRecords() != 0)
                rs.deleteRecord(rs.getNextRecordID() - 1);
            byte record[] = bos.toByteArray();
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
            os.close();
            bos.close();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Reads the record that saveSettings writes, in the same field order; any failure leaves the
     * defaults in place. If the store could not be opened rs is null and the close in finally
     * throws, which is caught.
     */
    private static void loadSettings()
    {
        RecordStore rs = null;
        try
        {
            if((rs = RecordStore.openRecordStore("Pudzian", true)).getNumRecords() != 0)
            {
                byte record[] = rs.getRecord(rs.getNextRecordID() - 1);
                ByteArrayInputStream bis = new ByteArrayInputStream(record);
                DataInputStream is = new DataInputStream(bis);
                savedVibration = is.readInt();
                savedVolume = is.readInt();
                savedLanguage = is.readInt();
                savedSound = is.readByte();
                is.close();
                bis.close();
            }
        }
        catch(Exception e) { }
        catch(Error e) { }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(Exception e2) { }
        }
    }

    /**
     * Starts a MIDI resource named by track id looping forever, at 20 times the volume level, so
     * levels 1 to 5 give 20 to 100. It does nothing before the music prompt, for -1, or when that
     * track is already current and resumed; at volume 0 it only stops music and records the track.
     */
    public static void playMusic(int trackId)
    {
        if(currentTrack == trackId && musicResumed || !musicReady || trackId == -1)
            return;
        try
        {
            stopMusic();
            currentTrack = (byte)trackId;
            if(volumeItem.value <= 0)
                return;
            player = null;
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream((new StringBuffer()).append("/").append(trackId).append(".mid").toString()), "audio/midi");
            player.setLoopCount(-1);
            player.realize();
            VolumeControl vc;
            if((vc = (VolumeControl)player.getControl("VolumeControl")) != null)
                vc.setLevel(20 * volumeItem.value);
            player.start();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Without a player, as after the volume was 0, it tries to start the current track; otherwise
     * only the level changes.
     */
    private static void updateVolume()
    {
        if(player == null)
        {
            playMusic(currentTrack);
            return;
        }
        VolumeControl vc;
        if((vc = (VolumeControl)player.getControl("VolumeControl")) != null)
            vc.setLevel(20 * volumeItem.value);
    }

    /**
     * The loop body runs once: the player is stopped, its resources freed and closed, then the
     * field is cleared.
     */
    private static void stopMusic()
    {
        try
        {
            for(; player != null; player = null)
            {
                player.stop();
                player.deallocate();
                player.close();
            }

            return;
        }
        catch(MediaException e)
        {
            return;
        }
    }

    /**
     * Buzzes for 300 ms only when the vibration value is 0, which is the on state.
     */
    public static void vibrate()
    {
        if(vibrateItem.value == 0)
        {
            try
            {
                midlet.display.vibrate(300);
                return;
            }
            catch(Exception e)
            {
                return;
            }
        }
    }

    /**
     * Mode 0 uses text 41 for the sending screen and other modes use mode plus 50, so mode 3 uses
     * 53; the request carries the mode's top name, score and mode name and runs on its own thread.
     */
    private void startUpload()
    {
        int textId;
        if(availableMode == 0)
        {
            textId = 41;
        } else
        {
            textId = availableMode + 51 - 1;
        }
        sendingScreen.textId = textId;
        switchScreen(currentScreen, null, 0);
        String name = nameTable[availableMode][0];
        String score = new StringBuffer().append("").append(scoreTable[availableMode][0]).toString();
        String request = new StringBuffer().append("MAXX/R/").append(name).append("/Pudzian_").append(modeNames[availableMode]).append("/").append(score).toString();
        uploader = new ScoreUploader(request);
        uploadThread = new Thread(uploader);
        uploadThread.start();
    }

    /**
     * Stores the upload reply under the canvas lock and flags it; gameLoop shows the sent or
     * failed screen on its next tick.
     */
    public final synchronized void setUploadResult(String result)
    {
        uploadReply = result;
        replyPending = true;
    }
}
