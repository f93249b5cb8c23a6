/*
 * Shows the raw log view of the active LogModel through a single shared toolbar button.
 * performAction clicks that button, so navigation code reaches the same path as a user click.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.LogViewPanel;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ToolbarButton;
import com.lanmeno.log.model.api.LogModel;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Action that shows the raw log view.
 */
public final class ViewLogAction extends GlobalContextAction<LogModel> {

	private static final JButton button = new ToolbarButton(new ViewLogAction(), "View Log", "log");

	private ViewLogAction() {
		super(LogModel.class);
	}

	public static JComponent getToolbarPresenter() {
		return button;
	}

	@Override
	protected void actionPerformed(LogModel model) {
		MainFrame.get().setContentPanel(LogViewPanel.create(model));
	}

	public static JButton getButton() {
		return button;
	}

	public static void performAction() {
		button.doClick();
	}
}
