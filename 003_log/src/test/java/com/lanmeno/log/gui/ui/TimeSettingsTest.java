/*
 * Tests, without showing a window, how the display-time settings reach the user: the Time Units
 * menu, the DisplayTimeModel's formatting and zone choice, and the start and end spinners of the
 * time selection panel. Each test opens the sample log through C4_LogParser, sets it as the
 * application context, and resets units to seconds and the zone to the log's own. The reset is
 * needed because a chosen unit outlives the model instance, so one test's menu clicks would
 * otherwise leak into the next. Swing components are built and driven on the event thread through
 * LogViewTest.onEdt and are found by type with LogViewTest.find.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.Main;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.lanmeno.log.gui.ui.LogViewTest.find;
import static com.lanmeno.log.gui.ui.LogViewTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Time Units menu, the display time model and the time selection panel (headless).
 */
class TimeSettingsTest {

    /**
     * Looked up from the context after each open, so every test formats through the model bound to
     * the freshly opened log.
     */
    private DisplayTimeModel displayTimeModel;

    @BeforeEach
    void open() throws Exception {
        Main.setContext(C4_LogParser.open(List.of(Path.of(getClass().getResource("/c4/sample.log").toURI()))));
        displayTimeModel = Context.lookup(DisplayTimeModel.class);
        // A freshly created model picks up the last chosen units, as the first test checks, so
        // both settings are forced back to a known state here.
        displayTimeModel.setUnits(DisplayTimeModel.Units.SECONDS);
        displayTimeModel.setTZone(DisplayTimeModel.TZone.FILE);
    }

    @Test
    void timeUnitsMenuChangesHowTimesShowAndPersists() throws Exception {
        DisplayTimeUnitsSelector menu = onEdt(DisplayTimeUnitsSelector::new);
        // 5400 s is 90 minutes: in hours it reads 1.500 h., and as an absolute time it is added to
        // the log's start.
        RelativeTimestamp ninetyMinutes = RelativeTimestamp.of(5400, TimeUnit.SECONDS);

        click(menu, "Hours");
        assertTrue(displayTimeModel.toString(ninetyMinutes).matches("1.500 h\\."), displayTimeModel.toString(ninetyMinutes));
        // A new model built from the log's time model already reports HOURS, which shows the menu
        // choice is kept beyond this model instance.
        assertEquals(DisplayTimeModel.Units.HOURS, DisplayTimeModel.create(Context.lookup(LogTimeModel.class)).getUnits());

        click(menu, "Absolute Time: UTC");
        // 90 minutes after the log's start gives 10:30 UTC, so the sample starts at 09:00 UTC; the
        // file's zone below reads one hour later.
        assertEquals("2024-03-01 10:30:00.000", displayTimeModel.toString(ninetyMinutes));
        click(menu, "Absolute Time: Time Zone as in the GCLog");
        assertEquals("2024-03-01 11:30:00.000", displayTimeModel.toString(ninetyMinutes));

        click(menu, "Auto");
        // Auto lays out hours, minutes and seconds: 12050 ms becomes 00h 00m 12.050s.
        assertEquals("00h 00m 12.050s", displayTimeModel.toString(RelativeTimestamp.of(12050, TimeUnit.MILLISECONDS)));

        // The item is a toggle, so each click flips the flag and a second click restores it.
        click(menu, "Horizontal Time Labels");
        assertTrue(displayTimeModel.isHorizontalTimeLabels());
        click(menu, "Horizontal Time Labels");
        assertFalse(displayTimeModel.isHorizontalTimeLabels());
    }

    @Test
    void logZoneFallsBackToTheSystemZoneWhenTheLogHasNone() {
        // A LogTimeModel with no parsed data carries no zone, so the display model falls back to
        // the system zone.
        DisplayTimeModel model = DisplayTimeModel.create(new LogTimeModel());
        assertEquals(DisplayTimeModel.TZone.SYSTEM, model.getTZone());
        assertEquals(ZoneId.systemDefault(), model.getZoneId());
    }

