/*
 * Moves the shared history one step back, but only when the back stack holds more than one entry,
 * and reopens that view. It enables Forward when the forward stack holds exactly one entry and
 * disables Back when one back entry remains.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.ViewsNavigationPanel;

import java.awt.event.ActionEvent;

public final class GoToPrevViewAction extends NavigateViewAction {

	@Override
	public void actionPerformed(ActionEvent e) {
		if (viewsNavigationHistory.getBackStackSize() <= 1) {
			return;
		}
		viewsNavigationHistory.goBack();
		super.actionPerformed(e);

		if (viewsNavigationHistory.getForwardStackSize() == 1) {
			ViewsNavigationPanel.getGoForwardButton().setEnabled(true);
		}

		if (viewsNavigationHistory.getBackStackSize() == 1) {
			ViewsNavigationPanel.getGoBackButton().setEnabled(false);
		}
	}
}
