/*
 * Keeps all round state in static fields shared by the key handlers, the tick and the drawing
 * code. handleKey sets held flags or scores at once, onKey clears the flags on release, and
 * updateGame reads them each tick to move markers, count score and end the round by time or by a
 * missed obstacle. endRound either opens name entry for a score that beats fifth place or returns
 * to the scores screen. The high-score tables and a round left mid-play are each kept as record 1
 * of their own record store, and the main menu's continue entry follows whether the saved round
 * exists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The rounds: each mode's rule a 100 ms tick at a time, the high-score tables, the saved round,
 * and the drawing of a round and of the panels behind menu texts.
 */
public final class GameController
{

    /** Modes 1, 3 and 5 last 30 seconds of ticks */
    private static final int ROUND_TICKS = 300;

    /** Rows of the mode 1 track, columns of the mode 5 track */
    private static final int TRACK = 10;

    /** Ticks a mode 2 obstacle takes to reach the player */
    private static final int OBSTACLE_TICKS = 20;

    public static GameCanvas canvas;
    public static short loadProgress;
    public static short loadTotal;
    public static boolean paused;
    /**
     * The mode being played: 1, 2, 3 and 5 have rules in updateGame and handleKey; any other value
     * only counts ticks to the time limit.
     */
    public static int selectedMode;
    /**
     * Key states are set on press in handleKey and cleared on release in onKey; jumpHeld and
     * kickHeld are instead cleared by updateGame once it has judged them.
     */
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean moveLeft;
    public static boolean moveRight;
    public static boolean jumpHeld;
    public static boolean kickHeld;
    public static int pendingAction;
    public static Image roundImages[];
    public static BaseScreen pauseScreen;
    public static boolean modeChosen;
    // The round that ended: its mode and score
    public static int lastMode;
    public static int lastScore;
    public static boolean hasNextLevel;
    public static int lastStatus;
    public static boolean waitingForUpload;

    // The round being played
    private static boolean running;
    private static int score;
    private static int ticks;
    /**
     * The player's track position, kept within 0 to TRACK - 1.
     */
    private static int marker;
    /**
     * In mode 1 moved only by a scoring fire; in mode 5 stepped by targetStep every tick.
     */
    private static int target;
    /**
     * +1 or -1, the direction of mode 5's target, flipped at either end.
     */
    private static int targetStep;
    private static boolean obstacleHigh;
    /**
     * Ticks left before the mode 2 obstacle reaches the player.
     */
    private static int obstacleDistance;
    private static int cursorFrame;
    private static Random random = new Random();

    public GameController(GameCanvas canvas)
    {
        GameController.canvas = canvas;
    }

