/*
 * Posts the request string as a UTF-8 body to the URL in the Score-URL application property, reads
 * the whole reply as UTF-8 text, and passes it to GameCanvas.instance.setUploadResult.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a score request to the score server that the JAD property Score-URL names, and hands its
 * reply, or the failure, to the canvas.
 */
public final class ScoreUploader implements Runnable
{

    private final String request;

    public ScoreUploader(String request)
    {
        this.request = request;
    }

    public void run()
    {
        String reply;
        HttpConnection connection = null;
        try
        {
            connection = (HttpConnection)Connector.open(GameCanvas.midlet.getAppProperty("Score-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            byte body[] = request.getBytes("UTF-8");
            OutputStream os = connection.openOutputStream();
            os.write(body);
            os.close();
            InputStream is = connection.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while((b = is.read()) != -1)
                bos.write(b);
            is.close();
            reply = new String(bos.toByteArray(), "UTF-8");
        }
        catch(Exception e)
        {
            // A failure becomes the reply, so the canvas receives a result even when the upload
            // fails.
            reply = e.toString();
        }
        try
        {
            // Closed after success or failure alike; a failing close is ignored.
            if(connection != null)
                connection.close();
        }
        catch(Exception e) { }
        GameCanvas.instance.setUploadResult(reply);
    }
}
