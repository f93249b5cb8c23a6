/*
 * Lays out a log view above a bottom strip that holds a graph preview with the view's range slider
 * beneath it. The panel's lookup merges the lookups of the log view and the preview, so anything
 * either component publishes can be found through the panel.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.model.api.LogModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.openide.util.lookup.ProxyLookup;

/**
 * Log view panel
 *
 */
public final class LogViewPanel extends ContentPanel {

    /**
     * Create log view panel around given LogView instance
     *
     * @param gcLogView       GC log view
     * @param graphPreviewPanel graph preview panel
     */
    private LogViewPanel(LogView gcLogView, GraphPreviewPanel graphPreviewPanel) {
        // The ProxyLookup merges both lookups and reflects later changes in either of them.
        super(new ProxyLookup(gcLogView.getLookup(), graphPreviewPanel.getLookup()));

        setLayout(new BorderLayout());

        add(gcLogView, BorderLayout.CENTER);

        /* Preview and range slider panel. */
        JPanel compositePanel = new JPanel();

        compositePanel.setLayout(new BorderLayout());

        compositePanel.add(graphPreviewPanel, BorderLayout.CENTER);
        // The range slider belongs to the log view but sits in the bottom strip, directly below
        // the preview.
        compositePanel.add(gcLogView.getRangeSlider(), BorderLayout.SOUTH);

        add(compositePanel, BorderLayout.SOUTH);
    }

    /**
     * Create log view panel for the given log model
     *
     * @param logModel log model
     * @return log view panel
     */
    public static ContentPanel create(LogModel logModel) {
        // The constructor is private, so this factory is the only way to build the panel; it
        // creates a new view and preview for every model.
        GraphPreviewPanel graphPreview = new GraphPreviewPanel();
        LogView logView = new LogView(logModel);

        return new LogViewPanel(logView, graphPreview);
    }

}
