/*
 * The search bar of the log view: the composite search rows, Find Next / Find Previous / Cancel,
 * case sensitivity, the filter switch, a progress bar and a status line. It is the view's
 * TextSearchContext, runs LogTextSearchTask over the log's lines and selects the line found; each
 * change of the search rows refreshes the highlighting and, when filtering, the filter.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.markup.impl.TextHighlightProvider;
import com.lanmeno.log.gui.model.TextSearchContext;
import com.lanmeno.log.gui.model.spi.LogContentProvider;
import com.lanmeno.log.gui.search.LogTextSearchTask;
import com.lanmeno.log.gui.search.LogTextSearchTask.SearchDirection;
import com.lanmeno.log.gui.search.SearchProgressListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

public final class TextSearchPanel extends JPanel implements TextSearchContext, SearchProgressListener {

    private final LogView view;
    private final LogContentProvider content;
    private final CompositeSearchBar searchBar;
    private final JCheckBox caseSensitive = new JCheckBox("Match case");
    private final JCheckBox filter = new JCheckBox("Filter");
    private final JButton cancel = new JButton("Cancel");
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel status = new JLabel();
    /**
     * Written by the search or filter thread, shown by the timer.
     */
    private volatile int progress;
    private final Timer progressTimer = new Timer(100, e -> progressBar.setValue(progress));
    private LogTextSearchTask task;

    TextSearchPanel(LogView view, LogContentProvider content) {
        super(new BorderLayout());
        this.view = view;
        this.content = content;
        searchBar = new CompositeSearchBar(this, e -> {
            if (CompositeSearchBar.FIND_PREVIOUS.equals(e.getActionCommand())) {
                findPrevious();
            } else {
                findNext();
            }
        }, this::refresh);

        JButton next = new JButton("Find Next");
        next.addActionListener(e -> findNext());
        JButton prev = new JButton("Find Previous");
        prev.addActionListener(e -> findPrevious());
        cancel.addActionListener(e -> {
            cancel();
            view.cancelFiltering();
        });
        cancel.setEnabled(false);
        status.setText("Search cancelled");
        status.setPreferredSize(status.getPreferredSize()); // the widest text: the buttons stay in place
        status.setText("");
        caseSensitive.addActionListener(e -> refresh());
        filter.addActionListener(e -> refresh());

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(next);
        controls.add(prev);
        controls.add(cancel);
        controls.add(caseSensitive);
        controls.add(filter);
        controls.add(progressBar);
        controls.add(status);
        add(searchBar, BorderLayout.CENTER);
        add(controls, BorderLayout.EAST);
    }

    public boolean isCaseSensitive() {
        return caseSensitive.isSelected();
    }

    public List<Function<String, Boolean>> getSearchFilters() {
        return searchBar.getRowFilters();
    }

    /**
     * @return true when the view shows only the lines that pass the search rows and the visible time range
     */
    public boolean applyFiltering() {
        return filter.isSelected();
    }

    /**
     * Highlight what the rows match and filter anew.
     */
    void refresh() {
        TextHighlightProvider.setContext(searchBar.getSearchOpList(), isCaseSensitive());
        view.refresh();
    }

    @Override
    public void find() {
        JTextField field = searchBar.getLastTextField();
        field.requestFocusInWindow();
        field.selectAll();
    }

    @Override
    public void findNext() {
        search(SearchDirection.FORWARD);
    }

    @Override
    public void findPrevious() {
        search(SearchDirection.BACKWARD);
    }

    private void search(SearchDirection direction) {
        if (!searchBar.isSearchTextAvailable() || content.getLinesCount() == 0) {
            find();
            return;
        }
        cancel();
        int line = view.getSelectedLine();
        if (line < 1) {
            // with no selection the search starts before the first (or after the last) line, so every line is checked
            line = direction == SearchDirection.FORWARD ? 0 : content.getLinesCount() + 1;
        }
        status.setText("Searching ...");
        task = LogTextSearchTask.submit(content, line, direction, this, found -> {
            task = null;
            if (found < 1) {
                status.setText("No match");
            } else {
                status.setText("Line " + found);
                view.selectLine(found);
            }
        });
    }

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
            status.setText("Search cancelled");
        }
    }

    @Override
    public void startProgress(int linesCount) {
        progress = 0;
        progressBar.setMaximum(linesCount);
        progressBar.setValue(0);
        cancel.setEnabled(true);
        progressTimer.start();
    }

    @Override
    public void setProgress(int value) {
        progress = value;
    }

    @Override
    public void stopProgress() {
        progressTimer.stop();
        progressBar.setValue(0);
        cancel.setEnabled(false);
    }
}
