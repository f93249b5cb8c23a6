/*
 * Base for actions whose work lives in performActionImpl. Any Exception it throws is caught and
 * logged at SEVERE.
 */
package com.lanmeno.log.gui.actions;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

/**
 * Action that performs on {@link ActionEvent} with a thin wrapper which logs the {@link Exception}
 * in case one may be thrown.
 */
public abstract class UIAction extends AbstractAction {

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			performActionImpl();
		} catch(Exception ex) {
			Logger.getLogger(UIAction.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Implementations may throw checked exceptions; Errors are not caught by the wrapper.
	 */
	protected abstract void performActionImpl() throws Exception;
}
