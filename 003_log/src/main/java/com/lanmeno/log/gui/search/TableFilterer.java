/*
 * Replaces the table's row sorter with a filter that keeps only rows inside the selected time
 * range whose text passes every search filter of the panel. filter() walks each model row once and
 * builds a view-to-model list and a model-to-view list. Meanwhile a daemon timer refreshes the
 * table on the event thread every second, so partial results show. reset() stops that walk through
 * a shared flag. The count and conversion methods use the lists only when the panel enables
 * filtering; otherwise rows map one to one, and sorting is switched off throughout.
 */
package com.lanmeno.log.gui.search;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.TimeRangeSelectionModel;
import com.lanmeno.log.gui.ui.TextSearchPanel;
import com.lanmeno.log.model.api.LogModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * TableFilterer decides should a row be displayed on the log table panel.
 *
 * <p>
 *   Along with searching text in the table model, this filterer also filter rows outside of the currently
 *   selected time range.
 * </p>
 *
 * @param <M> table model class
 */
public final class TableFilterer<M extends TableModel> extends TableRowSorter<M> {

  /**
   * viewToModel holds the model indexes of included rows in order; modelToView has one entry per
   * examined model row, its view index or -1. Both are synchronized because the timed refresh
   * reads them while filter() appends. With rows 1 and 3 of 0..3 matching: viewToModel is [1, 3]
   * and modelToView is [-1, 0, -1, 1].
   */
  private final List<Integer> viewToModel;
  private final List<Integer> modelToView;
  private final TextSearchPanel searchPanel;
  private final Runnable refreshTableAction;
  private final LogModel logModel;
  private final TimeRangeSelectionModel.VisibleTimeRangeModel visibleTimeRangeModel;
  private final AtomicBoolean interrupt;

  /**
   * Create an instance of {@link TableFilterer}.
   *
   * @param model table model
   * @param searchPanel text search panel
   * @param refreshTableAction action refreshing the table
   */
  public TableFilterer(final M model, final TextSearchPanel searchPanel, final Runnable refreshTableAction) {
    super(model);
    this.searchPanel = searchPanel;
    this.refreshTableAction = refreshTableAction;
    this.viewToModel = Collections.synchronizedList(new ArrayList<>());
    this.modelToView = Collections.synchronizedList(new ArrayList<>());
    this.interrupt = new AtomicBoolean(false);
    this.logModel = Context.lookup(LogModel.class);
    this.visibleTimeRangeModel = Context.lookup(TimeRangeSelectionModel.VisibleTimeRangeModel.class);
  }

  public void filter() {

    // Clears any earlier stop request, so a reset() made before this call does not stop it.
    interrupt.set(false);
    final int rowCount = getModelWrapper().getRowCount();

    // A daemon timer thread never keeps the JVM alive; it is cancelled on both exits from the loop
    // below.
    final Timer timer = new Timer(true);
    this.viewToModel.clear();
    this.modelToView.clear();

    // refresh table model periodically
    timer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            try {
              // invokeAndWait blocks the timer thread until the refresh has run on the event
              // thread, so refreshes do not pile up.
              SwingUtilities.invokeAndWait(() -> refreshTableAction.run());
            }
            catch (final Exception e) {
              e.printStackTrace();
            }
          }
        },
        TimeUnit.SECONDS.toMillis(1),
        TimeUnit.SECONDS.toMillis(1)
    );

    int viewCount = 0;
    for (int i=0; i < rowCount; i++) {

      this.searchPanel.setProgress(i);
      // Checked once per row, so reset() stops the walk within one row and leaves the lists partly
      // filled.
      if (interrupt.get()) {
        timer.cancel();
        return;
      }

      if (include(i)) {
        this.viewToModel.add(i);
        this.modelToView.add(viewCount++);
      }
      else {
        this.modelToView.add(-1);
      }
    }
    timer.cancel();
  }

  private boolean isFilteringEnabled() {
    return this.searchPanel.applyFiltering();
  }

  @Override
  public int getModelRowCount() {
    return getModelWrapper().getRowCount();
  }

  @Override
  public int getViewRowCount() {
    if (isFilteringEnabled()) {
      return this.viewToModel.size();
    }
    return getModelWrapper().getRowCount();
  }

  @Override
  public int convertRowIndexToView(final int index) {
    if (!isFilteringEnabled()) {
      return index;
    }
    // Yields -1 for a model row that filter() excluded.
    return this.modelToView.get(index);
  }

  @Override
  public int convertRowIndexToModel(final int index) {
    if (isFilteringEnabled()) {
      try {
        return this.viewToModel.get(index);
      }
      catch(final Exception e) {
        // An index outside the list maps to model row 0.
        return 0;
      }
    }
    return index;
  }

  private boolean include(final int row) {
    // The time-range check runs first, so the text filters only see rows inside the range.
    return isRowWithinSliderRange(row) && isTextPresentInRow(row);
  }

  private boolean isRowWithinSliderRange(final int logLineNumber) {

    // The range is resolved anew for each row: its start and end in seconds are mapped to the
    // closest log lines, and the row index is compared against both inclusively.
    if (this.visibleTimeRangeModel.isWholeRange()) {
      return true;
    }

    final long sliderStart = this.visibleTimeRangeModel.getSelection().getStart().getInUnits(TimeUnit.SECONDS);
    final long sliderEnd = this.visibleTimeRangeModel.getSelection().getEnd().getInUnits(TimeUnit.SECONDS);

    final long minLineNumber = this.logModel.getClosestMatchingLogLineForGivenTime(sliderStart);
    final long maxLineNumber = this.logModel.getClosestMatchingLogLineForGivenTime(sliderEnd);

    return logLineNumber >=  minLineNumber && logLineNumber <= maxLineNumber;
  }

  private boolean isTextPresentInRow(final int row) {

    String rawLine = (String)getModel().getValueAt(row, 0);
    if (!this.searchPanel.isCaseSensitive()) {
      rawLine = rawLine.toUpperCase();
    }
    final List<Function<String,Boolean>> filters = this.searchPanel.getSearchFilters();
    for (final Function<String,Boolean> filter : filters) {
      if (!filter.apply(rawLine)) {
        return false;
      }
    }
    return true;
  }

  public void reset() {
    // Makes a running filter() return at its next row check, then refreshes the table once.
    this.interrupt.set(true);
    this.refreshTableAction.run();
  }

  @Override
  public void sort() { }

  @Override
  public boolean isSortable(int column) {
    return false;
  }

  @Override
  public void setRowFilter(RowFilter<? super M,? super Integer> filter) {
    raiseUnsupportedOperationException();
  }

  @Override
  public void toggleSortOrder(int column) {
    raiseUnsupportedOperationException();
  }

  @Override
  public void setSortKeys(List<? extends RowSorter.SortKey> keys) {
    // Any keys passed in are discarded, so the sorter never holds sort keys.
    super.setSortKeys(null);
  }

  @Override
  public List<? extends RowSorter.SortKey> getSortKeys() {
    return Collections.emptyList();
  }

  private void raiseUnsupportedOperationException() {
    throw new UnsupportedOperationException(getClass().getName() + " does not support this operation");
  }

}
