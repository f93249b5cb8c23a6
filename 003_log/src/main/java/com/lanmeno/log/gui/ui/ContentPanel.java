/*
 * A view shown in the main window's content area. Its lookup joins the Context while it is shown.
 */
package com.lanmeno.log.gui.ui;

import javax.swing.JPanel;

import org.openide.util.Lookup;

public class ContentPanel extends JPanel {

    private final Lookup lookup;

    public ContentPanel(Lookup lookup) {
        this.lookup = lookup;
    }

    public Lookup getLookup() {
        return lookup;
    }
}
