package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.Main;
import com.lanmeno.log.gui.actions.SearchTextActions;
import com.lanmeno.log.gui.markup.impl.TextHighlightProvider;
import com.lanmeno.log.gui.markup.spi.MarkupProvider;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRange;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The raw log view on the sample log split into two files, as the start opens it (headless).
 */
class LogViewTest {

    /**
     * JUnit supplies a fresh directory for each test, so the two split files never carry over
     * between tests.
     */
    @TempDir
    Path dir;
    private List<String> lines;
    private LogView view;
    private JTable table;

    @BeforeEach
    void open() throws Exception {
        lines = Files.readAllLines(Path.of(getClass().getResource("/c4/sample.log").toURI()));
        Files.write(dir.resolve("a.log"), lines.subList(0, 12));
        Files.write(dir.resolve("b.log"), lines.subList(12, lines.size()));
        LogModel model = C4_LogParser.open(List.of(dir.resolve("a.log"), dir.resolve("b.log")));
        // The context and the content lookup are set before the view is searched, since the view's
        // actions and range model are read from them.
        onEdt(() -> {
            Main.setContext(model);
            ContentPanel panel = LogViewPanel.create(model);
            Context.setContentLookup(panel.getLookup());
            view = find(panel, LogView.class).get(0);
            table = find(view, JTable.class).get(0);
            return null;
        });
    }

    @Test
    void showsEveryLineOfBothFilesInOrderWithItsFileAndLine() throws Exception {
        onEdt(() -> {
            assertEquals(lines.size(), table.getRowCount());
            for (int row = 0; row < lines.size(); row++) {
                assertEquals(lines.get(row), table.getValueAt(row, 0));
            }
            view.selectLine(14);
            assertTrue(find(view, JLabel.class).stream().anyMatch(l -> l.getText().equals(dir.resolve("b.log") + ":2")));
            return null;
        });
    }

    @Test
    void findNextAndPreviousWrapRoundAndNoMatchKeepsTheSelection() throws Exception {
        search("OBJCREAT 5120", SearchTextActions.FIND_NEXT, 9); // from no selection
        search("OBJCREAT ", SearchTextActions.FIND_NEXT, 5);      // wraps round from line 9
        search("OBJCREAT ", SearchTextActions.FIND_PREV, 9);      // wraps back
        search("OBJCREAT ", SearchTextActions.FIND_PREV, 7);
        search("no such text", SearchTextActions.FIND_NEXT, 7);
        // Clearing the selection makes the next search start as it does with no line selected.
        Callable<Void> unselect = () -> {
            table.clearSelection();
            return null;
        };
        onEdt(unselect);
        search("GC New 10.0", SearchTextActions.FIND_NEXT, lines.size()); // the last line, from no selection
        search("Hugepagesize", SearchTextActions.FIND_NEXT, 1);           // from the last line
        search("GC New 10.0", SearchTextActions.FIND_PREV, lines.size()); // from line one
        onEdt(unselect);
        search("Hugepagesize", SearchTextActions.FIND_PREV, 1);
    }

    @Test
    void cancelStopsARunningSearch() throws Exception {
        AbstractButton cancel = button("Cancel");
        onEdt(() -> {
            searchField(0).setText("TICKSTATS 0");
            SearchTextActions.FIND_NEXT.actionPerformed(null);
            // Checked in the same event-thread task that started the search, so no later
            // event-thread work can run before the check and end the search first.
            assertTrue(cancel.isEnabled() && find(view, JProgressBar.class).get(0).getMaximum() == lines.size());
            SearchTextActions.CANCEL.actionPerformed(null);
            return null;
        });
        await(() -> !cancel.isEnabled());
        // The expected 0 means the cancelled search left no line selected.
        assertEquals(0, (int) onEdt(() -> view.getSelectedLine()));
    }

    @Test
    void rowsCombineAsAndFilterWithinTheVisibleRangeAndCaseToggles() throws Exception {
        onEdt(() -> {
            // Two rows combine with AND: lines containing "objcreat" ignoring case and not
            // containing "OBJCREATH" are 5, 7 and 9.
            button("+").doClick();
            searchField(0).setText("objcreat");
            searchField(1).setText("OBJCREATH");
            operation(1).setSelectedItem("Not Contains");
            button("Filter").doClick();
            return null;
        });
        assertEquals(List.of(5, 7, 9), shownLines());

        onEdt(() -> {
            // With case matched, the lowercase "objcreat" matches nothing.
            button("Match case").doClick();
            return null;
        });
        assertEquals(List.of(), shownLines());

        onEdt(() -> {
            button("Match case").doClick();
            // Called directly because, headless, no window ever shows the view.
            view.addNotify(); // as when shown: the view follows the visible range
            Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class).setSelection(new TimeRange(3, 4, TimeUnit.SECONDS));
            return null;
        });
        assertFalse(shownLines().contains(5));
        assertTrue(shownLines().contains(7));

        onEdt(() -> {
            // The first "-" found belongs to the first row; with one row left, "-" becomes
            // disabled.
            find(view, AbstractButton.class).stream().filter(b -> "-".equals(b.getText())).findFirst().get().doClick();
            assertFalse(button("-").isEnabled());
            button("Filter").doClick();
            return null;
        });
        assertEquals(lines.size(), shownLines().size());

