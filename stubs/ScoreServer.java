/*
 * Stand-in for the game's score server, which can't be had here. It listens on this machine
 * (port from the first argument, 8090 by default), takes a POST to /score whose body is
 * MAXX/R/<name>/<game>_<mode name>/<score>, keeps each score it accepts and answers
 * "INF/Wynik zostal wprowadzony."; anything else gets an error line. GET /score lists the
 * scores kept, one "name mode score" a line.
 * Run: java stubs/ScoreServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoreServer
{
    private static final Pattern REQUEST = Pattern.compile("MAXX/R/([^/]+)/([^/_]+)_([^/]+)/(\\d+)");
    private static final List<String> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/score", ScoreServer::handle);
        server.start();
        System.out.println("score server stand-in on http://localhost:" + port + "/score");
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        String reply;
        if(exchange.getRequestMethod().equals("POST"))
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = REQUEST.matcher(body);
            if(m.matches())
            {
                synchronized(scores)
                {
                    scores.add(m.group(1) + " " + m.group(3) + " " + m.group(4));
                }
                System.out.println("kept: " + body);
                reply = "INF/Wynik zostal wprowadzony.";
            }
            else
            {
                reply = "ERR/Zle zapytanie.";
            }
        }
        else
        {
            synchronized(scores)
            {
                reply = String.join("\n", scores);
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try(OutputStream os = exchange.getResponseBody())
        {
            os.write(bytes);
        }
    }
}
