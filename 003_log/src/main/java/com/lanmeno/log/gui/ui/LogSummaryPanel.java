/*
 * The log summary view: a read-only table made by a LogSummaryToUIModelConverter from the
 * Context's LogSummary, made again when the DisplayTimeModel changes so times follow the chosen
 * units and zone.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.model.spi.LogSummary;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.openide.util.Lookup;

/**
 * Log summary view.
 */
public final class LogSummaryPanel extends ContentPanel {

    private final JTable table = new JTable();
    private final LogSummaryToUIModelConverter converter;

    private LogSummaryPanel(LogSummaryToUIModelConverter converter) {
        super(Lookup.EMPTY);
        this.converter = converter;
        table.setDefaultEditor(Object.class, null);
        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        update();
        GraphView.followDisplayTime(this, this::update);
    }

    public static LogSummaryPanel create(LogSummaryToUIModelConverter converter) {
        return new LogSummaryPanel(converter);
    }

    private void update() {
        table.setModel(converter.convert(Context.lookup(LogSummary.class)));
    }
}
