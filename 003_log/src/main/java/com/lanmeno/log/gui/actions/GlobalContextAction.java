/*
 * Base of the actions that work on an object found in the Context. The action is enabled while the
 * Context holds an instance of its type that isEnabledForItem accepts, and performing it hands
 * that instance to actionPerformed.
 */
package com.lanmeno.log.gui.actions;

import com.lanmeno.log.gui.model.Context;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.openide.util.Lookup;

public abstract class GlobalContextAction<T> extends AbstractAction {

    /**
     * Kept in a field so that the result and its listener live as long as the action.
     */
    private final Lookup.Result<T> result;

    protected GlobalContextAction(Class<T> clazz) {
        result = Context.lookupResult(clazz);
        result.addLookupListener(e -> {
            if (SwingUtilities.isEventDispatchThread()) {
                updateEnabled();
            } else {
                SwingUtilities.invokeLater(this::updateEnabled);
            }
        });
        updateEnabled();
    }

    private T getItem() {
        for (T item : result.allInstances()) {
            if (isEnabledForItem(item)) {
                return item;
            }
        }
        return null;
    }

    private void updateEnabled() {
        setEnabled(getItem() != null);
    }

    protected boolean isEnabledForItem(T item) {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        T item = getItem();
        if (item != null) {
            actionPerformed(item);
        }
    }

    protected abstract void actionPerformed(T item);
}
