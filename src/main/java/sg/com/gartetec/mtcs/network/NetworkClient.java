/*
 * Each post opens its own HttpURLConnection, sets timeouts and a JSON content type, adds the
 * caller's headers, writes the body, reads the whole reply into a Response, and then disconnects.
 * An HTTP error status still counts as a reply and returns a Response. Only an IOException gives
 * null, and its message is kept for errorMessage until the next post.
 */
package sg.com.gartetec.mtcs.network;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import sg.com.gartetec.mtcs.Constants;

/**
 * Posts JSON bytes over HTTP and waits for the reply. errorMessage() tells whether the last post
 * failed before a reply came.
 */
public class NetworkClient {
    /**
     * Applied to both connecting and reading, so a stalled post can block for about a minute;
     * Android refuses network calls on the main thread.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private String errorMessage;

    public NetworkClient(Context context) {
    }

    /**
     * Returns the reply, or null when the server could not be reached.
     */
    public Response post(String url, Map<String, String> headers, byte[] body) {
        // Cleared first, so errorMessage never reports an earlier post's failure.
        errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Set before the caller's headers, so a Content-Type header from the caller replaces
            // it.
            connection.setRequestProperty("Content-Type", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            Response response = new Response();
            response.status = connection.getResponseCode();
            // At status 400 and above getInputStream would throw, so the error stream is read
            // instead; it can be null, which leaves the body empty.
            InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                response.body = readAll(in);
            }
            return response;
        } catch (IOException e) {
            Log.e(Constants.APPLICATION_TAG, "Post to " + url + " failed", e);
            // String.valueOf turns a null message into the text null, so errorMessage is non-null
            // after a caught failure.
            errorMessage = String.valueOf(e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String errorMessage() {
        return errorMessage;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
