/*
 * Drives the game through the Phone helper: each test starts it fresh or at the main menu, presses
 * keys, picks entries, and checks the shown screen, its text, and game fields read by class and
 * field name. Restarts check which choices outlive the application, and host checks watch what is
 * handed to the platform on exit.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Issue "Build, start and CI": the start and every menu screen */
public class MenusTest
{
    private Phone phone;

    /**
     * Stops the phone last assigned, the one a restart returned included.
     */
    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    private void toMainMenu() throws Exception
    {
        // Used by every test except the first-start one, which needs the language list.
        phone = Phone.mainMenu();
        assertTrue(phone.shows("mainScreen"));
    }

    @Test
    public void firstStartAsksTheLanguageThenTheSoundAndALaterStartSkipsTheList() throws Exception
    {
        phone = Phone.fresh();
        assertTrue(phone.shows("languageScreen"));
        // Polish is listed first and FIRE picks it, so the later texts checked are Polish.
        assertTrue(phone.screenText().contains("Polski\nEnglish"));
        phone.press(Phone.FIRE);
        assertTrue(phone.shows("musicScreen"));
        assertTrue(phone.screenText().contains("Wlaczyc muzyke?"));
        phone.press(Phone.FIRE);
        assertTrue(phone.shows("mainScreen"));
        // FIRE on the music question sets the volume to 3.
        assertEquals(3, phone.num("GameCanvas", "volumeItem", "value"));

        // A restart skips the language list, so the choice was stored; SOFT2 on the music question
        // sets the volume to 0.
        phone = phone.restart();
        assertTrue(phone.shows("musicScreen"));
        phone.press(Phone.SOFT2);
        assertTrue(phone.shows("mainScreen"));
        assertEquals(0, phone.num("GameCanvas", "volumeItem", "value"));
    }

