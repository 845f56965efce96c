/*
 * Sends a fire-and-forget HTTP POST. Each call starts a new unpooled thread, writes the parameters
 * as a UTF-8 form body, reads the reply to its end and disconnects. Failures are only printed, so
 * the caller never learns the outcome.
 */
package org.norvanex.lua;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHelper {
    /**
     * POSTs the form-encoded parameters to url on a thread of its own; the reply is read and dropped.
     */
    public static void sendPostRequest(final String url, final String parameters) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(parameters.getBytes(StandardCharsets.UTF_8));
                }
                // getInputStream completes the exchange, and a 4xx or 5xx status makes it throw
                // into the catch below.
                try (InputStream in = connection.getInputStream()) {
                    while (in.read() != -1) { }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure alike. connection is null only if building the
                // URL or opening the connection threw.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }
}
