/*
 * File helpers for opening a log given by URI: a temp file named after the URI's last path
 * segment, in a temp directory of its own, and a copy of the URI's content into it that reports
 * to a ProgressModel and stops once the model is cancelled.
 */
package com.lanmeno.log.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Common utilities.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Create a temp file for the given URI.
     *
     * @param uri URI
     * @return new empty file, named as the URI's last path segment
     * @throws IOException when the file cannot be created
     */
    public static Path createTempFileForURI(URI uri) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path dir = Files.createTempDirectory("log-download");
        return Files.createFile(dir.resolve(name.isEmpty() ? "download.log" : name));
    }

    /**
     * Copy the content of the URI to the file.
     *
     * @param uri      source
     * @param path     target file
     * @param progress takes the total and the bytes copied so far; copying stops when it is cancelled
     * @return the target file
     * @throws IOException when reading or writing fails
     */
    public static Path downloadFile(URI uri, Path path, ProgressModel progress) throws IOException {
        URLConnection connection = uri.toURL().openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(path)) {
            progress.setTotal(connection.getContentLengthLong());
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int n;
            while (!progress.isCanceled() && (n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                copied += n;
                progress.setValue(copied);
            }
        }
        return path;
    }
}
