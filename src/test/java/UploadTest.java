/*
 * Checks sending a score table's best result to a score server. Each test copies the JAD with
 * Score-URL pointed at a free port on localhost, starts the game from that copy, records 12 for
 * ABC in table 4 and opens that table. One test starts ScoreServer as a separate java process and
 * reads the kept score back with a GET. Another leaves the port with no server so the failure page
 * shows, and a third moves to a table whose top score is zero.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Issue "Send the best score": a table's best score sent to the score server */
public class UploadTest
{
    private Phone phone;
    private Process server;
    private int port;

    @After
    public void stop() throws Exception
    {
        if(server != null)
            server.destroy();
        phone.stop();
    }

    /** Starts the game pointed at a free port on this machine, with a score in the table of mode 3 */
    private void toTableFour() throws Exception
    {
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind it later.
        try(ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        String jad = new String(Files.readAllBytes(new File("target/bpgame.jad").toPath()), "UTF-8");
        File copy = new File("target/upload.jad");
        Files.write(copy.toPath(), jad.replaceAll("Score-URL: .*", "Score-URL: http://localhost:" + port + "/score").getBytes("UTF-8"));
        phone = Phone.fresh(copy.getPath());
        // Gets past the language list and the sound prompt, as Phone.mainMenu does.
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.call("GameController", "recordResult", 4, 12, "ABC");
        // Reaches the scores screen and moves two tables to the right, to table 4.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, phone.num("GameCanvas", "selectedLevel"));
    }

    private void startServer() throws Exception
    {
        // Runs the single-file source with this JDK's own launcher. Reading up to the first
        // newline waits for the line ScoreServer prints after it starts listening, so the game
        // never sends before the port is open.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
        InputStream out = server.getInputStream();
        while(out.read() != '\n');
    }

    @Test
    public void theBestScoreIsSentAndTheServerKeepsIt() throws Exception
    {
        toTableFour();
        startServer();
        phone.press(Phone.FIRE);
        assertTrue(phone.shows("sendScreen"));
        assertTrue(phone.screenText().contains("Wyslac"));
        phone.press(Phone.FIRE);
        phone.waitFor("the reply", () -> phone.shows("sentScreen"));
        phone.idle();
        assertTrue(phone.screenText().contains("Wynik zostal wyslany."));
        try(InputStream kept = new URL("http://localhost:" + port + "/score").openStream())
        {
            assertEquals("ABC Pociag 12", new String(kept.readAllBytes(), "UTF-8"));
        }
        phone.press(Phone.SOFT2);
        assertTrue(phone.shows("scoresScreen"));
    }

    @Test
    public void withTheServerStoppedTheFailurePageShows() throws Exception
    {
        toTableFour();
        // The first FIRE opens the send prompt and the second sends to a port where nothing
        // listens.
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitFor("the failure", () -> phone.shows("sendFailedScreen"));
        phone.idle();
        assertTrue(phone.screenText().contains("Nie udalo sie"));
    }

    @Test
    public void aTableWhoseTopScoreIsZeroOffersNoSending() throws Exception
    {
        toTableFour();
        // LEFT moves to a table with no score, so FIRE does not leave the scores screen.
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.shows("scoresScreen"));
    }
}
