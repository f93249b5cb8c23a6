/*
 * Sends a JSON POST, using the one charset both to encode the body and to decode the reply. It
 * waits at most 5 s to connect and 10 s per read, and it logs any exception and returns null in
 * its place, so callers must check the result before parsing it.
 */
package com.rentaren.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class HttpUtil {
    private static Logger logger = Logger.getLogger(HttpUtil.class);

    /**
     * POSTs a JSON body and returns the response text, or null on failure.
     */
    public static String sendPost(String url, String body, String charset) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json;charset=" + charset);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(charset));
            }
            // Reading the reply only after the output stream is closed means the whole body has
            // been written first.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), charset);
            }
        } catch (Exception e) {
            logger.error("POST " + url + " failed: " + e);
            return null;
        }
    }
}
