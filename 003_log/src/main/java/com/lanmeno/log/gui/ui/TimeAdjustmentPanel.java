/*
 * The "Adjust Logs Time" view: one row per file of the opened log with the seconds to shift that
 * file's times by. Apply opens the same files again with those shifts, so the raw log, graphs and
 * summary show the shifted times; the shifts applied last are shown the next time.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.Main;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.model.api.LogFilesModel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.openide.util.Lookup;

/**
 * Per-file time shift panel.
 */
public final class TimeAdjustmentPanel extends ContentPanel {

    /**
     * Shift in milliseconds of each file, as last applied.
     */
    private static final Map<Path, Long> appliedShifts = new HashMap<>();

    public TimeAdjustmentPanel() {
        super(Lookup.EMPTY);
        List<Path> files = Context.lookup(LogFilesModel.class).getLogFiles();
        List<JSpinner> spinners = new ArrayList<>();
        JPanel rows = new JPanel(new GridLayout(0, 2, 6, 3));
        rows.add(new JLabel("Log file"));
        rows.add(new JLabel("Time shift (sec.)"));
        for (Path file : files) {
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(appliedShifts.getOrDefault(file, 0L) / 1000.0, -1e9, 1e9, 1.0));
            spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.000"));
            spinners.add(spinner);
            rows.add(new JLabel(file.toString()));
            rows.add(spinner);
        }
        JButton apply = new JButton("Apply");
        apply.addActionListener(e -> {
            long[] shiftMillis = new long[files.size()];
            for (int i = 0; i < shiftMillis.length; i++) {
                shiftMillis[i] = Math.round(((Number) spinners.get(i).getValue()).doubleValue() * 1000);
                appliedShifts.put(files.get(i), shiftMillis[i]);
            }
            Main.open(files, shiftMillis);
        });
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(apply, BorderLayout.EAST);
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(rows, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        setLayout(new BorderLayout());
        add(panel, BorderLayout.NORTH);
    }
}