    /**
     * Reads a short score and a UTF name per entry, table by table, the order recordResult writes;
     * any failure, a missing store included, resets every entry to 0 and BP.
     */
    public static void initGame()
    {
        try
        {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(loadRecord("HighScores")));
            for(int i = 0; i < GameCanvas.scoreTable.length; i++)
            {
                for(int j = 0; j < GameCanvas.scoreTable[i].length; j++)
                {
                    GameCanvas.scoreTable[i][j] = is.readShort();
                    GameCanvas.nameTable[i][j] = is.readUTF();
                }
            }
        }
        catch(Exception e)
        {
            for(int i = 0; i < GameCanvas.scoreTable.length; i++)
            {
                for(int j = 0; j < GameCanvas.scoreTable[i].length; j++)
                {
                    GameCanvas.scoreTable[i][j] = 0;
                    GameCanvas.nameTable[i][j] = "BP";
                }
            }
        }
    }

    /** Puts name and score into the table at the score's rank, if it has one */
    public static void recordResult(int table, int score, String name)
    {
        // rank stops at the first entry below score, so a tie goes beneath: scores 50, 40, 40, 20,
        // 10 and score 40 give rank 3, and the shift makes them 50, 40, 40, 40, 20.
        int rank = 0;
        while(rank < 5 && GameCanvas.scoreTable[table][rank] >= score)
            rank++;
        // Not above fifth place: nothing changes and nothing is written.
        if(rank == 5)
            return;
        // Copies from the bottom up so each entry moves before it is overwritten; the old fifth
        // entry drops out.
        for(int i = 4; i > rank; i--)
        {
            GameCanvas.scoreTable[table][i] = GameCanvas.scoreTable[table][i - 1];
            GameCanvas.nameTable[table][i] = GameCanvas.nameTable[table][i - 1];
        }

        GameCanvas.scoreTable[table][rank] = (short)score;
        GameCanvas.nameTable[table][rank] = name;
        // All tables are rewritten as one record; a failed save is ignored and the change stays
        // only in memory.
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            for(int i = 0; i < GameCanvas.scoreTable.length; i++)
            {
                for(int j = 0; j < GameCanvas.scoreTable[i].length; j++)
                {
                    os.writeShort(GameCanvas.scoreTable[i][j]);
                    os.writeUTF(GameCanvas.nameTable[i][j]);
                }
            }

            saveRecord("HighScores", bos.toByteArray());
        }
        catch(Exception e) { }
    }

    /** Clears the round for the next one */
    public static void prepareLevel()
    {
        // The marker starts mid-track at 5 and the target anywhere from 0 to 9; running stays
        // false until startLevel or checkSave sets it.
        running = false;
        score = 0;
        ticks = 0;
        marker = TRACK / 2;
        target = random.nextInt(TRACK);
        targetStep = 1;
        obstacleDistance = OBSTACLE_TICKS;
        obstacleHigh = random.nextInt(2) == 1;
        upHeld = downHeld = fireHeld = keyLeft = keyRight = jumpHeld = kickHeld = false;
    }

    public final void startLevel(int mode)
    {
        selectedMode = mode;
        prepareLevel();
        // A new round discards any saved one and hides the continue entry.
        dropSave();
        running = true;
        paused = false;
        GameCanvas.gameMode = 1;
        GameCanvas.currentScreen = null;
    }

    public static void pauseGame()
    {
        paused = true;
    }

    public static void updateGame()
    {
        // Nothing moves before a round starts, after it ends, or while paused; any key clears
        // paused in handleKey.
        if(!running || paused)
            return;
        ticks++;
        if(selectedMode == 1)
        {
            // A held key moves the marker one step per tick.
            if(upHeld && marker > 0)
                marker--;
            if(downHeld && marker < TRACK - 1)
                marker++;
        } else
        if(selectedMode == 2)
        {
            // A point per 10 ticks survived.
            score = ticks / 10;
            if(jumpHeld || kickHeld)
            {
                // An answer: a jump passes a low obstacle, a kick a high one
                boolean passed = obstacleHigh ? kickHeld && !jumpHeld : jumpHeld && !kickHeld;
                // Both flags are consumed so one press answers one obstacle; pressing both in the
                // same tick fails either kind.
                jumpHeld = kickHeld = false;
                if(!passed)
                {
                    endRound();
                    return;
                }
                obstacleHigh = random.nextInt(2) == 1;
                obstacleDistance = OBSTACLE_TICKS;
            } else
            if(--obstacleDistance <= 0)
            {
                // No answer before the distance reaches zero ends the round.
                endRound();
                return;
            }
            // Mode 2 returns before the time check, so it ends only on a wrong or missing answer.
            return;
        } else
        if(selectedMode == 5)
        {
            if(keyLeft && marker > 0)
                marker--;
            if(keyRight && marker < TRACK - 1)
                marker++;
            // The target turns before leaving the track: at 9 with step 1, 10 is out, so the step
            // becomes -1 and the target moves to 8.
            if(target + targetStep < 0 || target + targetStep >= TRACK)
                targetStep = -targetStep;
            target += targetStep;
            // Each tick spent on the target scores one.
            if(marker == target)
                score++;
        }
        // Every mode but 2 ends after ROUND_TICKS ticks.
        if(ticks >= ROUND_TICKS)
            endRound();
    }

    public static void handleKey(int action)
    {
        paused = false;
        if(action == GameCanvas.KEY_SOFT1 || action == GameCanvas.KEY_SOFT2)
        {
            // The in-game menu over the round, which stands still while it is open
            GameCanvas.currentScreen = GameCanvas.menuScreen;
            GameCanvas.switchScreen(GameCanvas.currentScreen, null, 100);
            GameCanvas.gameMode = 0;
            return;
        }
        if(selectedMode == 1)
        {
            if(action == GameCanvas.KEY_UP)
                upHeld = true;
            if(action == GameCanvas.KEY_DOWN)
                downHeld = true;
            // fireHeld, cleared only on release, allows one hit per press.
            if(action == GameCanvas.KEY_FIRE && !fireHeld)
            {
                fireHeld = true;
                if(marker == target)
                {
                    score++;
                    // The new target lies 1 to 9 steps on, wrapped, so it never repeats: target 7
                    // with nextInt 8 gives 16 % 10 = 6.
                    target = (target + 1 + random.nextInt(TRACK - 1)) % TRACK;
                }
            }
        } else
        if(selectedMode == 2)
        {
            if(action == GameCanvas.KEY_UP)
                jumpHeld = true;
            if(action == GameCanvas.KEY_FIRE)
                kickHeld = true;
        } else
        if(selectedMode == 3)
        {
            // Any key but a soft key scores one.
            score++;
        } else
        if(selectedMode == 5)
        {
            if(action == GameCanvas.KEY_LEFT)
                keyLeft = true;
            if(action == GameCanvas.KEY_RIGHT)
                keyRight = true;
        }
    }

    /**
     * Releases; jump and kick need none, as updateGame consumes them.
     */
    public static void onKey(int action)
    {
        if(action == GameCanvas.KEY_UP)
            upHeld = false;
        if(action == GameCanvas.KEY_DOWN)
            downHeld = false;
        if(action == GameCanvas.KEY_FIRE)
            fireHeld = false;
        if(action == GameCanvas.KEY_LEFT)
            keyLeft = false;
        if(action == GameCanvas.KEY_RIGHT)
            keyRight = false;
    }

    /**
     * Stores the mode and score in the last* fields for the screens that follow, then opens name
     * entry or the scores screen.
     */
    private static void endRound()
    {
        lastMode = selectedMode;
        lastScore = score;
        hasNextLevel = true;
        lastStatus = 1;
        // A finished round can no longer be continued.
        dropSave();
        // Table selectedMode + 1 holds this mode's scores; only strictly beating its fifth entry
        // opens name entry, matching recordResult, which gives a tied fifth score no rank.
        if(score > GameCanvas.scoreTable[selectedMode + 1][4])
        {
            // The name entry slides in; recording it goes on in ListScreen.update
            ListScreen.listSlideX = 132;
            BaseScreen.slidingIn = true;
            // The score is kept for recording, so prepareLevel is not called on this path.
            running = false;
            GameCanvas.inHighScores = true;
            return;
        }
        prepareLevel();
        // The scores screen opens at this mode's table.
        GameCanvas.selectedLevel = lastMode + 1;
        GameCanvas.gameMode = 0;
        GameCanvas.currentScreen = GameCanvas.scoresScreen;
        GameCanvas.switchScreen(GameCanvas.currentScreen, null, 100);
    }

    /** A round left while it runs is saved, for the main menu's continue entry */
    public static void saveRound()
    {
        // Clearing running first means a second call saves nothing.
        if(!running)
            return;
        running = false;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            // This field order must match the reads in checkSave.
            os.writeInt(selectedMode);
            os.writeInt(score);
            os.writeInt(ticks);
            os.writeInt(marker);
            os.writeInt(target);
            os.writeInt(targetStep);
            os.writeBoolean(obstacleHigh);
            os.writeInt(obstacleDistance);
            saveRecord("Round", bos.toByteArray());
            // The continue entry shows only after the write succeeded.
            showContinue(true);
        }
        catch(Exception e) { }
    }

    /** Whether a saved round exists; with probe false it is also loaded to go on */
    public final boolean checkSave(boolean probe)
    {
        // With probe true this only checks that record 1 can be read.
        try
        {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(loadRecord("Round")));
            if(!probe)
            {
                selectedMode = is.readInt();
                score = is.readInt();
                ticks = is.readInt();
                marker = is.readInt();
                target = is.readInt();
                targetStep = is.readInt();
                obstacleHigh = is.readBoolean();
                obstacleDistance = is.readInt();
                // No key held before the save acts in the resumed round.
                upHeld = downHeld = fireHeld = keyLeft = keyRight = jumpHeld = kickHeld = false;
                running = true;
                paused = false;
            }
            return true;
        }
        catch(Exception e)
        {
            // A missing store or a short record counts as no saved round.
            return false;
        }
    }

    private static void dropSave()
    {
        try
        {
            // Deleting an absent store throws; that is ignored and the entry is hidden either way.
            RecordStore.deleteRecordStore("Round");
        }
        catch(Exception e) { }
        showContinue(false);
    }

    /** Shows or hides the main menu's continue entry, which counts in its height only when shown */
    private static void showContinue(boolean shown)
    {
        // Acting only on a change keeps contentHeight from being adjusted twice for one state.
        if(GameCanvas.continueItem.enabled != shown)
        {
            GameCanvas.continueItem.enabled = shown;
            // Entry 0 cannot stay selected once hidden, so selection moves to 1.
            if(!shown && GameCanvas.mainScreen.selectedIndex == 0)
                GameCanvas.mainScreen.selectedIndex = 1;
            GameCanvas.mainScreen.contentHeight += shown ? GameCanvas.continueItem.height : -GameCanvas.continueItem.height;
        }
    }

    private static byte[] loadRecord(String name) throws Exception
    {
        // Opening with false throws when the store is absent, which the callers treat as no data.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte record[] = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }

    private static void saveRecord(String name, byte record[]) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // The first save to a new store adds record 1; later saves overwrite it.
        if(rs.getNumRecords() == 0)
            rs.addRecord(record, 0, record.length);
        else
            rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0xfff2cc);
        g.fillRect(x, y, width, height);
        g.setColor(0x996633);
        // drawRect covers width + 1 pixels, so width - 1 keeps the border on the filled area.
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** The round: mode 1 a column, mode 5 a row, mode 2 the player and the coming obstacle */
    public static void drawBackdrop(Graphics g)
    {
        // Clears any translation and sets the clip to the 132 by 176 screen before drawing in
        // screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 132, 176);
        g.drawImage(roundImages[0], 0, 0, 0);
        if(selectedMode == 1)
        {
            g.setColor(0xffffff);
            // Rows are 14 pixels apart from y 25: target 3 draws at y 67 with its line at 73.
            g.drawLine(50, 31 + target * 14, 82, 31 + target * 14);
            g.drawImage(roundImages[2], 40, 25 + target * 14, 0);
            g.drawImage(roundImages[1], 60, 25 + marker * 14, 0);
        } else
        if(selectedMode == 2)
        {
            g.drawImage(roundImages[1], 10, 120, 0);
            // The obstacle closes 5 pixels a tick, from x 122 at distance 20 to 27 at distance 1,
            // beside the player at x 10; a high one sits 16 pixels up.
            g.drawImage(roundImages[3], 22 + obstacleDistance * 5, obstacleHigh ? 104 : 120, 0);
        } else
        if(selectedMode == 3)
        {
            // The mode 3 player rises 4 pixels on odd ticks.
            g.drawImage(roundImages[1], 60, 82 - (ticks % 2) * 4, 0);
        } else
        if(selectedMode == 5)
        {
            // Positions are 12 pixels apart: 0 at x 6, 9 at x 114.
            g.drawImage(roundImages[2], 6 + target * 12, 70, 0);
            g.drawImage(roundImages[1], 6 + marker * 12, 90, 0);
        }
        drawHud(g);
    }

    /** The round's score and time; nothing while no round runs */
    public static void drawHud(Graphics g)
    {
        if(!running)
            return;
        // Mode 2 counts seconds up; the others count down, rounding up: tick 0 shows 30, ticks 291
        // to 299 show 1, tick 300 shows 0.
        int seconds = selectedMode == 2 ? ticks / 10 : (ROUND_TICKS - ticks + 9) / 10;
        TextUtil.drawText("" + score, 4, 4, 0, 0, g, Graphics.LEFT, 132);
        // Seconds are zero-padded: 125 shows 2:05.
        TextUtil.drawText(seconds / 60 + ":" + (seconds % 60 <= 9 ? "0" : "") + seconds % 60, 128, 4, 0, 0, g, Graphics.RIGHT, 132);
    }

    /** The waiting page's marker, a step further each frame */
    public static void drawCursor(Graphics g, int x, int y)
    {
        // Eight positions 8 pixels apart, wrapping; it steps per call, so its speed follows the
        // drawing rate.
        cursorFrame = (cursorFrame + 1) % 8;
        g.setColor(0x996633);
        g.fillRect(x + cursorFrame * 8, y, 6, 6);
    }
}
