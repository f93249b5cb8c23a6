/*
 * Shows the start and end of a time selection in two spinners and keeps them in sync with the
 * VisibleTimeRangeModel found through Context lookups. One TimeSelectionListener carries changes
 * both ways. Model events push the selection into the spinners, and spinner edits build a
 * TimeRange and write it back, with a flag blocking the echo. MySpinnerModel clamps each spinner
 * between the model's bounds and the other spinner. A second lookup tracks DisplayTimeModel; in
 * absolute units the spinners switch to a text editor that parses dates, and its parse errors are
 * collected behind a warning button.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;

/**
 * Panel for editing precise selection/range in time units.
 *
 */
public final class TimeSelectionPanel extends JPanel {

    /**
     * Lookup result for the visible-range model; LookupListenerImpl moves timeSelectionListener to
     * whichever instance it currently holds.
     */
    private final Lookup.Result<TimeRangeSelectionModel.VisibleTimeRangeModel> visibleTimeRangeResult;
    /**
     * One listener is shared by both spinners and the range model, and its allowNotify flag stops
     * its own writes from feeding back into it.
     */
    private final TimeSelectionListener timeSelectionListener;
    private final LookupListenerImpl lookupListener;
    private final MySpinnerModel startModel;
    private final MySpinnerModel endModel;
    private final JSpinner end = UIUtils.fixCopyPasteActionHotKeys(new JSpinner());
    private final JSpinner start = UIUtils.fixCopyPasteActionHotKeys(new JSpinner());
    private final JLabel label = new JLabel("Time selection (sec.):");
    private final JButton errorButton = new JButton();
    /**
     * Message from the last failed parse of each spinner's text, or null when that text is valid
     * or not in date mode.
     */
    private String startError;
    private String endError;

    private final Lookup.Result<DisplayTimeModel> displayTimeResult;
    private final LookupListener displayTimeLookupListener;
    /**
     * Rebuilds the spinner editors whenever the display units or zone change.
     */
    private final ChangeListener displayTimeListener = e -> updateEditors();
    private DisplayTimeModel displayTimeModel = null;
    private TimeRangeSelectionModel.VisibleTimeRangeModel timeRangeSelectionModel = null;

