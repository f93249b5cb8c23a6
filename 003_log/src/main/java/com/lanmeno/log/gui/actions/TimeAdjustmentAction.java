/*
 * Toolbar action that replaces the main content with a TimeAdjustmentPanel. It is enabled only
 * while the active LogFilesModel holds at least two log files.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.TimeAdjustmentPanel;
import com.lanmeno.log.gui.ui.ToolbarButton;
import com.lanmeno.log.model.api.LogFilesModel;

import java.awt.Component;

/**
 * Action that handles adjustments to logs time.
 */
public final class TimeAdjustmentAction extends GlobalContextAction<LogFilesModel> {

	private TimeAdjustmentAction() {
		super(LogFilesModel.class);
	}

	public static Component getToolbarPresenter() {
		return new ToolbarButton(new TimeAdjustmentAction(), "Adjust Logs Time", "time-adjust");
	}

	@Override
	protected boolean isEnabledForItem(LogFilesModel model) {
		// A size of 0 or 1 gives false; for example, a single loaded file keeps the button
		// disabled.
		return model.getLogFiles().size() > 1;
	}

	@Override
	protected void actionPerformed(LogFilesModel item) {
		MainFrame.get().setContentPanel(new TimeAdjustmentPanel());
	}
}
