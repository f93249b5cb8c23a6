/*
 * A selection of time within fixed bounds; listeners hear of each new selection.
 * VisibleTimeRangeModel is the one that bounds what the log view and its filter show.
 */
package com.lanmeno.log.gui.model;

import com.lanmeno.log.gui.model.support.AbstractModel;

import java.util.concurrent.TimeUnit;

public class TimeRangeSelectionModel extends AbstractModel {

    private final TimeRange bounds;
    private TimeRange selection;

    public TimeRangeSelectionModel(TimeRange bounds) {
        this.bounds = bounds;
        this.selection = bounds;
    }

    public long getMinimum(TimeUnit units) {
        return bounds.getStart().getInUnits(units);
    }

    public long getMaximum(TimeUnit units) {
        return bounds.getEnd().getInUnits(units);
    }

    public TimeRange getSelection() {
        return selection;
    }

    public void setSelection(TimeRange selection) {
        this.selection = selection;
        fireChange();
    }

    /**
     * @return true when the selection covers the bounds
     */
    public boolean isWholeRange() {
        return selection.getStart().compareTo(bounds.getStart()) <= 0 && selection.getEnd().compareTo(bounds.getEnd()) >= 0;
    }

    /**
     * The visible time range of the opened log.
     */
    public static final class VisibleTimeRangeModel extends TimeRangeSelectionModel {
        public VisibleTimeRangeModel(TimeRange bounds) {
            super(bounds);
        }
    }
}
