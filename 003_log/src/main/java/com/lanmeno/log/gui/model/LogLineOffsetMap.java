/*
 * Maps one-based global line numbers to the file that holds the line and the line's byte offset in
 * that file. Lines are pushed in global order.
 */
package com.lanmeno.log.gui.model;

import java.util.Arrays;

public final class LogLineOffsetMap {

    private int[] fileIndexes = new int[1024];
    private long[] offsets = new long[1024];
    private int size;

    public void push(int fileIndex, long offset) {
        if (size == offsets.length) {
            fileIndexes = Arrays.copyOf(fileIndexes, size * 2);
            offsets = Arrays.copyOf(offsets, size * 2);
        }
        fileIndexes[size] = fileIndex;
        offsets[size++] = offset;
    }

    public int size() {
        return size;
    }

    /**
     * @param lineNumber one-based line number
     * @return the line's file offset, or null outside 1..size
     */
    public FileOffset getFileOffset(int lineNumber) {
        if (lineNumber < 1 || lineNumber > size) {
            return null;
        }
        return new FileOffset(fileIndexes[lineNumber - 1], offsets[lineNumber - 1]);
    }

    public static final class FileOffset {
        private final int fileIndex;
        private final long offset;

        FileOffset(int fileIndex, long offset) {
            this.fileIndex = fileIndex;
            this.offset = offset;
        }

        public int getFileIndex() {
            return fileIndex;
        }

        public long getOffset() {
            return offset;
        }
    }
}