    @Test
    void spinnersFollowTheVisibleRangeAndAreClamped() throws Exception {
        // The visible range is 0 to 10 s, which bounds both spinners.
        TimeRangeSelectionModel range = new TimeRangeSelectionModel.VisibleTimeRangeModel(new TimeRange(0, 10, TimeUnit.SECONDS));
        Context.set(range);
        onEdt(() -> {
            TimeSelectionPanel panel = new TimeSelectionPanel();
            List<JSpinner> spinners = find(panel, JSpinner.class);
            JSpinner start = spinners.get(0);
            JSpinner end = spinners.get(1);
            assertEquals(List.of(0L, 10L), List.of(value(start), value(end)));
            // Changing the range model's selection moves both spinners of the existing panel.
            range.setSelection(new TimeRange(4, 6, TimeUnit.SECONDS));
            assertEquals(List.of(4L, 6L), List.of(value(start), value(end)));
            // the log view shown anew: a new panel, whose end spinner starts at 0
            List<JSpinner> shownAgain = find(new TimeSelectionPanel(), JSpinner.class);
            assertEquals(List.of(4L, 6L), List.of(value(shownAgain.get(0)), value(shownAgain.get(1))));

            // The values fit a rule of both ends kept within 0..10 s and start kept one second
            // below end: start 20 becomes 5 (end is 6), then end 30 becomes 10.
            start.setValue(20);
            end.setValue(30);
            assertEquals(List.of(5L, 10L), List.of(value(start), value(end)));
            // End 3 is lifted to start 5 plus one, giving 6, and start -4 is raised to the range
            // minimum 0.
            end.setValue(3);
            start.setValue(-4);
            assertEquals(List.of(0L, 6L), List.of(value(start), value(end)));

            // Once the panel is notified as shown, a spinner change is written back into the range
            // model's selection, which is what the next assert reads.
            panel.addNotify();
            end.setValue(8);
            assertEquals(8L, range.getSelection().getEnd().getInUnits(TimeUnit.SECONDS));
            return null;
        });
    }

    @Test
    void absoluteDateEditorParsesTypedDatesAndWarnsOfABadOne() throws Exception {
        // Absolute units in UTC make the spinner editor show and accept dates instead of numbers.
        displayTimeModel.setUnits(DisplayTimeModel.Units.ABSOLUTE);
        displayTimeModel.setTZone(DisplayTimeModel.TZone.UTC);
        onEdt(() -> {
            TimeSelectionPanel panel = new TimeSelectionPanel();
            JSpinner start = find(panel, JSpinner.class).get(0);
            JFormattedTextField field = ((JSpinner.DefaultEditor) start.getEditor()).getTextField();
            JButton warning = (JButton) Arrays.stream(panel.getComponents()).filter(c -> c instanceof JButton).findFirst().get();
            // Start value 0 s is the log's start, shown in UTC as 09:00:00.
            assertEquals("2024-03-01 09:00:00", field.getText());

            // The typed offset is honoured: 10:00:05+01:00 is 09:00:05 UTC, five seconds after the
            // log's start.
            field.setText("2024-03-01 10:00:05+01:00");
            field.commitEdit();
            assertEquals(5L, value(start));
            assertFalse(warning.isEnabled());

            // Hour 25 is invalid; the warning turns on without a commitEdit, so the text is
            // checked while it is being typed.
            field.setText("2024-03-01 25:00");
            assertTrue(warning.isEnabled());
            assertTrue(warning.getToolTipText().contains("Invalid timestamp '2024-03-01 25:00'"), warning.getToolTipText());
            return null;
        });
    }

    /**
     * Spinner values may come back as Integer or Long depending on what was set, so they are read
     * as Number and widened.
     */
    private static long value(JSpinner spinner) {
        return ((Number) spinner.getValue()).longValue();
    }

    /**
     * Clicks the first item whose text starts with the given prefix, skipping null entries such as
     * separators, and fails with that prefix if none matches.
     */
    private static void click(DisplayTimeUnitsSelector menu, String text) throws Exception {
        onEdt(() -> {
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                if (item != null && item.getText().startsWith(text)) {
                    item.doClick();
                    return null;
                }
            }
            throw new AssertionError(text);
        });
    }
}
