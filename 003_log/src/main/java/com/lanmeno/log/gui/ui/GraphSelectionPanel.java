/*
 * The toolbar's graph chooser: one graph per record type present in the opened log, numbered from
 * 0 in the order the types first appear. Choosing one shows its GraphView and tells the action
 * listeners (the navigation panel records it); setActiveSelection shows a graph without telling
 * them, as navigation does. The list follows the LogModel in the Context.
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.util.Lookup;

/**
 * Graph selection panel.
 */
public final class GraphSelectionPanel extends JPanel {

    private final JComboBox<String> graphs = new JComboBox<>();
    private final Lookup.Result<LogModel> result;
    private List<Class<? extends LogRecord>> recordTypes = List.of();
    private boolean updating;

    public GraphSelectionPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 3, 0));
        add(new JLabel("Graph:"));
        add(graphs);
        graphs.addActionListener(e -> {
            if (!updating && graphs.getSelectedIndex() >= 0) {
                setActiveSelection(graphs.getSelectedIndex());
                for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
                    listener.actionPerformed(e);
                }
            }
        });
        result = Context.lookupResult(LogModel.class);
        result.addLookupListener(e -> update());
        update();
    }

    private void update() {
        LogModel model = Context.lookup(LogModel.class);
        recordTypes = model == null ? List.of() : GraphView.getRecordTypes(model);
        updating = true;
        graphs.removeAllItems();
        recordTypes.forEach(type -> graphs.addItem(type.getSimpleName()));
        graphs.setSelectedIndex(-1);
        updating = false;
        graphs.setEnabled(!recordTypes.isEmpty());
    }

    /**
     * Show the graph with the given ID.
     *
     * @param id graph ID, from 0
     */
    public void setActiveSelection(int id) {
        updating = true;
        graphs.setSelectedIndex(id);
        updating = false;
        MainFrame.get().setContentPanel(new GraphView(GraphView.createChart(Context.lookup(LogModel.class), recordTypes.get(id))));
    }

    public int getActiveSelection() {
        return graphs.getSelectedIndex();
    }

    /**
     * @param listener told when the user chooses a graph
     */
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }
}
