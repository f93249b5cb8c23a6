/*
 * Moves the shared history one step forward and reopens that view through the parent action. It
 * then enables Back when the back stack holds at most two entries, and disables Forward once the
 * forward stack is empty.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.ViewsNavigationPanel;

import java.awt.event.ActionEvent;

public final class GoToNextViewAction extends NavigateViewAction {

	@Override
	public void actionPerformed(ActionEvent e) {
		if (viewsNavigationHistory.getForwardStackSize() == 0) {
			return;
		}
		viewsNavigationHistory.goForward();
		super.actionPerformed(e);

		if (viewsNavigationHistory.getBackStackSize() <= 2) {
			ViewsNavigationPanel.getGoBackButton().setEnabled(true);
		}
		if (viewsNavigationHistory.getForwardStackSize() == 0) {
			ViewsNavigationPanel.getGoForwardButton().setEnabled(false);
		}
	}
}
