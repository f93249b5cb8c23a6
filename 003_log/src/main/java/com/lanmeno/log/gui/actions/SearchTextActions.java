/*
 * Defines four shared search actions: find, find next, find previous and cancel. Each forwards to
 * the active TextSearchContext and carries an integer id, which actionPerformed switches on, and a
 * keystroke, which getMenuPresenter applies as the menu accelerator.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.TextSearchContext;
import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Actions related to text search.
 */
public final class SearchTextActions {

	/**
	 * The ids 0 to 3 must match the cases in SearchTextAction.actionPerformed.
	 */
	public static final AbstractAction FIND = new SearchTextAction("Find ...", 0, KeyStroke.getKeyStroke(KeyEvent.VK_F, UIUtils.MENU_SHORTCUT_KEY_MASK));
	public static final AbstractAction FIND_NEXT = new SearchTextAction("Find Next", 1, KeyStroke.getKeyStroke(KeyEvent.VK_G, UIUtils.MENU_SHORTCUT_KEY_MASK));
	/**
	 * Uses the same G key as Find Next, with Shift added.
	 */
	public static final AbstractAction FIND_PREV = new SearchTextAction("Find Previous", 2, KeyStroke.getKeyStroke(KeyEvent.VK_G, UIUtils.MENU_SHORTCUT_KEY_MASK | KeyEvent.SHIFT_DOWN_MASK));
	/**
	 * CANCEL has no name and no keystroke, so a menu item built from it gets a null accelerator.
	 */
	public static final AbstractAction CANCEL = new SearchTextAction(null, 3, null);

	private SearchTextActions() {}

	/**
	 * @param action one of the actions from this class
	 *
	 * @return newly created {@link JMenuItem}
	 */
	public static JComponent getMenuPresenter(AbstractAction action) {
		final JMenuItem item = new JMenuItem(action);
		// Only SearchTextAction carries a keystroke; any other action gets a plain menu item.
		if (action instanceof SearchTextAction) {
			item.setAccelerator(((SearchTextAction) action).ks);
		}
		return item;
	}

	private static final class SearchTextAction extends GlobalContextAction<TextSearchContext> {
		private final int id;
		private final KeyStroke ks;

		public SearchTextAction(String name, int id, KeyStroke ks) {
			super(TextSearchContext.class);
			this.id = id;
			this.ks = ks;
			// NAME supplies the text shown by a JMenuItem built from this action.
			putValue(NAME, name);
		}

		@Override
		protected void actionPerformed(TextSearchContext context) {
			switch (id) {
				case 0: context.find(); break;
				case 1: context.findNext(); break;
				case 2: context.findPrevious(); break;
				case 3: context.cancel(); break;
				// Any id outside 0 to 3 throws InternalError; only the four constants above create
				// instances.
				default: throw new InternalError();
			}
		}
	}
}
