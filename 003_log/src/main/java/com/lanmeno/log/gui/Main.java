/*
 * The viewer's start: opens the log files and URLs given as arguments as one log, puts the
 * opened log's objects into the Context and shows the raw log in the main window.
 *
 * Usage: Main FILE|URL...
 */
package com.lanmeno.log.gui;

import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.support.DownloadSupport;
import com.lanmeno.log.gui.support.LogFilesContentProvider;
import com.lanmeno.log.gui.support.LogFilesMappingInfoBuilder;
import com.lanmeno.log.gui.support.RecordFieldsInfoProvider;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            MainFrame.get().setVisible(true);
            Path[] files = new Path[args.length];
            int[] pending = {0};
            for (int i = 0; i < args.length; i++) {
                if (!args[i].matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
                    files[i] = Paths.get(args[i]);
                    continue;
                }
                // A URL is downloaded first; the log opens once every download has arrived, so a
                // failed or cancelled one opens nothing.
                int index = i;
                pending[0]++;
                try {
                    DownloadSupport.download(URI.create(args[i]), file -> {
                        files[index] = file.toPath();
                        if (--pending[0] == 0) {
                            open(Arrays.asList(files), new long[files.length]);
                        }
                    });
                } catch (IOException | IllegalArgumentException ex) {
                    JOptionPane.showMessageDialog(MainFrame.get(), "Cannot download " + args[i] + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            if (pending[0] == 0 && files.length > 0) {
                open(Arrays.asList(files), new long[files.length]);
            }
        });
    }

    /**
     * Open the files as one log and show it; an error is shown in a dialog and opens nothing.
     *
     * @param files       log files, in order
     * @param shiftMillis time shift of each file
     */
    public static void open(List<Path> files, long[] shiftMillis) {
        try {
            setContext(C4_LogParser.open(files, shiftMillis));
        } catch (IOException | ParserException | RuntimeException ex) {
            JOptionPane.showMessageDialog(MainFrame.get(), "Cannot open " + files + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        ViewLogAction.performAction();
    }

    /**
     * Put the opened log's objects into the Context: the log model's lookup, the display time
     * model, the visible time range (from 0 to the last event), the record info provider and the
     * line index with the log's text.
     */
    public static void setContext(LogModel model) throws IOException {
        List<Object> objects = new ArrayList<>(model.getLookup().lookupAll(Object.class));
        LogTimeModel timeModel = model.getLookup().lookup(LogTimeModel.class);
        DisplayTimeModel displayTimeModel = DisplayTimeModel.create(timeModel);
        if (timeModel.getAbsoluteTimestampBase() == null && displayTimeModel.getUnits() == DisplayTimeModel.Units.ABSOLUTE) {
            displayTimeModel.setUnits(DisplayTimeModel.Units.AUTO); // no absolute times in this log
        }
        RelativeTimestamp last = timeModel.getLastEventRelativeTimestamp();
        long end = last == null ? 0 : (long) Math.ceil(last.getInUnits(LogUnits.SECONDS));
        objects.add(displayTimeModel);
        objects.add(new TimeRangeSelectionModel.VisibleTimeRangeModel(new TimeRange(0, end, TimeUnit.SECONDS)));
        objects.add(new RecordFieldsInfoProvider());
        objects.add(new LogFilesContentProvider(LogFilesMappingInfoBuilder.build(model.getLookup().lookup(LogFilesModel.class).getLogFiles())));
        Context.set(objects.toArray());
    }
}
