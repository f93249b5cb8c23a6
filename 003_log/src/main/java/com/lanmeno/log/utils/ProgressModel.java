/*
 * Progress of one long operation, shared between the worker thread that reports it and the
 * window that shows it. A total below zero means the size is unknown. Cancelling only raises a
 * flag: the worker reads it and stops.
 */
package com.lanmeno.log.utils;

/**
 * Progress model.
 */
public final class ProgressModel {

    private volatile long total = -1;
    private volatile long value;
    private volatile boolean canceled;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
