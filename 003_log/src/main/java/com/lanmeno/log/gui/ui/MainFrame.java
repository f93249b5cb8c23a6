/*
 * The viewer's main window: menus and a toolbar holding every action's presenter, the graph
 * choice and the back/forward buttons, and a content area showing one ContentPanel at a time,
 * whose lookup joins the Context while it is shown.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.actions.SearchTextActions;
import com.lanmeno.log.gui.actions.SnapshotAction;
import com.lanmeno.log.gui.actions.SnapshotToClipboardAction;
import com.lanmeno.log.gui.actions.TimeAdjustmentAction;
import com.lanmeno.log.gui.actions.ViewLogAction;
import com.lanmeno.log.gui.actions.ViewLogSummaryAction;
import com.lanmeno.log.gui.model.Context;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

public final class MainFrame extends JFrame {

    /**
     * The one window, created lazily by get().
     */
    private static MainFrame instance;

    private ContentPanel contentPanel;

    private MainFrame() {
        super("GC Log Viewer");
        // Closing the window ends the whole application.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        JMenu file = new JMenu("File");
        file.setMnemonic(KeyEvent.VK_F);
        JMenuItem exit = new JMenuItem("Exit");
        // Exit sends the same closing event as the window's close button, so it takes the same
        // path, including EXIT_ON_CLOSE.
        exit.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        file.add(exit);

        JMenu search = new JMenu("Search");
        search.setMnemonic(KeyEvent.VK_S);
        search.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND));
        search.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND_NEXT));
        search.add(SearchTextActions.getMenuPresenter(SearchTextActions.FIND_PREV));
        // The Cancel presenter is used as a JMenuItem so its text can be replaced for this menu.
        JMenuItem cancel = (JMenuItem) SearchTextActions.getMenuPresenter(SearchTextActions.CANCEL);
        cancel.setText("Cancel Search");
        search.add(cancel);

        JMenu view = new JMenu("View");
        view.setMnemonic(KeyEvent.VK_V);
        view.add(SnapshotToClipboardAction.getMenuPresenter());

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);
        menuBar.add(search);
        menuBar.add(view);
        menuBar.add(new DisplayTimeUnitsSelector());
        setJMenuBar(menuBar);

        // The same graph panel sits in the toolbar and is handed to the navigation panel, which
        // records the graphs chosen in it.
        GraphSelectionPanel graphs = new GraphSelectionPanel();
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(new ViewsNavigationPanel(graphs));
        toolbar.addSeparator();
        toolbar.add(ViewLogAction.getToolbarPresenter());
        toolbar.add(ViewLogSummaryAction.getToolbarPresenter());
        toolbar.add(graphs);
        toolbar.addSeparator();
        toolbar.add(SnapshotAction.getToolbarPresenter());
        toolbar.add(TimeAdjustmentAction.getToolbarPresenter());
        getContentPane().add(toolbar, BorderLayout.NORTH);

        setSize(1200, 800);
        // A null relative component centres the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Synchronized so that callers on different threads still get one single frame.
     */
    public static synchronized MainFrame get() {
        if (instance == null) {
            instance = new MainFrame();
        }
        return instance;
    }

    /**
     * Show the given panel in the content area.
     */
    public void setContentPanel(ContentPanel panel) {
        // The content area holds one panel at a time; the previous one is removed before the new
        // one takes the centre.
        if (contentPanel != null) {
            getContentPane().remove(contentPanel);
        }
        contentPanel = panel;
        getContentPane().add(panel, BorderLayout.CENTER);
        // The shown panel's lookup becomes the Context's content lookup, replacing that of the
        // panel removed.
        Context.setContentLookup(panel.getLookup());
        // The frame may already be showing, so its layout and painting are redone for the changed
        // children.
        revalidate();
        repaint();
    }
}