        onEdt(() -> {
            // Nineteen more clicks on the last row's "+" still leave only 15 combo boxes, so the
            // rows stop growing before that.
            for (int i = 1; i < 20; i++) {
                button("+").doClick();
            }
            assertEquals(15, find(view, JComboBox.class).size());
            return null;
        });
    }

    @Test
    void matchesAreHighlightedInTheShownLines() throws Exception {
        // Highlighting depends on TextHighlightProvider being registered in the default lookup.
        assertTrue(Lookup.getDefault().lookupAll(MarkupProvider.class).stream().anyMatch(p -> p instanceof TextHighlightProvider));
        String line5 = onEdt(() -> {
            searchField(0).setText("Objcreat 1024");
            find(view, TextSearchPanel.class).get(0).refresh();
            return ((JLabel) table.prepareRenderer(table.getCellRenderer(4, 0), 4, 0)).getText();
        });
        assertTrue(line5.contains("<span style='font-weight:bold;color:black;background-color:#F8AF40;'>OBJCREAT&nbsp;1024</span>"), line5);
    }

    @Test
    void overlappingMarkupsMerge() {
        // In "abcde", "bc" spans 1-3 and "ab" spans 0-2, so they merge into 0-3; "e" at 4-5 stays
        // apart because "d" is not matched.
        TextHighlightProvider.setContext(List.of(new String[]{"Contains", "bc"}, new String[]{"Begins with", "ab"}, new String[]{"Contains", "e"}), true);
        List<? extends MarkupProvider.Markup> markups = new TextHighlightProvider().getMarkups(null, "abcde");
        assertEquals(List.of("0-3", "4-5"), markups.stream().map(m -> m.getStart() + "-" + m.getEnd()).toList());
    }

    @Test
    void selectedRecordShowsItsFieldsWithTooltips() throws Exception {
        String tooltip = onEdt(() -> {
            // The pane is sized by hand because, never laid out, it would otherwise give no
            // bounds; the mouse is placed mid-height on a character of "Delays:" to get that
            // field's tooltip.
            view.selectLine(12);
            JEditorPane info = find(view, JEditorPane.class).get(0);
            info.setSize(400, 400);
            String text = info.getDocument().getText(0, info.getDocument().getLength());
            assertTrue(text.contains("HeapCommitRecord"), text);
            int index = text.indexOf("Delays:");
            assertTrue(index > 0, text);
            Rectangle r = info.modelToView2D(index + 1).getBounds();
            return info.getToolTipText(new MouseEvent(info, MouseEvent.MOUSE_MOVED, 0, 0, r.x, r.y + r.height / 2, 0, false));
        });
        assertTrue(tooltip != null && tooltip.contains(": 2"), tooltip);
    }

    /**
     * Types into the first row, runs the action, waits for the search to end and checks the
     * selected line.
     */
    private void search(String text, javax.swing.Action action, int expectedLine) throws Exception {
        AbstractButton cancel = button("Cancel");
        onEdt(() -> {
            searchField(0).setText(text);
            action.actionPerformed(null);
            return null;
        });
        await(() -> !cancel.isEnabled());
        assertEquals(expectedLine, (int) onEdt(() -> view.getSelectedLine()));
    }

    /**
     * Waits for a running filter, then maps each shown row to its model row plus one, giving
     * 1-based line numbers.
     */
    private List<Integer> shownLines() throws Exception {
        AbstractButton cancel = button("Cancel");
        await(() -> !cancel.isEnabled());
        return onEdt(() -> {
            List<Integer> shown = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                shown.add(table.convertRowIndexToModel(row) + 1);
            }
            return shown;
        });
    }

    /**
     * Text fields come from the first CompositeSearchBar in row order, so index 0 is the first
     * row's field.
     */
    private JTextField searchField(int row) {
        return find(find(view, CompositeSearchBar.class).get(0), JTextField.class).get(row);
    }

    /**
     * Searches the whole view, so the index assumes the rows' operation combo boxes come first in
     * depth-first order.
     */
    private JComboBox<?> operation(int row) {
        return find(view, JComboBox.class).get(row);
    }

    private AbstractButton button(String text) {
        List<AbstractButton> buttons = find(view, AbstractButton.class);
        for (int i = buttons.size() - 1; i >= 0; i--) {
            if (text.equals(buttons.get(i).getText())) {
                return buttons.get(i); // the last one, e.g. the last row's "+"
            }
        }
        // The missing text is named in the failure.
        throw new AssertionError(text);
    }

    /**
     * Depth-first: a matching container is listed before the matches nested inside it.
     */
    static <T> List<T> find(Container container, Class<T> clazz) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (clazz.isInstance(c)) {
                found.add(clazz.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, clazz));
            }
        }
        return found;
    }

    /**
     * Checked and runtime exceptions from the task are rethrown on the test thread; an Error such
     * as a failed assertion escapes the task, and invokeAndWait reports it as an
     * InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Evaluates the condition on the event thread every 10 ms, failing the test after about 10
     * seconds.
     */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }
}
