/*
 * Something the active view can put on the system clipboard, such as a chart's image.
 */
package com.lanmeno.log.gui.actions;

public interface ClipboardTransferable {

	void copyToClipboard();
}
