/*
 * Shows the log summary panel for the active LogSummary through a single shared toolbar button.
 * performAction clicks that button, so navigation code reaches the same path as a user click.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverterProvider;
import com.lanmeno.log.gui.ui.LogSummaryPanel;
import com.lanmeno.log.gui.ui.MainFrame;
import com.lanmeno.log.gui.ui.ToolbarButton;
import com.lanmeno.log.model.spi.LogSummary;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Action that shows the {@link LogSummary} view.
 */
public final class ViewLogSummaryAction extends GlobalContextAction<LogSummary> {
	/**
	 * Created once when the class loads. getToolbarPresenter and getButton both return this same
	 * component.
	 */
	private static final JButton button = new ToolbarButton(new ViewLogSummaryAction(), "View Log Summary", "info");

	public ViewLogSummaryAction() {
		super(LogSummary.class);
	}

	public static JComponent getToolbarPresenter() {
		return button;
	}

	@Override
	protected void actionPerformed(LogSummary summary) {
		final LogSummaryToUIModelConverter converter = LogSummaryToUIModelConverter.create();
		// When create returns null, the content panel is left unchanged.
		if (converter != null) {
			MainFrame.get().setContentPanel(LogSummaryPanel.create(converter));
		}
	}

	// enable the action only if a converter provider is available
	@Override
	protected boolean isEnabledForItem(LogSummary summary) {
		return LogSummaryToUIModelConverterProvider.get() != null;
	}

	public static JButton getButton() {
		return button;
	}

	public static void performAction() {
		// doClick fires the action as a user click would, so nothing happens while the button is
		// disabled.
		button.doClick();
	}
}
