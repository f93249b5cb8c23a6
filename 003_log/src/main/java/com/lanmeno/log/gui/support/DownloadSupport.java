/*
 * Downloads a URI into a temporary file on a SwingWorker and hands the file to a callback on the
 * event dispatch thread. The temp file and progress bar are created in the worker constructor, on
 * the calling thread. A failure to create the temp file therefore surfaces as an IOException from
 * download before any background work starts. The background step copies the data while reporting
 * to the progress model. done() then closes the bar and, unless the user cancelled or the copy
 * failed, schedules the file for deletion at exit and passes it to the consumer; otherwise it
 * deletes the file and its directory.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ProgressBar;
import com.lanmeno.log.utils.CommonUtils;
import com.lanmeno.log.utils.ProgressModel;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Support log file download.
 */
public final class DownloadSupport {

    private DownloadSupport() {
    }

    /**
     * Download file using swing worker.
     *
     * @param uri       URI
     * @param consumer  file consumer
     * @throws IOException when failed to create a temp file for given URI
     */
    public static void download(URI uri, Consumer<File> consumer) throws IOException {
        // execute() returns at once and the consumer runs later from done(); it never runs if the
        // download fails or is cancelled.
        new DownloadWorker(uri, consumer).execute();
    }

    /**
     * Internal swing worker for the URI download
     */
    private static final class DownloadWorker extends SwingWorker<File, Void> {

        /**
         * Source URI
         */
        private final URI uri;

        /**
         * Progress bar
         */
        private final ProgressBar progressBar;

        /**
         * Progress model
         */
        private final ProgressModel progressModel;

        /**
         * Temporary file path used for the download operation
         */
        private final Path path;

        /**
         * Completion callback
         */
        private final Consumer<File> consumer;


        /**
         * Create download worker for the given URI
         *
         * @param uri      URI
         * @param consumer file consumer
         * @throws IOException when failed to create temp file for a given URI
         */
        public DownloadWorker(URI uri, Consumer<File> consumer) throws IOException {
            this.uri = uri;
            // Creating the target file here, before execute(), lets the IOException reach the
            // caller of download instead of staying inside the worker.
            this.path = CommonUtils.createTempFileForURI(uri); // throws IOException
            this.progressBar = ProgressBar.create("Downloading ... ");
            this.progressModel = progressBar.getProgressModel();
            this.consumer = consumer;
        }

        @Override
        protected File doInBackground() {
            try {
                /*
                 * Runs in a background thread.  Copy the content of the URI to
                 * the temp file and return that file.
                 */
                return CommonUtils.downloadFile(uri, path, progressModel).toFile();

            } catch (IOException ex) {

                // doInBackground runs off the event dispatch thread, so the error dialog is posted
                // to that thread rather than shown directly.
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(MainFrame.get(), "Download failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                });

                /* Return null */
                return null;
            }
        }

        @Override
        protected void done() {
            // Closing the bar first removes it on every path, including cancel and failure.
            progressBar.close();

            // A cancelled download skips the consumer entirely, even if a file was partly written.
            if (!progressModel.isCanceled()) {
                try {
                    File file = get();
                    // A null result means doInBackground caught an IOException and has already
                    // shown the error dialog.
                    if (file != null && file.exists()) {
                        // The directory is registered before the file because deleteOnExit removes
                        // entries in reverse order of registration, so the file is deleted before
                        // its directory.
                        file.getParentFile().deleteOnExit(); // remove temp directory on exit
                        file.deleteOnExit(); // remove temp file on exit

                        consumer.accept(file);
                        return;
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(DownloadSupport.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // A cancelled or failed download leaves no partly written file behind.
            path.toFile().delete();
            path.getParent().toFile().delete();
        }
    }
}
