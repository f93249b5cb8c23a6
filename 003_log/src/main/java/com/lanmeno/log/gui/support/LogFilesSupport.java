/*
 * Holds the line index for a sequence of log files that are treated as one continuous log with
 * global one-based line numbers. A builder in this package fills it through the package-private
 * methods. setFirstLineNumber records where each file starts, addLineOffset appends one offset per
 * line in global order, and updateMaxLineLength tracks the longest line. The public readers then
 * turn a global line number into a file offset, or into a file path plus a line number local to
 * that file.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.model.LogLineOffsetMap;
import com.lanmeno.log.gui.model.api.LogLocation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Log utilities.
 */
public final class LogFilesSupport {

    private LogFilesSupport() {
        // Prevent class instantiation
    }


    /**
     * Information class used to build a state of the log files mapping tables.
     */
    public static final class LogFilesMappingInfo {

        /**
         * List of files
         */
        private final List<Path> paths;

        /**
         * Line offset map
         */
        private final LogLineOffsetMap lineOffsetMap;

        /**
         * First line number for the Nth file
         */
        private final int[] firstLineNumbers;

        /**
         * Number of the longest line and its length
         */
        private int maxLengthLineNumber;
        private int maxLength;

        /**
         * Create log file info map instance.
         *
         * @param paths log files
         */
        LogFilesMappingInfo(List<Path> paths) {
            // The list is copied so that later changes to the caller's list cannot shift the file
            // indexes stored in the offset map.
            this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
            this.lineOffsetMap = new LogLineOffsetMap();
            this.firstLineNumbers = new int[paths.size()];
            this.setFirstLineNumber(0, 1); // first element
        }

        /**
         * Get files
         *
         * @return files
         */
        public List<Path> getPaths() {
            return paths;
        }

        /**
         * Get number of the longest line
         *
         * @return line number
         */
        public int getMaxLengthLineNumber() {
            return maxLengthLineNumber;
        }

        /**
         * Get number of lines
         *
         * @return number of lines
         */
        public int getLinesCount() {
            return lineOffsetMap.size();
        }

        /**
         * Get file offset for the given line number.
         *
         * @param lineNumber line number
         * @return FileOffset or null
         */
        public LogLineOffsetMap.FileOffset getFileOffset(int lineNumber) {
            return lineOffsetMap.getFileOffset(lineNumber);
        }

        /**
         * Update maximum line length and number
         *
         * @param lineNumber line number
         * @param len        line length
         */
        void updateMaxLineLength(int lineNumber, int len) {
            // The strict comparison keeps the earliest line on ties. Because maxLength starts at
            // 0, empty lines are never recorded, and the line number stays 0 when every line is
            // empty.
            if (maxLength < len) {
                this.maxLength = len;
                this.maxLengthLineNumber = lineNumber;
            }
        }

        /**
         * Set first line number for the file with given index.
         *
         * @param currentFileIdx file index
         * @param lineNumber     first line number
         */
        void setFirstLineNumber(int currentFileIdx, int lineNumber) {
            firstLineNumbers[currentFileIdx] = lineNumber;
        }

        /**
         * Add new line offset for the file with given index.
         *
         * @param fileIndex    file index
         * @param offsetInFile offset
         */
        void addLineOffset(int fileIndex, long offsetInFile) {
            // Offsets must be pushed in global line order: the map size serves as the line count
            // and as the upper bound checked in getLogLocation.
            this.lineOffsetMap.push(fileIndex, offsetInFile);
        }

        /**
         * Get log location by line number
         *
         * @param lineNumber line number
         * @return log location
         * @see LogLocation
         */
        public LogLocation getLogLocation(int lineNumber) {
            if (lineNumber < 1 || lineNumber > this.lineOffsetMap.size()) {
                return null;
            }

            // Log line file offset
            LogLineOffsetMap.FileOffset offset = this.lineOffsetMap.getFileOffset(lineNumber);

            // Log file index
            int file_idx = offset.getFileIndex();

            // Log file
            Path path = this.paths.get(file_idx);

            // File line number is one-based
            return new LogLocation(path, 1 + lineNumber - firstLineNumbers[file_idx]);
        }

    }

}