    @Test
    public void upAndDownMoveOverTheShownEntriesOnlyAndWrap() throws Exception
    {
        toMainMenu();
        int last = ((java.util.Vector<?>)phone.get("GameCanvas", "mainScreen", "items")).size() - 1;
        // Entry 0 is never reached: UP from 1 wraps to the last entry and DOWN from there returns
        // to 1.
        assertEquals(1, phone.num("GameCanvas", "mainScreen", "selectedIndex"));
        phone.press(Phone.UP);
        assertEquals(last, phone.num("GameCanvas", "mainScreen", "selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("GameCanvas", "mainScreen", "selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals(2, phone.num("GameCanvas", "mainScreen", "selectedIndex"));
        assertTrue(phone.screenText().contains("Ustawienia"));
    }

    @Test
    public void eachMainEntryOpensItsScreenAndSoft2ComesBack() throws Exception
    {
        toMainMenu();
        // Each row: the main entry, the screen it must open, and a text that screen must contain.
        String entries[][] = {{"playItem", "modeScreen", "Spacer"}, {"settingsItem", "settingsScreen", "Glosnosc"},
            {"scoresItem", "scoresScreen", "Spacer"}, {"helpItem", "helpScreen", "Zasady"}, {"aboutItem", "aboutScreen", "wersja 1.0"},
            {"exitItem", "exitScreen", "Na pewno"}};
        for(String entry[] : entries)
        {
            phone.pick("mainScreen", entry[0]);
            assertTrue(entry[1], phone.shows(entry[1]));
            assertTrue(entry[2], phone.screenText().contains(entry[2]));
            phone.press(Phone.SOFT2);
            assertTrue(phone.shows("mainScreen"));
        }

        // Help has two sub-screens: FIRE on its first entry opens the rules, DOWN then FIRE the
        // controls, and SOFT2 returns to help.
        phone.pick("mainScreen", "helpItem");
        phone.press(Phone.FIRE);
        assertTrue(phone.shows("rulesScreen"));
        assertTrue(phone.screenText().contains("Spacer:"));
        phone.press(Phone.SOFT2, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.shows("controlsScreen"));
        assertTrue(phone.screenText().contains("5: akcja"));
        phone.press(Phone.SOFT2);
        assertTrue(phone.shows("helpScreen"));

        phone.press(Phone.SOFT2);
        phone.pick("mainScreen", "moreGamesItem");
        // More games is a screen state, not a screen object; SOFT2 sets it back to 0 and the main
        // menu shows.
        assertEquals(101, phone.num("GameCanvas", "screenState"));
        phone.press(Phone.SOFT2);
        assertEquals(0, phone.num("GameCanvas", "screenState"));
        assertTrue(phone.shows("mainScreen"));
    }

    @Test
    public void settingsChangeAndAreKeptAcrossARestart() throws Exception
    {
        toMainMenu();
        phone.pick("mainScreen", "settingsItem");
        // Three RIGHT presses end at 5 and one LEFT at 4, the value shown after the label.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(5, phone.num("GameCanvas", "volumeItem", "value"));
        phone.press(Phone.LEFT);
        assertEquals(4, phone.num("GameCanvas", "volumeItem", "value"));
        assertTrue(phone.screenText().contains("Glosnosc : 4"));
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(1, phone.num("GameCanvas", "vibrateItem", "value"));
        // Vibration value 1 is shown as the off text.
        assertTrue(phone.screenText().contains("Wibracje : wyl."));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT);
        // Two DOWN presses from vibration reach the sound entry; LEFT leaves it at 1.
        assertEquals(1, phone.num("GameCanvas", "soundItem", "value"));

        phone = phone.restart();
        // FIRE on the music question after the restart keeps the stored volume 4 instead of
        // setting 3.
        phone.press(Phone.FIRE);
        assertEquals(4, phone.num("GameCanvas", "volumeItem", "value"));
        assertEquals(1, phone.num("GameCanvas", "vibrateItem", "value"));
        assertEquals(1, phone.num("GameCanvas", "soundItem", "value"));
    }

    @Test
    public void turningTheVolumeDownStopsAtZero() throws Exception
    {
        toMainMenu();
        phone.pick("mainScreen", "settingsItem");
        // Four LEFT presses end at 0 and not below, shown as the off text.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, phone.num("GameCanvas", "volumeItem", "value"));
        assertTrue(phone.screenText().contains("Glosnosc : wyl."));
    }

    @Test
    public void theLanguageListSwitchesEveryTextAndIsKept() throws Exception
    {
        toMainMenu();
        phone.pick("mainScreen", "settingsItem");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.shows("languageScreen"));
        // DOWN then FIRE picks English, and both the current screen and the one SOFT2 returns to
        // switch at once.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(phone.shows("settingsScreen"));
        assertTrue(phone.screenText().contains("Volume"));
        phone.press(Phone.SOFT2);
        assertTrue(phone.screenText().contains("Settings"));

        phone = phone.restart();
        // The music question comes up in English, so the language choice is stored.
        assertTrue(phone.screenText().contains("Turn the music on?"));
    }

    @Test
    public void resetEmptiesTheHighScoreTables() throws Exception
    {
        toMainMenu();
        // Puts a score into table 4 first, so the reset has something to clear.
        phone.call("GameController", "recordResult", 4, 10, "ABC");
        phone.pick("mainScreen", "settingsItem");
        // Reset is the fifth settings entry; FIRE on its question confirms.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.shows("clearScoresScreen"));
        assertTrue(phone.screenText().contains("Skasowac"));
        phone.press(Phone.FIRE);
        assertEquals(0, ((short[][])phone.get("GameCanvas", "scoreTable"))[4][0]);

        phone = phone.restart();
        // After a restart the tables read back as 0 and BP, the same values initGame falls back to
        // without stored tables.
        assertEquals(0, ((short[][])phone.get("GameCanvas", "scoreTable"))[4][0]);
        assertEquals("BP", ((String[][])phone.get("GameCanvas", "nameTable"))[4][0]);
    }

