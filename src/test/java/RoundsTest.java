/*
 * Drives the game through Phone to check each round mode, the name entry after a round, the score
 * tables, the in-game menu, and saving and continuing a round. Some tests play with real key
 * presses and wait on the game loop. Others open the in-game menu so the loop stops ticking, then
 * set GameController fields and call its methods directly, stepping the round one update at a
 * time. Each test starts from a fresh Phone, and the @After method stops whichever Phone the test
 * held last.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Issue "The rounds": the modes, the name entry, the in-game menu, save and continue */
public class RoundsTest
{
    /**
     * These values go straight to GameController.handleKey and onKey, not through the canvas, so
     * they are not the display codes that Phone defines.
     */
    private static final int FIRE = 299, UP = 300;

    /**
     * Replaced by restart in some tests, so that stop acts on the game that is still running.
     */
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        // Ends the game loop thread so that the next test's fresh start does not run alongside it.
        phone.stop();
    }

    /** From the main menu through the mode menu into a round */
    private void play(String mode) throws Exception
    {
        phone.pick("mainScreen", "playItem");
        phone.pick("modeScreen", mode);
        // Every round test expects gameMode 1 right after a mode is picked, and again after a
        // round is resumed.
        assertEquals(1, phone.num("GameCanvas", "gameMode"));
    }

    /** Opens the in-game menu, so that the loop no longer ticks the round */
    private void freeze() throws Exception
    {
        phone.press(Phone.SOFT1);
        assertTrue(phone.shows("menuScreen"));
    }

    private int round(String field) throws Exception
    {
        // Phone.get reads the field with a null receiver, so these are static fields of
        // GameController.
        return phone.num("GameController", field);
    }

    /** Lets the clock of a running round reach its last tenth of a second */
    private void runOut() throws Exception
    {
        // The wait follows the real loop until GameController.running turns false; idle then lets
        // the next screen finish sliding in.
        phone.set("GameController", "ticks", 299);
        phone.waitFor("the round's end", () -> !(Boolean)phone.get("GameController", "running"));
        phone.idle();
    }

    @Test
    public void modeOneScoresFireOnTheTargetLineAndEndsInTheNameEntry() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption2");
        // Moves the marker one row per press toward the target, for at most 30 presses, so that
        // the FIRE below lands on the target line.
        for(int i = 0; i < 30 && round("marker") != round("target"); i++)
            phone.press(round("marker") < round("target") ? Phone.DOWN : Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(1, round("score"));
        runOut();
        assertTrue((Boolean)phone.get("GameCanvas", "inHighScores"));
        // The key '2' and then SOFT1 confirm a name shown as A; A0001 is that name followed by the
        // score of 1 padded to four digits.
        phone.press('2', Phone.SOFT1);
        assertTrue(phone.shows("scoresScreen"));
        // The scores screen opens on the played mode's table: workoutOption2 gives 2 here, and
        // workoutOption4 gives 4 below.
        assertEquals(2, phone.num("GameCanvas", "selectedLevel"));
        assertTrue(phone.screenText().contains("A0001"));
    }

    @Test
    public void modeTwoLastsWhileEachObstacleIsAnsweredAndScoresItsSeconds() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption3");
        for(int i = 0; i < 2; i++)
        {
            int distance = round("obstacleDistance");
            // FIRE answers a high obstacle and UP answers any other; the check allows the distance
            // to drop by less than 5 while the press and idle take their ticks.
            phone.press((Boolean)phone.get("GameController", "obstacleHigh") ? Phone.FIRE : Phone.UP);
            assertTrue(round("obstacleDistance") > distance - 5);
        }
        phone.waitFor("the missed obstacle", () -> (Boolean)phone.get("GameCanvas", "inHighScores"));
        // lastScore is the whole tenths of ticks; for example, 27 ticks give 2.
        assertEquals(round("ticks") / 10, round("lastScore"));
        assertTrue(round("lastScore") >= 2);
    }

    @Test
    public void modeThreeScoresEveryPress() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption4");
        // Four different keys, a digit among them, each add one point in this mode.
        phone.press(Phone.FIRE, Phone.LEFT, '7', Phone.UP);
        assertEquals(4, round("score"));
        runOut();
        phone.press('2', Phone.SOFT1);
        assertEquals(4, phone.num("GameCanvas", "selectedLevel"));
        assertTrue(phone.screenText().contains("A0004"));
    }

    @Test
    public void modeFiveScoresEachTickTheHeldMarkerIsOverTheMovingTarget() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption5");
        // Uses the display's own keyPressed and keyReleased rather than press, so RIGHT stays held
        // for the whole second; by then the marker must have reached 9.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
        Thread.sleep(1000);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
        freeze();
        assertEquals(9, round("marker"));
        int before = round("score");
        // These values are set while the menu keeps the round still; FIRE on the menu then lets
        // the round run from them.
        phone.set("GameController", "target", 0);
        phone.set("GameController", "targetStep", 1);
        phone.set("GameController", "ticks", 260);
        phone.press(Phone.FIRE);
        // Either a positive lastScore or running turning false means the round has ended.
        phone.waitFor("the round's end", () -> phone.num("GameController", "lastScore") > 0 || !(Boolean)phone.get("GameController", "running"));
        // over 40 ticks the target bounces 1..9, 8..0, 1..9, 8..5: on the marker twice
        assertEquals(before + 2, round("lastScore"));
    }

    @Test
    public void aRecordedNameShowsAtItsRankAndIsKept() throws Exception
    {
        phone = Phone.mainMenu();
        // Seeds table 4 with 10 for X and 5 for Y, so the seven presses below, scoring 7, rank
        // second.
        phone.call("GameController", "recordResult", 4, 10, "X");
        phone.call("GameController", "recordResult", 4, 5, "Y");
        play("workoutOption4");
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        runOut();
        assertTrue(phone.screenText().contains("Wpisz imie"));
        // The saved name AG shows that SOFT2 removed the letter typed with '3' before '4' was
        // entered.
        phone.press('2', '3', Phone.SOFT2, '4', Phone.SOFT1);
        // Rows are a name and a four-digit score, one per line, in rank order.
        assertTrue(phone.screenText().contains("X0010\nAG0007\nY0005"));

        // Restarting loads the classes anew, so the tables read after it come from the record
        // store, not from memory.
        phone = phone.restart();
        assertEquals("AG", ((String[][])phone.get("GameCanvas", "nameTable"))[4][1]);
        assertEquals(7, ((short[][])phone.get("GameCanvas", "scoreTable"))[4][1]);
    }

    @Test
    public void rankInsertionPutsAScoreAtTopInTheMiddleOrNowhere() throws Exception
    {
        phone = Phone.mainMenu();
        // Six results fill a five-row table: 50 goes to the top, 40 goes in the middle, and the
        // second 10 finds no row; the 5 that follows enters nowhere.
        for(int score : new int[] {30, 10, 50, 20, 10, 40})
            phone.call("GameController", "recordResult", 2, score, "S" + score);
        phone.call("GameController", "recordResult", 2, 5, "LOW");
        assertArrayEquals(new short[] {50, 40, 30, 20, 10}, ((short[][])phone.get("GameCanvas", "scoreTable"))[2]);
        assertArrayEquals(new String[] {"S50", "S40", "S30", "S20", "S10"}, ((String[][])phone.get("GameCanvas", "nameTable"))[2]);
    }

    @Test
    public void theInGameMenuStopsTheRoundAndLeadsToItsEntries() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption4");
        freeze();
        int ticks = round("ticks");
        Thread.sleep(500);
        // The tick count must not move during half a second while the menu shows.
        assertEquals(ticks, round("ticks"));
        assertTrue(phone.screenText().contains("Kontynuuj"));
        phone.pick("menuScreen", "gameSettingsItem");
        assertTrue(phone.shows("gameSettingsScreen"));
        // SOFT2 goes back from each sub-screen to the in-game menu.
        phone.press(Phone.SOFT2);
        phone.pick("menuScreen", "gameControlsItem");
        assertTrue(phone.shows("gameControlsScreen"));
        phone.press(Phone.SOFT2);
        phone.pick("menuScreen", "resumeItem");
        assertEquals(1, phone.num("GameCanvas", "gameMode"));
        phone.waitFor("the round to go on", () -> round("ticks") > ticks);

        freeze();
        phone.pick("menuScreen", "mainMenuItem");
        assertTrue(phone.shows("mainScreen"));
        // Leaving a round for the main menu enables continueItem and selects row 0, so the FIRE
        // below resumes the round.
        assertTrue((Boolean)phone.get("GameCanvas", "continueItem", "enabled"));
        assertEquals(0, phone.num("GameCanvas", "mainScreen", "selectedIndex"));

        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("GameCanvas", "gameMode"));
        freeze();
        phone.pick("menuScreen", "exitItem");
        assertTrue(phone.shows("exitScreen"));
        phone.press(Phone.FIRE);
        assertEquals(102, phone.num("GameCanvas", "screenState"));
    }

    @Test
    public void aRoundLeftByQuittingIsOfferedAtTheNextStartAndANewOneAsksFirst() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption4");
        // Three presses score 3, and the tick count is noted before leaving; both must survive the
        // restart.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        freeze();
        int ticks = round("ticks");
        phone.pick("menuScreen", "mainMenuItem");

        phone = phone.restart();
        // One FIRE is enough here, where a fresh start needs two, to reach the main menu with
        // continue offered.
        phone.press(Phone.FIRE);
        assertTrue(phone.screenText().contains("Kontynuuj"));
        assertEquals(0, phone.num("GameCanvas", "mainScreen", "selectedIndex"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("GameCanvas", "gameMode"));
        assertEquals(3, round("score"));
        // The resumed round may only have ticked on from where it was left.
        assertTrue(round("ticks") >= ticks);
        assertEquals(3, round("selectedMode"));
        runOut();
        // '2' and SOFT1 enter a name, and SOFT2 then leaves the scores screen for the main menu,
        // where continue is off and not preselected.
        phone.press('2', Phone.SOFT1, Phone.SOFT2);
        assertFalse((Boolean)phone.get("GameCanvas", "continueItem", "enabled"));
        assertNotEquals(0, phone.num("GameCanvas", "mainScreen", "selectedIndex"));

        play("workoutOption4");
        freeze();
        phone.pick("menuScreen", "mainMenuItem");
        phone.pick("mainScreen", "playItem");
        phone.pick("modeScreen", "workoutOption2");
        // With a round left unfinished again, choosing a new mode asks first; FIRE starts mode 1
        // with a score of 0, after which checkSave(true) returns false.
        assertTrue(phone.shows("newRoundScreen"));
        phone.press(Phone.FIRE);
        assertEquals(1, round("selectedMode"));
        assertEquals(0, round("score"));
        assertFalse((Boolean)phone.call("GameController", "checkSave", true));
    }

    @Test
    public void modeOneFireScoresOnlyOnTheTargetLineOncePerPress() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption2");
        freeze();
        // Puts the marker one row off the target, with 9 wrapping to 0.
        phone.set("GameController", "marker", (round("target") + 1) % 10);
        phone.call("GameController", "handleKey", FIRE);
        // Neither handleKey nor onKey with FIRE may score off the target line.
        phone.call("GameController", "onKey", FIRE);
        assertEquals(0, round("score"));
        int target = round("target");
        phone.set("GameController", "marker", target);
        phone.call("GameController", "handleKey", FIRE);
        // Two FIRE calls on the line score only once, and the hit moves the target.
        phone.call("GameController", "handleKey", FIRE);
        assertEquals(1, round("score"));
        assertNotEquals(target, round("target"));
        phone.set("GameController", "marker", 1);
        // One UP from row 1 followed by two updates must leave the marker at 0, moved once and no
        // further.
        phone.call("GameController", "handleKey", UP);
        phone.call("GameController", "updateGame");
        phone.call("GameController", "updateGame");
        assertEquals(0, round("marker"));
    }

    @Test
    public void modeTwoPassesARightAnswerEndsOnAWrongOneAndScoresTheSecondsLasted() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption3");
        freeze();
        phone.set("GameController", "ticks", 0);
        phone.set("GameController", "obstacleDistance", 20);
        phone.set("GameController", "obstacleHigh", false);
        // From distance 20, fifteen updates bring the low obstacle in; UP then passes it, and the
        // distance goes back to 20 with a score of 1.
        for(int i = 0; i < 15; i++)
            phone.call("GameController", "updateGame");
        phone.call("GameController", "handleKey", UP);
        phone.call("GameController", "updateGame");
        assertTrue((Boolean)phone.get("GameController", "running"));
        assertEquals(20, round("obstacleDistance"));
        assertEquals(1, round("score"));

        phone.set("GameController", "obstacleHigh", true);
        // The high obstacle gets a wrong UP after nine more updates, which ends the round; the 26
        // updates from ticks 0 give 2 under the ticks/10 rule checked earlier.
        for(int i = 0; i < 9; i++)
            phone.call("GameController", "updateGame");
        phone.call("GameController", "handleKey", UP);
        phone.call("GameController", "updateGame");
        assertFalse((Boolean)phone.get("GameController", "running"));
        assertEquals(2, round("lastScore"));
    }

    @Test
    public void modeTwoEndsWhenAnObstacleIsMissed() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption3");
        freeze();
        phone.set("GameController", "obstacleDistance", 3);
        // At distance 3, two unanswered updates keep the round running and the third ends it.
        for(int i = 0; i < 2; i++)
            phone.call("GameController", "updateGame");
        assertTrue((Boolean)phone.get("GameController", "running"));
        phone.call("GameController", "updateGame");
        assertFalse((Boolean)phone.get("GameController", "running"));
    }

    @Test
    public void modeFiveTargetBouncesAndScoresOnlyUnderTheMarker() throws Exception
    {
        phone = Phone.mainMenu();
        play("workoutOption5");
        freeze();
        int score = round("score");
        phone.set("GameController", "marker", 8);
        phone.set("GameController", "target", 9);
        phone.set("GameController", "targetStep", 1);
        // The target at 9, stepping up, bounces to 8 onto the marker and scores one; the next
        // update moves it off the marker, so the score stays.
        phone.call("GameController", "updateGame");
        assertEquals(8, round("target"));
        assertEquals(score + 1, round("score"));
        phone.call("GameController", "updateGame");
        assertEquals(score + 1, round("score"));
    }
}
