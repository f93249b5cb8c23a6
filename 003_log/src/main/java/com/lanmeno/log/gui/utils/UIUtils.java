/*
 * Small Swing helpers shared by the viewer's panels and actions.
 */
package com.lanmeno.log.gui.utils;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public final class UIUtils {

    /**
     * The platform's menu shortcut modifier (Ctrl, or Command on macOS); Ctrl without a display.
     */
    public static final int MENU_SHORTCUT_KEY_MASK = GraphicsEnvironment.isHeadless()
            ? InputEvent.CTRL_DOWN_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    private UIUtils() {
    }

    /**
     * @return a new number format, free for the caller to configure
     */
    public static NumberFormat getNumberFormat() {
        return NumberFormat.getNumberInstance();
    }

    /**
     * @param path resource path, e.g. "/buttons/info.png"
     * @return the icon, or null when there is no such resource
     */
    public static ImageIcon loadIcon(String path) {
        URL url = UIUtils.class.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * Bind copy, paste, cut and select-all to the platform's menu shortcut in the component (a
     * spinner's text field for a spinner).
     */
    public static <T extends JComponent> T fixCopyPasteActionHotKeys(T component) {
        JComponent target = component;
        if (component instanceof JSpinner && ((JSpinner) component).getEditor() instanceof JSpinner.DefaultEditor) {
            target = ((JSpinner.DefaultEditor) ((JSpinner) component).getEditor()).getTextField();
        }
        InputMap im = target.getInputMap(JComponent.WHEN_FOCUSED);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, MENU_SHORTCUT_KEY_MASK), DefaultEditorKit.copyAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, MENU_SHORTCUT_KEY_MASK), DefaultEditorKit.pasteAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, MENU_SHORTCUT_KEY_MASK), DefaultEditorKit.cutAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, MENU_SHORTCUT_KEY_MASK), DefaultEditorKit.selectAllAction);
        return component;
    }
}