    @Test
    public void tablesStepThroughTwoThreeFourAndSixAndShowTableThreeInMinutes() throws Exception
    {
        toMainMenu();
        // A score of 125 in table 3 is shown as 2:05 right after its name.
        phone.call("GameController", "recordResult", 3, 125, "AB");
        phone.pick("mainScreen", "scoresItem");
        // RIGHT visits tables 2, 3, 4 and 6, skipping 5, then wraps to 2.
        String steps[][] = {{"2", "Spacer"}, {"3", "Zapasy"}, {"4", "Pociag"}, {"6", "Chat"}, {"2", "Spacer"}};
        for(String step[] : steps)
        {
            assertEquals(Integer.parseInt(step[0]), phone.num("GameCanvas", "selectedLevel"));
            assertTrue(phone.screenText().contains(step[1]));
            if(step[0].equals("3"))
                assertTrue(phone.screenText().contains("AB2:05"));
            phone.press(Phone.RIGHT);
        }
        // The loop's last RIGHT left table 3; two LEFT presses go to 2, then wrap to 6.
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(6, phone.num("GameCanvas", "selectedLevel"));
    }

    @Test
    public void moreGamesStepsThroughItsEntriesAndFireHandsTheUrlToTheHost() throws Exception
    {
        List<String> host = new ArrayList<String>();
        // Collects what the emulator reports to the host, where the request made on exit shows up.
        Message.addListener((level, title, text, e) -> host.add(title + text));
        toMainMenu();
        phone.pick("mainScreen", "scoresItem");
        // LEFT on the scores screen leaves selectedLevel at 6, so the 0 checked next shows that
        // more games resets it.
        phone.press(Phone.LEFT, Phone.SOFT2);
        phone.pick("mainScreen", "moreGamesItem");
        assertEquals(0, phone.num("GameCanvas", "selectedLevel"));
        assertTrue(phone.screenText().contains("Kolejna gra"));
        // Three entries: three RIGHT presses wrap back to 0, and LEFT from 0 goes to 2.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(0, phone.num("GameCanvas", "selectedLevel"));
        phone.press(Phone.LEFT);
        assertEquals(2, phone.num("GameCanvas", "selectedLevel"));
        // FIRE ends the game loop; the join waits up to 5 seconds, then the host must receive the
        // address of entry 2.
        phone.press(Phone.FIRE);
        ((Thread)phone.get("GameCanvas", "instance", "gameLoopThread")).join(5000);
        phone.waitFor("the host", () -> host.toString().contains("http://localhost/games/3"));
    }

    @Test
    public void exitAsksThenShowsMoreGamesAndSoft2Quits() throws Exception
    {
        toMainMenu();
        phone.pick("mainScreen", "exitItem");
        phone.press(Phone.FIRE);
        // FIRE confirms the exit and opens the more-games offer, state 102; SOFT2 there ends the
        // loop and running goes false.
        assertEquals(102, phone.num("GameCanvas", "screenState"));
        phone.press(Phone.SOFT2);
        ((Thread)phone.get("GameCanvas", "instance", "gameLoopThread")).join(5000);
        assertFalse((Boolean)phone.get("GameCanvas", "running"));
    }

    @Test
    public void typingTheCodeShowsTheOnOffPopup() throws Exception
    {
        toMainMenu();
        // Typing the six-digit code turns cheatOn on and shows a popup; typing it again turns it
        // off.
        phone.press('1', '9', '3', '9', '1', '3');
        assertTrue((Boolean)phone.get("GameCanvas", "instance", "cheatOn"));
        phone.waitFor("the popup", () -> phone.screenText().contains("Kod wlaczony"));
        phone.press('1', '9', '3', '9', '1', '3');
        assertFalse((Boolean)phone.get("GameCanvas", "instance", "cheatOn"));
    }
}
