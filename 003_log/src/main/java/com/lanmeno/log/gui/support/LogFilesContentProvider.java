/*
 * Reads the lines of log files on demand, through the offsets of their line index.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.model.LogLineOffsetMap;
import com.lanmeno.log.gui.model.spi.LogContentProvider;
import com.lanmeno.log.gui.support.LogFilesSupport.LogFilesMappingInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class LogFilesContentProvider implements LogContentProvider {

    private final LogFilesMappingInfo info;
    /**
     * Holds one file per path, at the same index as info's paths. Each is opened for reading in
     * the constructor and kept open, and FileOffset.getFileIndex selects the entry.
     */
    private final RandomAccessFile[] files;

    public LogFilesContentProvider(LogFilesMappingInfo info) throws IOException {
        this.info = info;
        this.files = new RandomAccessFile[info.getPaths().size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = new RandomAccessFile(info.getPaths().get(i).toFile(), "r");
        }
    }

    public LogFilesMappingInfo getInfo() {
        return info;
    }

    @Override
    public int getLinesCount() {
        return info.getLinesCount();
    }

    @Override
    public synchronized CharSequence getLine(int lineNumber) {
        LogLineOffsetMap.FileOffset offset = info.getFileOffset(lineNumber);
        if (offset == null) {
            return null;
        }
        try {
            RandomAccessFile file = files[offset.getFileIndex()];
            file.seek(offset.getOffset());
            ByteArrayOutputStream line = new ByteArrayOutputStream(128);
            byte[] buf = new byte[512];
            int n;
            // Reads 512-byte blocks from the line's start until the first '\n' or the end of the
            // file; the newline itself is not copied. For a 700-byte line, the first block is
            // copied whole and the second block up to its newline.
            while ((n = file.read(buf)) > 0) {
                int end = 0;
                while (end < n && buf[end] != '\n') {
                    end++;
                }
                line.write(buf, 0, end);
                if (end < n) {
                    break;
                }
            }
            // Bytes are decoded as UTF-8 only after the whole line is gathered, so a character
            // split across two blocks still decodes; a trailing '\r' from a CRLF ending is
            // dropped.
            String text = line.toString(StandardCharsets.UTF_8);
            return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
        } catch (IOException ex) {
            // A read failure gives null, the same result as a line number outside the index.
            return null;
        }
    }
}
