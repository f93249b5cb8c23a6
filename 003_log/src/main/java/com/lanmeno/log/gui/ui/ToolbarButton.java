/*
 * A toolbar button for an action: shows the icon /buttons/<icon>.png and the tooltip, not the
 * action's name.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.utils.UIUtils;

import javax.swing.Action;
import javax.swing.JButton;

public class ToolbarButton extends JButton {

    public ToolbarButton(Action action, String tooltip, String icon) {
        super(action);
        setHideActionText(true);
        setIcon(UIUtils.loadIcon("/buttons/" + icon + ".png"));
        setToolTipText(tooltip);
        setFocusable(false);
    }
}
