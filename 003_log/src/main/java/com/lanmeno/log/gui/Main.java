/*
 * The viewer's start: opens the log files given as arguments as one log, puts the opened log's
 * objects into the Context and shows the raw log in the main window.
 *
 * Usage: Main FILE...
 */
package com.lanmeno.log.gui;

import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.support.RecordFieldsInfoProvider;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        List<Path> files = new ArrayList<>();
        for (String arg : args) {
            files.add(Paths.get(arg));
        }
        SwingUtilities.invokeLater(() -> {
            MainFrame.get().setVisible(true);
            if (!files.isEmpty()) {
                open(files, new long[files.size()]);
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
            setContext(C4_LogParser.open(files));
        } catch (IOException | ParserException | RuntimeException ex) {
            JOptionPane.showMessageDialog(MainFrame.get(), "Cannot open " + files + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        ViewLogAction.performAction();
    }

    /**
     * Put the opened log's objects into the Context: the log model's lookup, the display time
     * model, the visible time range (from 0 to the last event) and the record info provider.
     */
    public static void setContext(LogModel model) {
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
        Context.set(objects.toArray());
    }
}
