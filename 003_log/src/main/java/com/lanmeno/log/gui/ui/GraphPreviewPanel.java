/*
 * The small graph under the raw log view: the log's first graph (graph 0), without its legend.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;

import java.awt.Dimension;
import java.util.List;

import org.jfree.chart.JFreeChart;

/**
 * Graph preview panel.
 */
public final class GraphPreviewPanel extends GraphView {

    public GraphPreviewPanel() {
        super(createPreviewChart(Context.lookup(LogModel.class)));
        setPreferredSize(new Dimension(200, 160));
    }

    private static JFreeChart createPreviewChart(LogModel model) {
        List<Class<? extends LogRecord>> types = model == null ? List.of() : getRecordTypes(model);
        JFreeChart chart = createChart(model, types.isEmpty() ? null : types.get(0));
        chart.removeLegend();
        return chart;
    }
}
