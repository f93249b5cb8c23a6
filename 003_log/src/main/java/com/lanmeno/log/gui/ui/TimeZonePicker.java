/*
 * A dialog that lets the user choose a time zone.
 */
package com.lanmeno.log.gui.ui;

import java.time.ZoneId;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public final class TimeZonePicker {

    private TimeZonePicker() {
    }

    /**
     * @return the chosen zone, or null when the dialog was cancelled
     */
    public static ZoneId selectZoneId() {
        JComboBox<String> zones = new JComboBox<>(ZoneId.getAvailableZoneIds().stream().sorted().toArray(String[]::new));
        zones.setSelectedItem(ZoneId.systemDefault().getId());
        int answer = JOptionPane.showConfirmDialog(MainFrame.get(), zones, "Select User Time Zone",
                                                   JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? ZoneId.of((String) zones.getSelectedItem()) : null;
    }
}
