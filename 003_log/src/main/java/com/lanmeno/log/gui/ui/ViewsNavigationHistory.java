/*
 * The history of the views the user opened, shared by the back and forward actions. The top of
 * the back stack is the view shown now: a graph ID (0 and up), -1 for the log summary or -2 for
 * the raw log. Opening a view pushes it and clears the forward stack; going back moves the top to
 * the forward stack and going forward moves it back.
 */
package com.lanmeno.log.gui.ui;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ViewsNavigationHistory {

    private static final ViewsNavigationHistory instance = new ViewsNavigationHistory();

    private final Deque<Integer> backStack = new ArrayDeque<>();
    private final Deque<Integer> forwardStack = new ArrayDeque<>();

    private ViewsNavigationHistory() {
    }

    public static ViewsNavigationHistory getInstance() {
        return instance;
    }

    /**
     * Record a view the user opened; opening the view shown now again adds nothing.
     *
     * @param viewID graph ID, -1 (summary) or -2 (raw log)
     */
    public void push(int viewID) {
        if (backStack.isEmpty() || backStack.peek() != viewID) {
            backStack.push(viewID);
            forwardStack.clear();
        }
    }

    public void goBack() {
        forwardStack.push(backStack.pop());
    }

    public void goForward() {
        backStack.push(forwardStack.pop());
    }

    /**
     * @return the view to show after a move: the top of the back stack
     */
    public int getPreviousViewID() {
        return backStack.peek();
    }

    public int getBackStackSize() {
        return backStack.size();
    }

    public int getForwardStackSize() {
        return forwardStack.size();
    }
}
