/*
 * Builds the Time Units menu that edits the shared DisplayTimeModel. It offers relative units,
 * absolute time in a chosen zone, a user time zone picker and a horizontal time labels toggle. The
 * whole menu is rebuilt from scratch at construction and whenever the LogTimeModel lookup result
 * changes, so item states always mirror the current models. Each item writes directly into the
 * DisplayTimeModel. Items are enabled only as far as the current LogTimeModel can support them.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.model.api.LogTimeModel;

import java.awt.event.ActionEvent;
import java.time.ZoneId;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Log and graph display time units selector.
 */
public final class DisplayTimeUnitsSelector extends JMenu {

    /**
     * Time model lookup result
     */
    private final Lookup.Result<LogTimeModel> result;

    /**
     * Create time units selector.
     */
    public DisplayTimeUnitsSelector() {
        super("Time Units");

        // The lookup result is kept in a field so that it, and the listener attached to it, stay
        // reachable as long as the menu does.
        this.result = Context.lookupResult(LogTimeModel.class);
        LookupListener listener = new LookupListenerImpl();
        this.result.addLookupListener(listener);
        // resultChanged is called directly to build the first set of items, since the listener
        // fires only on later changes; the event argument is never read.
        listener.resultChanged(null); // initial rebuild
    }

    /**
     * Lookup listener and menu builder.
     */
    private class LookupListenerImpl implements LookupListener {

        @Override
        public void resultChanged(LookupEvent le) {
            DisplayTimeModel dtm = Context.lookup(DisplayTimeModel.class);
            // Clearing first stops each rebuild from appending a second copy of the items.
            DisplayTimeUnitsSelector.this.removeAll();

            // Without a DisplayTimeModel the menu stays empty.
            if (dtm == null) {
                // No items without a display time model
                return;
            }

            // One button group spans the unit items and the time zone items, so at most one of
            // them is selected at a time.
            ButtonGroup group = new ButtonGroup();

            LogTimeModel timeModel = Context.lookup(LogTimeModel.class);

            // Without a LogTimeModel every item is still shown but disabled.
            boolean enabled = timeModel != null;

            // Time Units -> Auto|Hours|Minutes|Seconds
            addUnitAction(DisplayTimeModel.Units.AUTO, dtm, group, enabled);
            addUnitAction(DisplayTimeModel.Units.HOURS, dtm, group, enabled);
            addUnitAction(DisplayTimeModel.Units.MINUTES, dtm, group, enabled);
            addUnitAction(DisplayTimeModel.Units.SECONDS, dtm, group, enabled);

            // The short-circuit keeps timeModel from being dereferenced when it is null. Absolute
            // time items also require an absolute timestamp base, and the File item further needs
            // a time zone id.
            enabled = enabled && timeModel.getAbsoluteTimestampBase() != null;

            // Time Units -> ---------------------
            DisplayTimeUnitsSelector.this.add(new JPopupMenu.Separator());

            // Time Units -> File|UTC|System
            addAbsoluteTimeAction(DisplayTimeModel.TZone.FILE, dtm, group, enabled && timeModel.getTimeZoneId() != null);
            addAbsoluteTimeAction(DisplayTimeModel.TZone.UTC, dtm, group, enabled);
            addAbsoluteTimeAction(DisplayTimeModel.TZone.SYSTEM, dtm, group, enabled);

            // Time Units -> ---------------------
            DisplayTimeUnitsSelector.this.add(new JPopupMenu.Separator());

            // Time Units -> User Time Zone ...
            addAbsoluteTimeAction(DisplayTimeModel.TZone.USER, dtm, group, enabled);
            // The user zone picker uses the same enablement as the absolute time items.
            addSetUserTimeZoneAction(dtm, enabled);

            // Time Units -> ---------------------
            DisplayTimeUnitsSelector.this.add(new JPopupMenu.Separator());

            // Time Units -> Horizontal Time Labels
            final JCheckBoxMenuItem horizontal = new JCheckBoxMenuItem("Horizontal Time Labels");
            horizontal.setEnabled(enabled);
            // The check state is read from the model on each rebuild, and toggling it writes the
            // new state straight back.
            horizontal.setSelected(dtm.isHorizontalTimeLabels());
            horizontal.addActionListener(e -> dtm.setHorizontalTimeLabels(horizontal.isSelected()));
            DisplayTimeUnitsSelector.this.add(horizontal);
        }

        /**
         * Add time units selector.
         *
         * @param units   time units
         * @param dtm     display time model
         * @param group   button group
         * @param enabled true when menu item is enabled
         */
        private void addUnitAction(DisplayTimeModel.Units units, DisplayTimeModel dtm, ButtonGroup group, boolean enabled) {
            AbstractAction action = new AbstractAction(units.getDescription()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Choosing a relative unit changes only the units; the stored time zone stays
                    // as it was.
                    dtm.setUnits(units);
                }
            };

            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
            item.setEnabled(enabled);
            // The item is selected only when the model's current units equal this item's unit.
            item.setSelected(units == dtm.getUnits());
            group.add(item);
            DisplayTimeUnitsSelector.this.add(item);
        }

        /**
         * Add absolute time units menu item.
         *
         * @param tzone   time zone
         * @param dtm     display time model
         * @param group   button group
         * @param enabled true when menu item is enabled
         */
        private void addAbsoluteTimeAction(DisplayTimeModel.TZone tzone, DisplayTimeModel dtm, ButtonGroup group, boolean enabled) {
            AbstractAction action = new AbstractAction(tzone.getDescription()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Units are set before the zone. An absolute item is selected only when both
                    // match: units ABSOLUTE with zone UTC select the UTC item and no other.
                    dtm.setUnits(DisplayTimeModel.Units.ABSOLUTE);
                    dtm.setTZone(tzone);
                }
            };

            final JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
            item.setEnabled(enabled);
            item.setSelected(dtm.getUnits() == DisplayTimeModel.Units.ABSOLUTE && dtm.getTZone() == tzone);
            group.add(item);
            DisplayTimeUnitsSelector.this.add(item);
        }

        /**
         * Add Select User Time Zone ... menu item
         *
         * @param dtm     display time model
         * @param enabled true when menu item is enabled
         */
        private void addSetUserTimeZoneAction(DisplayTimeModel dtm, boolean enabled) {
            AbstractAction action = new AbstractAction("Select User Time Zone ...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ZoneId zoneId = TimeZonePicker.selectZoneId();
                    // A null result means no zone was chosen, and the model is left unchanged.
                    if (zoneId != null) {
                        dtm.setUnits(DisplayTimeModel.Units.ABSOLUTE);
                        dtm.setTZone(DisplayTimeModel.TZone.USER);
                        dtm.setUserZoneId(zoneId);
                        // The rebuild rereads the model, so the User item becomes the selected
                        // radio button.
                        resultChanged(null); // rebuild menu items
                    }
                }
            };

            JMenuItem item = new JMenuItem(action);
            item.setEnabled(enabled);

            DisplayTimeUnitsSelector.this.add(item);
        }

    }

}
