/*
 * Menu action that copies the active ClipboardTransferable to the clipboard. It uses one shared
 * instance, with the platform shortcut mask plus C as its accelerator.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Action that can be bound to any implementations of {@link ClipboardTransferable} interface.
 */
public final class SnapshotToClipboardAction extends GlobalContextAction<ClipboardTransferable> {
	public static final String description = "Copy selected chart to clipboard";
	private static final SnapshotToClipboardAction instance = new SnapshotToClipboardAction();
	private final KeyStroke ks;

	private SnapshotToClipboardAction() {
		super(ClipboardTransferable.class);
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtils.MENU_SHORTCUT_KEY_MASK, false);
	}

	public static Component getMenuPresenter() {
		final JMenuItem item = new JMenuItem();
		item.setAction(instance);
		item.setText(description);
		// The keystroke comes from the shared instance, so every menu item built here shows the
		// same accelerator.
		item.setAccelerator(instance.ks);
		return item;
	}

	@Override
	protected void actionPerformed(ClipboardTransferable item) {
		try {
			// The action is disabled while copying and re-enabled in finally, even when
			// copyToClipboard throws.
			setEnabled(false);
			item.copyToClipboard();
		} finally {
			setEnabled(true);
		}
	}
}
