/*
 * A small window with a progress bar and a Cancel button for one ProgressModel. A timer on the
 * event dispatch thread reads the model, so the worker may report from any thread; an unknown
 * total shows an indeterminate bar. Cancel only marks the model cancelled; the owner closes the
 * window.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.utils.ProgressModel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Progress window with cancel.
 */
public final class ProgressBar extends JDialog {

    private final ProgressModel progressModel = new ProgressModel();
    private final JProgressBar bar = new JProgressBar(0, 1000);
    private final Timer timer = new Timer(100, e -> update());

    private ProgressBar(String title) {
        super((Frame) null, title);
        bar.setStringPainted(true);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            progressModel.cancel();
            cancel.setEnabled(false);
        });
        getRootPane().setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(bar, BorderLayout.CENTER);
        add(cancel, BorderLayout.EAST);
        setSize(400, getPreferredSize().height + 16);
        setLocationRelativeTo(MainFrame.get());
    }

    /**
     * Create and show a progress window.
     *
     * @param title window title
     * @return the shown window
     */
    public static ProgressBar create(String title) {
        ProgressBar progressBar = new ProgressBar(title);
        progressBar.timer.start();
        progressBar.setVisible(true);
        return progressBar;
    }

    public ProgressModel getProgressModel() {
        return progressModel;
    }

    private void update() {
        long total = progressModel.getTotal();
        bar.setIndeterminate(total <= 0);
        if (total > 0) {
            bar.setValue((int) (1000 * progressModel.getValue() / total));
        }
        bar.setString(progressModel.getValue() / 1024 + " kB");
    }

    /**
     * Close the window.
     */
    public void close() {
        timer.stop();
        dispose();
    }
}
