/*
 * The application-wide lookup: the opened log's objects (set by the start) merged with the lookup
 * of the content panel that MainFrame currently shows. Actions and panels find their models here
 * and listen to its results to follow a newly opened log or a newly shown view.
 */
package com.lanmeno.log.gui.model;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;

import java.util.Arrays;

public final class Context {

    private static final InstanceContent content = new InstanceContent();
    private static final ContextLookup lookup = new ContextLookup(new AbstractLookup(content));

    private Context() {
    }

    public static <T> T lookup(Class<T> clazz) {
        return lookup.lookup(clazz);
    }

    public static <T> Lookup.Result<T> lookupResult(Class<T> clazz) {
        return lookup.lookupResult(clazz);
    }

    /**
     * Replace the opened log's objects.
     *
     * @param objects objects of the opened log
     */
    public static void set(Object... objects) {
        content.set(Arrays.asList(objects), null);
    }

    /**
     * Set the lookup of the active content panel.
     *
     * @param contentLookup content panel lookup
     */
    public static void setContentLookup(Lookup contentLookup) {
        lookup.setContentLookup(contentLookup);
    }

    private static final class ContextLookup extends ProxyLookup {
        private final Lookup global;

        ContextLookup(Lookup global) {
            super(global);
            this.global = global;
        }

        void setContentLookup(Lookup contentLookup) {
            setLookups(global, contentLookup);
        }
    }
}
