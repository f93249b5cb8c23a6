/*
 * Builds highlight markups for a log record's text from a search context shared through static
 * state. `setContext` installs a list of (operation, text) pairs and a case flag, and `reset`
 * clears the list. `getMarkups` then checks every pair against the content. It returns an empty
 * list as soon as any pair fails, so the pairs act together as one AND condition. Otherwise the
 * spans it collected are sorted and merged by `adjustForCollision` so that no two returned markups
 * overlap or touch.
 */
package com.lanmeno.log.gui.markup.impl;

import com.lanmeno.log.gui.markup.spi.MarkupProvider;
import com.lanmeno.log.model.api.LogRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TextHighlightProvider implements MarkupProvider {

    private static final String HIGHLIGHT_STYLE = "font-weight:bold;color:black;background-color:#F8AF40;";
    /**
     * Static, so every instance reads the same context. Each entry holds the operation name at
     * index 0 and the search text at index 1.
     */
    private static List<String[]> searchContextList = Collections.emptyList();
    /**
     * Only `setContext` changes this flag. `reset` leaves it at its last value.
     */
    private static boolean caseSensitive;

    public TextHighlightProvider() {

    }

    /**
     * Replaces the context for all instances at once. The list is stored as given, not copied.
     */
    public static void setContext(List<String[]> inputContext, boolean isCaseSensitive) {
        caseSensitive = isCaseSensitive;
        searchContextList = inputContext;
    }

    public static void reset() {
        searchContextList = Collections.emptyList();
    }

    /**
     * Offsets in the result refer to `content` as it was matched, which is the lower-cased copy
     * when the search is case-insensitive.
     */
    @Override
    public List<? extends Markup> getMarkups(final LogRecord record, String content) {
        if (searchContextList.isEmpty()) {
            return Collections.emptyList();
        }

        List<MarkupProvider.StyleMarkup> res = new ArrayList<>();
        if(!caseSensitive) {
            content = content.toLowerCase();
        }
        for(String[] searchOpAndInputString : searchContextList) {
            String selectedOperation = searchOpAndInputString[0];
            // Search text is lower-cased here too, so both sides compare in the same case.
            String searchText = caseSensitive? searchOpAndInputString[1]: searchOpAndInputString[1].toLowerCase();
            // An empty search text is skipped outright and can never make the whole match fail.
            if(searchText.isEmpty()) {
                continue;
            }
            if (selectedOperation.equals("Contains") && content.contains(searchText)) {
                // Finds every non-overlapping occurrence by restarting after each hit. For
                // example, "aaaa" searched for "aa" gives spans [0,2) and [2,4).
                int idx = 0;
                while (( idx = content.indexOf(searchText, idx)) >= 0) {
                    res.add(new MarkupProvider.StyleMarkup(idx, idx + searchText.length(), HIGHLIGHT_STYLE));
                    idx += searchText.length();
                }
            }
            else if (selectedOperation.equals("Not Contains") && content.contains(searchText)) {
                return Collections.emptyList();
            }
            else if (selectedOperation.equals("Not Contains") && !content.contains(searchText)) {
                continue;
            }
            else if (selectedOperation.equals("Begins with") && content.startsWith(searchText)) {
                res.add(new StyleMarkup(0, searchText.length(), HIGHLIGHT_STYLE));
            }
            else if (selectedOperation.equals("Ends with") && content.endsWith(searchText)) {
                res.add(new StyleMarkup(content.length() - searchText.length(), content.length(), HIGHLIGHT_STYLE));
            }
            else if (selectedOperation.equals("Equals") && content.equals(searchText)) {
                res.add(new StyleMarkup(0, searchText.length(), HIGHLIGHT_STYLE));
            }
            else if (selectedOperation.equals("Not Equals") && !content.equals(searchText)) {
                // A passing "Not Equals" marks the entire content.
                res.add(new StyleMarkup(0, content.length(), HIGHLIGHT_STYLE));
            }
            else{
                return Collections.emptyList();
            }
        }
        return adjustForCollision(res);
    }

    /**
     * Sorts spans by start, then merges each pair where the next span starts at or before the
     * current one's end. For example, [0,2), [2,4) and [3,6) collapse to [0,6).
     */
    private List<? extends Markup> adjustForCollision(List<StyleMarkup> res) {
        if (res.size() <= 1) {
            return res;
        }

        Collections.sort(res, Comparator.comparingInt(MarkupProvider.StyleMarkup::getStart));

        for (int i = 0; i < res.size() - 1; i++) {
            MarkupProvider.StyleMarkup style1 = res.get(i);
            MarkupProvider.StyleMarkup style2 = res.get(i + 1);
            if (style2.getStart() <= style1.getEnd()) {
                res.remove(i);
                res.remove(i);
                // The merged span always uses the single highlight style, so any differing style
                // in the inputs is dropped.
                res.add(i, new StyleMarkup(style1.getStart(), Math.max(style1.getEnd(), style2.getEnd()), HIGHLIGHT_STYLE));
                // Stepping back re-checks the merged span against the next one, which lets a chain
                // of overlaps fold into one span.
                i--;
            }
        }
        return res;

    }
}
