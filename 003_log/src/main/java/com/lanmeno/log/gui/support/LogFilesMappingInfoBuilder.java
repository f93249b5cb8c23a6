/*
 * Builds the line index of log files read as one log: scans each file once and records where
 * every line starts, the first global line number of each file and the longest line.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.support.LogFilesSupport.LogFilesMappingInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class LogFilesMappingInfoBuilder {

    private LogFilesMappingInfoBuilder() {
    }

    public static LogFilesMappingInfo build(List<Path> paths) throws IOException {
        LogFilesMappingInfo info = new LogFilesMappingInfo(paths);
        int lineNumber = 0;
        for (int fileIdx = 0; fileIdx < paths.size(); fileIdx++) {
            info.setFirstLineNumber(fileIdx, lineNumber + 1);
            try (InputStream in = Files.newInputStream(paths.get(fileIdx))) {
                byte[] buf = new byte[1 << 16];
                long offset = 0;
                long lineStart = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    for (int i = 0; i < n; i++) {
                        offset++;
                        if (buf[i] == '\n') {
                            info.addLineOffset(fileIdx, lineStart);
                            info.updateMaxLineLength(++lineNumber, (int) (offset - lineStart - 1));
                            lineStart = offset;
                        }
                    }
                }
                // the last line may have no end of line
                if (offset > lineStart) {
                    info.addLineOffset(fileIdx, lineStart);
                    info.updateMaxLineLength(++lineNumber, (int) (offset - lineStart));
                }
            }
        }
        return info;
    }
}