    public TimeSelectionPanel() {
        setLayout(new BorderLayout(3, 0));

        JPanel fields = new JPanel(new GridLayout(1, 2, 3, 0));
        fields.add(start);
        fields.add(end);

        add(label, BorderLayout.WEST);
        add(fields, BorderLayout.CENTER);

        errorButton.setBorderPainted(false);
        errorButton.setContentAreaFilled(false);
        // The button is enabled only while a message exists, so clicking it always has error text
        // to show.
        errorButton.addActionListener(e ->
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), getErrorText(),
                                              "Invalid timestamp", JOptionPane.WARNING_MESSAGE)
        );
        add(errorButton, BorderLayout.EAST);
        // Runs before any error can exist, so the button starts disabled with the no-error icon.
        updateErrorButton();

        timeSelectionListener = new TimeSelectionListener();

        visibleTimeRangeResult = Context.lookupResult(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
        // Both models must be installed before the lookup listener below runs, because its initial
        // sync writes into the spinners through MySpinnerModel.setValue.
        startModel = new MySpinnerModel();
        endModel = new MySpinnerModel();
        start.setModel(startModel);
        end.setModel(endModel);

        lookupListener = new LookupListenerImpl();
        visibleTimeRangeResult.addLookupListener(lookupListener);
        // Called by hand with null to attach to the current model and copy its selection into the
        // spinners, since the listener only fires on later lookup changes.
        lookupListener.resultChanged(null);

        displayTimeResult = Context.lookupResult(DisplayTimeModel.class);
        // Moves displayTimeListener from the old DisplayTimeModel to the new one, so only the
        // current instance drives editor updates.
        displayTimeLookupListener = le -> {
            if (displayTimeModel != null) {
                displayTimeModel.removeChangeListener(displayTimeListener);
            }
            displayTimeModel = Context.lookup(DisplayTimeModel.class);
            if (displayTimeModel != null) {
                displayTimeModel.addChangeListener(displayTimeListener);
            }
            updateEditors();
        };
        displayTimeResult.addLookupListener(displayTimeLookupListener);
        // Same initial attach done by hand, because the listener above fires only on later
        // changes.
        displayTimeModel = Context.lookup(DisplayTimeModel.class);
        if (displayTimeModel != null) {
            displayTimeModel.addChangeListener(displayTimeListener);
        }
        updateEditors();
    }

    @Override
    public Dimension getMinimumSize() {
        // Example: a 120 px label and a 20 px button give 120 + 20 + 2*60 + 9 = 269, and the
        // smaller of that and the preferred width is used, keeping the preferred height.
        Dimension pref = getPreferredSize();
        int minFieldWidth = 60;
        int width = label.getPreferredSize().width + errorButton.getPreferredSize().width
                + 2 * minFieldWidth + 9;
        return new Dimension(Math.min(width, pref.width), pref.height);
    }

    @Override
    public Dimension getMaximumSize() {
        // Maximum equals preferred, so layouts never stretch the panel.
        return getPreferredSize();
    }

    private String getErrorText() {
        // With both messages they are joined on two lines, with one that message is returned, and
        // with none the result is null, which updateErrorButton reads as no error.
        if (startError != null && endError != null) {
            return startError + "\n" + endError;
        }
        return startError != null ? startError : endError;
    }

    /**
     * Any spinner other than start is treated as end.
     */
    private void setError(JSpinner spinner, String message) {
        if (spinner == start) {
            startError = message;
        } else {
            endError = message;
        }
        updateErrorButton();
    }

    private void updateErrorButton() {
        String text = getErrorText();
        boolean hasError = text != null;
        errorButton.setIcon(UIUtils.loadIcon(hasError ? "/buttons/warning_raised.png" : "/buttons/warning.png"));
        errorButton.setToolTipText(hasError ? text : "No timestamp errors");
        errorButton.setEnabled(hasError);
    }

    private void updateEditors() {
        // Absolute mode needs a DisplayTimeModel, so the zone tooltip read next is only reached
        // when one exists.
        boolean absolute = (displayTimeModel != null)
                && (displayTimeModel.getUnits() == DisplayTimeModel.Units.ABSOLUTE);
        label.setText(absolute ? "Time selection (date):" : "Time selection (sec.):");
        label.setToolTipText(absolute ? "Time zone: " + displayTimeModel.getZoneId().getId() : null);
        for (JSpinner spinner : new JSpinner[]{start, end}) {
            if (absolute) {
                // A fresh TimestampEditor is installed even when one is already present, so a zone
                // or format change re-renders the current value.
                spinner.setEditor(new TimestampEditor(spinner));
                setError(spinner, null); // the old editor's text went with it
            } else {
                // Leaving absolute mode drops the text editor and clears that spinner's message,
                // since it came from the date parser.
                if (spinner.getEditor() instanceof TimestampEditor) {
                    spinner.setEditor(new JSpinner.NumberEditor(spinner));
                    setError(spinner, null);
                } else if (!(spinner.getEditor() instanceof JSpinner.NumberEditor)) {
                    spinner.setEditor(new JSpinner.NumberEditor(spinner));
                }
            }
        }
    }

    /**
     * Editor that shows the spinner's value in seconds as a formatted timestamp and parses typed
     * text back to seconds through displayTimeModel.
     */
    private final class TimestampEditor extends JSpinner.DefaultEditor {
        TimestampEditor(JSpinner spinner) {
            super(spinner);

            JFormattedTextField field = getTextField();
            field.setEditable(true);
            field.setColumns(14);
            // On focus loss, valid text is committed to the spinner; invalid text stays in the
            // field and the value is left unchanged.
            field.setFocusLostBehavior(JFormattedTextField.COMMIT);
            field.setFormatterFactory(new DefaultFormatterFactory(new JFormattedTextField.AbstractFormatter() {
                @Override
                public Object stringToValue(String text) throws ParseException {
                    try {
                        return displayTimeModel.parseToRelativeSeconds(text);
                    } catch (IllegalArgumentException e) {
                        // Rethrowing as ParseException makes the formatted field treat the text as
                        // invalid instead of letting the runtime exception escape.
                        throw new ParseException(e.getMessage(), 0);
                    }
                }

                @Override
                public String valueToString(Object value) {
                    // Non-numeric values, such as null, are shown as empty text.
                    if (!(value instanceof Number)) {
                        return "";
                    }
                    return displayTimeModel.formatSeconds(((Number) value).longValue());
                }
            }));
            // Seeds the field with the current value so the timestamp shows immediately.
            field.setValue(spinner.getValue());

            // Validates on every insert and removal, so the background and the error button follow
            // the text before it is committed.
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    validateText(field);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    validateText(field);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    // Nothing
                }
            });

            UIUtils.fixCopyPasteActionHotKeys(field);
        }

        private void validateText(JFormattedTextField field) {
            String message = null;
            try {
                // Parsed only to test validity; the result is discarded and the formatter performs
                // the actual commit.
                displayTimeModel.parseToRelativeSeconds(field.getText());
            } catch (IllegalArgumentException e) {
                message = e.getMessage();
            }
            // Invalid text gets a pale red background, and valid text restores the look-and-feel
            // default.
            field.setBackground(message != null ? new Color(0xFF_EB_EE) : UIManager.getColor("FormattedTextField.background"));
            setError(getSpinner(), message);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Spinner listeners exist only while the panel is displayable and are removed in
        // removeNotify, so a detached panel does not write to the model; the lookup and model
        // listeners removed there too are added again, and the spinners and editors synced.
        registerListeners();
    }

    @Override
    public void removeNotify() {
        unregisterListeners();
        super.removeNotify();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        start.setEnabled(enabled);
        end.setEnabled(enabled);
    }

    private void registerListeners() {
        // Removing first keeps the lookup listeners that the constructor added from doubling.
        unregisterListeners();
        start.addChangeListener(timeSelectionListener);
        end.addChangeListener(timeSelectionListener);
        visibleTimeRangeResult.addLookupListener(lookupListener);
        lookupListener.resultChanged(null);
        displayTimeResult.addLookupListener(displayTimeLookupListener);
        displayTimeLookupListener.resultChanged(null);
    }

    private void unregisterListeners() {
        start.removeChangeListener(timeSelectionListener);
        end.removeChangeListener(timeSelectionListener);
        visibleTimeRangeResult.removeLookupListener(lookupListener);
        displayTimeResult.removeLookupListener(displayTimeLookupListener);
        if (timeRangeSelectionModel != null) {
            timeRangeSelectionModel.removeChangeListener(timeSelectionListener);
        }
        if (displayTimeModel != null) {
            displayTimeModel.removeChangeListener(displayTimeListener);
        }
    }

    private final class MySpinnerModel extends SpinnerNumberModel {

        public MySpinnerModel() {
            // Arrow buttons change the value by 10, which is seconds in this panel.
            setStepSize(10);
        }

        @Override
        public void setValue(Object value) {
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("illegal value");
            }

            // Looks the model up afresh; when none exists the call returns and the value stays
            // unchanged.
            TimeRangeSelectionModel.VisibleTimeRangeModel timeRangeSelectionModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
            if (timeRangeSelectionModel == null) {
                return;
            }

            long min = timeRangeSelectionModel.getMinimum(TimeUnit.SECONDS);
            long max = timeRangeSelectionModel.getMaximum(TimeUnit.SECONDS);
            // The other spinner's value moved one second inward is the limit, which keeps start
            // strictly below end.
            long cstart = ((Number) startModel.getValue()).longValue() + 1;
            long cend = ((Number) endModel.getValue()).longValue() - 1;
            long newval = ((Number) value).longValue();
            long val;
            // Example: with bounds 0..100 and end at 50, setting start to 70 gives min(49, 70) =
            // 49, then max(0, 49) = 49. With start at 10, setting end to 200 gives max(11, 200) =
            // 200, then min(100, 200) = 100.
            if (this.equals(startModel)) {
                val = Math.min(cend, newval);
                val = Math.max(min, val);
            } else {
                val = Math.max(cstart, newval);
                val = Math.min(max, val);
            }

            // Stores a Long, which is why readers convert through Number rather than casting.
            super.setValue(val);
        }
    }

    private final class TimeSelectionListener implements ChangeListener, FocusListener {

        /**
         * Cleared while this listener writes to the spinners or the model, so the change events
         * from its own writes are ignored.
         */
        private boolean allowNotify = true;

        @Override
        public void stateChanged(ChangeEvent e) {

            if (!allowNotify) {
                return;
            }

            // Model events copy the selection into the spinners, and events from either spinner
            // send both values to the model.
            if (timeRangeSelectionModel.equals(e.getSource())) {

                allowNotify = false;
                try {
                    TimeRange ts = timeRangeSelectionModel.getSelection();
                    // Values are narrowed to int seconds, and each passes through MySpinnerModel
                    // clamping against the other spinner's current value; start is set first, and
                    // again after end, since a start beyond the old end was clamped below it.
                    start.setValue((int) ts.getStart().getInUnits(TimeUnit.SECONDS));
                    end.setValue((int) ts.getEnd().getInUnits(TimeUnit.SECONDS));
                    start.setValue((int) ts.getStart().getInUnits(TimeUnit.SECONDS));
                } finally {
                    allowNotify = true;
                }

            } else {

                try {
                    allowNotify = false;
                    // Both spinners are read even though only one changed, so the model always
                    // receives a complete range.
                    TimeRange ts = new TimeRange(((Number) start.getValue()).longValue(), ((Number) end.getValue()).longValue(), TimeUnit.SECONDS);
                    timeRangeSelectionModel.setSelection(ts);
                } finally {
                    allowNotify = true;
                }
            }
        }

        @Override
        public void focusGained(FocusEvent e) {
            SwingUtilities.invokeLater(() -> ((JTextField) e.getComponent()).selectAll());
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Nothing
        }
    }

    private class LookupListenerImpl implements LookupListener {

        @Override
        public void resultChanged(LookupEvent le) {
            // Detaches from the old model before switching, so it stops sending events to this
            // panel.
            if (timeRangeSelectionModel != null) {
                timeRangeSelectionModel.removeChangeListener(timeSelectionListener);
            }
            timeRangeSelectionModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
            if (timeRangeSelectionModel != null) {
                timeRangeSelectionModel.addChangeListener(timeSelectionListener);
                // A synthetic event with the model as its source takes the copy-into-spinners
                // branch, syncing them to the new model's selection.
                timeSelectionListener.stateChanged(new ChangeEvent(timeRangeSelectionModel));
            }
        }
    }
}
