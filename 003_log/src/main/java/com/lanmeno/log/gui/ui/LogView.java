/*
 * The raw log view: a table of every line of the opened log (its files read as one), with the
 * search bar above it, the selected line's file location below it, and an info pane showing the
 * fields of the record the selected line produced. Markups of the registered MarkupProviders are
 * drawn in the lines; with filtering on, TableFilterer keeps only the lines that pass the search
 * rows and lie in the visible time range. The view publishes its TextSearchContext.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.markup.spi.MarkupProvider;
import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.model.api.LogLocation;
import com.lanmeno.log.gui.model.spi.InfoPanelContentProvider;
import com.lanmeno.log.gui.search.TableFilterer;
import com.lanmeno.log.gui.support.LogFilesContentProvider;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.BadLocationException;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public final class LogView extends JPanel {

    /**
     * One daemon thread shared by every LogView, so filter jobs run one after another and a job
     * still queued or running does not keep the JVM alive at exit.
     */
    private static final ExecutorService filterExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "log-filter");
        t.setDaemon(true);
        return t;
    });

    private final LogModel model;
    private final LogFilesContentProvider content;
    private final LinesTableModel tableModel = new LinesTableModel();
    private final JTable table;
    private final TableFilterer<LinesTableModel> filterer;
    private final TextSearchPanel searchPanel;
    /**
     * Looked up once when the view is built; the renderer asks each of these providers for markups
     * on every cell it paints.
     */
    private final Collection<? extends MarkupProvider> markupProviders = Lookup.getDefault().lookupAll(MarkupProvider.class);
    private final JLabel location = new JLabel(" ");
    private final JEditorPane infoPane;
    /**
     * Holds the TimeSelectionPanel; it is not placed in this view's own layout but handed out by
     * getRangeSlider.
     */
    private final JPanel rangeSlider = new JPanel(new BorderLayout());
    private final Lookup lookup;
    private InfoPanelContentProvider.InfoPanelContent infoContent;
    /**
     * Number of the latest filter request; an older one neither runs nor shows its result.
     */
    private volatile int filterGeneration;
    /**
     * The selected line (1-based), 0 when none; kept as selected since the row mapping changes
     * as soon as filtering is switched.
     */
    private int selectedLine;
    /**
     * The shared visible-range model; rangeListener is attached to it only while the view is in a
     * displayed hierarchy (addNotify/removeNotify).
     */
    private final TimeRangeSelectionModel visibleRange = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
    /**
     * While shown, the view filters anew when the visible range changes.
     */
    private final ChangeListener rangeListener = e -> refreshFilter();

    public LogView(LogModel model) {
        super(new BorderLayout());
        this.model = model;
        content = Context.lookup(LogFilesContentProvider.class);
        searchPanel = new TextSearchPanel(this, content);
        lookup = Lookups.singleton(searchPanel);

        // With AUTO_RESIZE_OFF the table stretches to the viewport only when it is narrower than
        // it; e.g. preferred width 600 in an 800 viewport fills 800, while 1200 keeps 1200 and the
        // scroll pane scrolls sideways.
        table = new JTable(tableModel) {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return getPreferredSize().width < getParent().getWidth();
            }
        };
        table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, table.getFont().getSize()));
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultRenderer(Object.class, new LineRenderer());
        // The single column is sized to the longest line's pixel width plus 20; when that line is
        // null the width is 20.
        CharSequence longest = content.getLine(content.getInfo().getMaxLengthLineNumber());
        table.getColumnModel().getColumn(0).setPreferredWidth(
                table.getFontMetrics(table.getFont()).stringWidth(longest == null ? "" : longest.toString()) + 20);
        // The filterer is also the row sorter, so view rows can differ from model rows and every
        // row lookup below goes through convertRowIndex*.
        filterer = new TableFilterer<>(tableModel, searchPanel, tableModel::fireTableDataChanged);
        table.setRowSorter(filterer);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Only the settled selection updates the location and info pane, not every step of a
            // drag.
            if (!e.getValueIsAdjusting()) {
                showSelectedLine();
            }
        });

        infoPane = new JEditorPane("text/html", "") {
            @Override
            public String getToolTipText(MouseEvent e) {
                // The mouse point is turned into a character offset of the pane's text; a point
                // off the text gives a negative offset and no tooltip.
                return getFieldTooltip(viewToModel2D(e.getPoint()));
            }
        };
        infoPane.setEditable(false);
        // Registration makes Swing ask getToolTipText although the pane never sets a fixed
        // tooltip.
        ToolTipManager.sharedInstance().registerComponent(infoPane);

        rangeSlider.add(new TimeSelectionPanel(), BorderLayout.CENTER);

        JScrollPane infoScrollPane = new JScrollPane(infoPane);
        infoScrollPane.setPreferredSize(new Dimension(320, 200));
        JScrollPane tableScrollPane = new JScrollPane(table);
        tableScrollPane.setPreferredSize(new Dimension(800, 400));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tableScrollPane, infoScrollPane);
        // Weight 1 gives all extra width to the log table; the info pane keeps its size.
        split.setResizeWeight(1);
        add(searchPanel, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(location, BorderLayout.SOUTH);
        // while shown, times are shown anew when the display time settings change
        GraphView.followDisplayTime(this, this::showSelectedLine);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // From here on a change of the visible range refilters the view (only when filtering is
        // on, see refreshFilter).
        visibleRange.addChangeListener(rangeListener);
    }

    @Override
    public void removeNotify() {
        // Detached on removal, so a view no longer shown stops refiltering on range changes.
        visibleRange.removeChangeListener(rangeListener);
        super.removeNotify();
    }

    public Lookup getLookup() {
        return lookup;
    }

    /**
     * @return the component that edits the visible time range
     */
    public JPanel getRangeSlider() {
        return rangeSlider;
    }

    /**
     * @return the selected line's number (1-based), or 0 when none is selected
     */
    int getSelectedLine() {
        return selectedLine;
    }

    /**
     * Select and show the given line (1-based) when the view shows it.
     */
    void selectLine(int line) {
        int row;
        try {
            row = line < 1 ? -1 : table.convertRowIndexToView(line - 1);
        } catch (IndexOutOfBoundsException ex) {
            row = -1; // not filtered yet
        }
        if (row >= 0) {
            table.setRowSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }

    /**
     * Filter anew (or show all lines again) and repaint the highlighting.
     */
    void refresh() {
        // The line is read before the filter is reset, so the same line can be selected again once
        // rows are mapped anew.
        int line = getSelectedLine();
        // Raising the generation invalidates any job queued or running for an older request.
        int generation = ++filterGeneration;
        filterer.reset();
        // With filtering off the reset already shows all lines; only the progress of an earlier
        // job needs stopping.
        if (!searchPanel.applyFiltering()) {
            searchPanel.stopProgress(); // of a filter still running
            selectLine(line);
            return;
        }
        // Progress runs from 0 to the total line count.
        searchPanel.startProgress(tableModel.getRowCount());
        filterExecutor.execute(() -> {
            // A job overtaken while still queued skips the filtering work altogether.
            if (generation == filterGeneration) {
                filterer.filter();
            }
            SwingUtilities.invokeLater(() -> {
                // Checked again on the event thread: if a newer request or cancel came during
                // filtering, e.g. job 3 finishing after the count reached 4, its result is
                // dropped.
                if (generation == filterGeneration) {
                    searchPanel.stopProgress();
                    tableModel.fireTableDataChanged();
                    selectLine(line);
                }
            });
        });
    }

    private void refreshFilter() {
        // Highlighting does not depend on the visible range, so with filtering off a range change
        // needs no work.
        if (searchPanel.applyFiltering()) {
            refresh();
        }
    }

    void cancelFiltering() {
        // Makes the running job's result stale, and the reset shows every line again at once.
        filterGeneration++;
        filterer.reset();
        searchPanel.stopProgress();
    }

    private void showSelectedLine() {
        int row = table.getSelectedRow();
        int line = selectedLine = row < 0 ? 0 : table.convertRowIndexToModel(row) + 1;
        LogLocation logLocation = content.getInfo().getLogLocation(line);
        // A single space keeps the label at its one-line height when there is no location.
        location.setText(logLocation == null ? " " : logLocation.toString());
        LogRecord record = line < 1 ? null : model.getRecordAtLine(line);
        InfoPanelContentProvider provider = Context.lookup(InfoPanelContentProvider.class);
        // No selected line, no record at that line or no registered provider all empty the pane.
        infoContent = record == null || provider == null ? null : provider.getContent(record);
        infoPane.setText(infoContent == null ? "" : infoContent.getAsHtml());
        // Puts the caret at the start so the pane shows the top of the new content.
        infoPane.setCaretPosition(0);
    }

    private String getFieldTooltip(int charIndex) {
        if (infoContent == null || charIndex < 0) {
            return null;
        }
        try {
            // The provider gets the pane's plain document text and the offset within it to find
            // the field under the mouse.
            return infoContent.getHtmlTooltip(infoPane.getDocument().getText(0, infoPane.getDocument().getLength()), charIndex);
        } catch (BadLocationException ex) {
            return null;
        }
    }

    /**
     * @return the line as HTML with the markups drawn
     */
    static String toHtml(String text, List<MarkupProvider.Markup> markups) {
        // Sorts the caller's list in place by start; spans are then cut so they never overlap.
        markups.sort(Comparator.comparingInt(MarkupProvider.Markup::getStart));
        StringBuilder sb = new StringBuilder("<html><nobr>");
        int pos = 0;
        for (MarkupProvider.Markup markup : markups) {
            // Overlaps are trimmed and ends clipped to the text: for "abcdef" with [1,4) and
            // [2,5), the output is a, span bcd, span e (start raised to 4), then f; a span left
            // empty is skipped.
            int start = Math.max(pos, markup.getStart());
            int end = Math.min(text.length(), markup.getEnd());
            if (start < end) {
                escape(sb, text, pos, start);
                // Markups without their own style are drawn bold.
                String style = markup instanceof MarkupProvider.StyleMarkup ? ((MarkupProvider.StyleMarkup) markup).getStyle() : "font-weight:bold;";
                sb.append("<span style='").append(style).append("'>");
                escape(sb, text, start, end);
                sb.append("</span>");
                pos = end;
            }
        }
        escape(sb, text, pos, text.length());
        return sb.append("</nobr></html>").toString();
    }

    private static void escape(StringBuilder sb, String text, int from, int to) {
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                // Spaces become non-breaking so runs of spaces keep their width in HTML, which
                // would otherwise collapse them.
                case ' ': sb.append("&nbsp;"); break;
                default: sb.append(c);
            }
        }
    }

    /**
     * Row r holds line r+1 of the log content, read on demand; nothing is cached here.
     */
    private final class LinesTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return content.getLinesCount();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int row, int column) {
            CharSequence line = content.getLine(row + 1);
            return line == null ? "" : line.toString();
        }
    }

    private final class LineRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Passing false for focus keeps the focus border off the cell.
            super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            String text = String.valueOf(value);
            // The record is found by the model line, since with filtering the view row is a
            // different number.
            LogRecord record = model.getRecordAtLine(table.convertRowIndexToModel(row) + 1);
            List<MarkupProvider.Markup> markups = new ArrayList<>();
            for (MarkupProvider provider : markupProviders) {
                markups.addAll(provider.getMarkups(record, text));
            }
            // Lines without markups stay plain text and skip HTML rendering.
            if (!markups.isEmpty()) {
                setText(toHtml(text, markups));
            }
            return this;
        }
    }
}
