/*
 * Shared base for back and forward navigation. A subclass moves the ViewsNavigationHistory first,
 * then this action reopens the view whose ID getPreviousViewID returns, handing it to the graph
 * panel, the log summary or the raw log.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.GraphSelectionPanel;
import com.lanmeno.log.gui.ui.ViewsNavigationHistory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

abstract class NavigateViewAction extends AbstractAction {
	ViewsNavigationHistory viewsNavigationHistory = ViewsNavigationHistory.getInstance();
	private boolean allowedToPerform = true;
	private GraphSelectionPanel graphSelectionPanel = null;

	@Override
	public void actionPerformed(ActionEvent e) {
		// isAllowedToPerform reports false while the view is being reopened and true again
		// afterwards.
		allowedToPerform = false;
		final int viewID = viewsNavigationHistory.getPreviousViewID();
		// non-negative IDs are graphs, -1 is the log summary, -2 is the raw log
		if (viewID >= 0) {
			// graphSelectionPanel starts null, so setGraphSelectionPanel must be called before a
			// graph ID can be handled.
			graphSelectionPanel.setActiveSelection(viewID);
		} else if (viewID == -1) {
			ViewLogSummaryAction.performAction();
		} else if (viewID == -2) {
			ViewLogAction.performAction();
		} else {
			System.out.println("Unknown View in the opened views history");
		}
		allowedToPerform = true;
	}

	public boolean isAllowedToPerform() {
		return allowedToPerform;
	}

	public void setGraphSelectionPanel(GraphSelectionPanel graphSelectionPanel) {
		this.graphSelectionPanel = graphSelectionPanel;
	}
}
