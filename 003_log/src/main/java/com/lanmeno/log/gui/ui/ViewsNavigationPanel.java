/*
 * The Back and Forward buttons. It hands the graph panel to both navigation actions, and records
 * in the shared history each view the user opens: the raw log and summary buttons, and a graph
 * chosen in the graph panel. A view reopened by the navigation actions is already the history's
 * current view, so the history does not record it again.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.GoToNextViewAction;
import com.lanmeno.log.gui.actions.GoToPrevViewAction;
import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.actions.ViewLogSummaryAction;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Views navigation (back / forward) panel.
 */
public final class ViewsNavigationPanel extends JPanel {

    private static JButton goBackButton;
    private static JButton goForwardButton;

    public ViewsNavigationPanel(GraphSelectionPanel graphSelectionPanel) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        GoToPrevViewAction goBackAction = new GoToPrevViewAction();
        GoToNextViewAction goForwardAction = new GoToNextViewAction();
        goBackAction.setGraphSelectionPanel(graphSelectionPanel);
        goForwardAction.setGraphSelectionPanel(graphSelectionPanel);
        goBackButton = new ToolbarButton(goBackAction, "Back", "back");
        goForwardButton = new ToolbarButton(goForwardAction, "Forward", "forward");
        add(goBackButton);
        add(goForwardButton);
        updateButtons();

        ViewLogAction.getButton().addActionListener(e -> viewOpened(-2));
        ViewLogSummaryAction.getButton().addActionListener(e -> viewOpened(-1));
        graphSelectionPanel.addActionListener(e -> viewOpened(graphSelectionPanel.getActiveSelection()));
    }

    private static void viewOpened(int viewID) {
        ViewsNavigationHistory.getInstance().push(viewID);
        updateButtons();
    }

    private static void updateButtons() {
        ViewsNavigationHistory history = ViewsNavigationHistory.getInstance();
        goBackButton.setEnabled(history.getBackStackSize() > 1);
        goForwardButton.setEnabled(history.getForwardStackSize() > 0);
    }

    public static JButton getGoBackButton() {
        return goBackButton;
    }

    public static JButton getGoForwardButton() {
        return goForwardButton;
    }
}
