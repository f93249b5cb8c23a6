/*
 * Toolbar action that asks the active Savable to save itself. Each getToolbarPresenter call builds
 * a new action and button. An IOException from save is logged at SEVERE and not passed on.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.spi.Savable;
import com.lanmeno.log.gui.ui.ToolbarButton;

import java.awt.Component;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Action that can be bound to any implementations of {@link Savable} interface.
 */
public final class SnapshotAction extends GlobalContextAction<Savable> {

	private SnapshotAction() {
		super(Savable.class);
	}

	public static Component getToolbarPresenter() {
		return new ToolbarButton(new SnapshotAction(), "Export Active Graph to PNG", "snapshot");
	}

	@Override
	protected void actionPerformed(Savable item) {
		try {
			item.save();
		} catch (IOException ex) {
			Logger.getLogger(SnapshotAction.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
