/*
 * Search bar made of a vertical stack of rows, each pairing an operation combo box with a text
 * field and add/remove buttons; between 1 and 15 rows exist at a time. Each non-empty row becomes
 * a predicate on a line of text through searchFunctionMap, and every reader ignores rows with
 * empty text. Any edit that changes the effective filters calls refreshSearch: typed text, a new
 * operation on a non-empty row, or removal of a non-empty row. Enter and Shift+Enter in a field go
 * to the supplied keyboard listener as "searchForward" and "searchBackward".
 */
package com.lanmeno.log.gui.ui;

import com.lanmeno.log.gui.utils.UIUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class CompositeSearchBar extends JPanel {
    private static final String FIND_NEXT = "searchForward";
    static final String FIND_PREVIOUS = "searchBackward";
    private static final int MIN_SEARCHBAR_PANELS = 1;
    private static final int MAX_SEARCHBAR_PANELS = 15;

    /**
     * Curried matchers keyed by the exact strings shown in SearchComboBox; a combo item without a
     * key here would make get return null in getRowFilters. Example: "Begins with" applied to "GC"
     * yields a predicate that is true for "GC pause" and false for "Full GC".
     */
    private static final Map<String, Function<String, Function<String, Boolean>>> searchFunctionMap = new HashMap<String, Function<String, Function<String, Boolean>>>() {
        {
            put("Contains", searchString -> inputText -> inputText.contains(searchString));
            put("Not Contains", searchString -> inputText -> !inputText.contains(searchString));
            put("Begins with", searchString -> inputText -> inputText.startsWith(searchString));
            put("Ends with", searchString -> inputText -> inputText.endsWith(searchString));
            put("Equals", searchString -> inputText -> inputText.equals(searchString));
            put("Not Equals", searchString -> inputText -> !inputText.equals(searchString));
        }
    };

    private final List<SearchRow> searchRows;
    private final JPanel enclosingPanel;
    private final ActionListener searchKeyboardActionListener;
    private final TextSearchPanel searchPanel;
    private final Runnable refreshSearch;

    public CompositeSearchBar(TextSearchPanel searchPanel, ActionListener searchKeyboardActionListener, Runnable refreshSearch) {
        this.searchPanel = searchPanel;
        this.searchKeyboardActionListener = searchKeyboardActionListener;
        this.refreshSearch = refreshSearch;
        searchRows = new ArrayList<>();
        // Alias for this, which the inner row classes use to add and remove themselves.
        enclosingPanel = this;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The bar starts with one row, so searchRows is never empty and index 0 and the last index
        // are always valid.
        addNewSearchRow();
    }

    private void addNewSearchRow() {
        SearchRow searchRow = new SearchRow();
        enclosingPanel.add(searchRow);
        searchRows.add(searchRow);
        // The row must already be in searchRows at this point, because the button states are
        // derived from the list size.
        checkAddRemoveButtonStatus();
        // Revalidate lays out the newly added row; repaint redraws the panel.
        enclosingPanel.revalidate();
        enclosingPanel.repaint();
        searchRow.getSearchField().requestFocusInWindow();
    }

    /**
     * Only the last row keeps an enabled add button, so rows are always appended at the end.
     * Remove is disabled when a single row is left. At 15 rows every add button is disabled and
     * the remove buttons keep their earlier state. Example: with 3 rows, rows 0 and 1 get add
     * disabled, row 2 gets add enabled, and all three get remove enabled.
     */
    private void checkAddRemoveButtonStatus() {
        if (searchRows.size() == MIN_SEARCHBAR_PANELS) {
            searchRows.get(0).getRemoveButton().setEnabled(false);
            searchRows.get(0).getAddButton().setEnabled(true);
            searchRows.get(0).getSearchField().requestFocusInWindow();
        } else if (searchRows.size() == MAX_SEARCHBAR_PANELS) {
            for (SearchRow panel : searchRows) {
                panel.getAddButton().setEnabled(false);
            }
        } else {
            for (int i = 0; i < searchRows.size(); i++) {
                SearchRow panel = searchRows.get(i);
                panel.getRemoveButton().setEnabled(true);
                panel.getAddButton().setEnabled(false);
            }
            int lastRowIndex = searchRows.size() - 1;
            searchRows.get(lastRowIndex).getAddButton().setEnabled(true);
            searchRows.get(lastRowIndex).getSearchField().requestFocusInWindow();

        }
    }

    public List<Function<String, Boolean>> getRowFilters() {
        List<Function<String, Boolean>> filters = new ArrayList<Function<String, Boolean>>();
        for (SearchRow panel : searchRows) {
            // In case-insensitive mode the search text is upper-cased; the predicates then compare
            // it with the input text exactly as they receive it.
            String searchText = searchPanel.isCaseSensitive() ? panel.getSearchField().getText() : panel.getSearchField().getText().toUpperCase();
            // Empty rows contribute no filter, so a bar whose rows are all empty yields an empty
            // list.
            if (searchText.isEmpty()) {
                continue;
            }
            String selectedOperation = panel.getSearchComboBox().getSelectedItem().toString();
            filters.add(searchFunctionMap.get(selectedOperation).apply(searchText));
        }
        return filters;
    }

    /**
     * Returns operation and text pairs for the non-empty rows in row order. The text is returned
     * as typed, without the upper-casing done in getRowFilters.
     */
    public List<String[]> getSearchOpList() {
        return searchRows.stream().filter(panel -> !panel.getSearchField().getText().isEmpty())
                .map(panel -> new String[]{panel.getSearchComboBox().getSelectedItem().toString(),
                                           panel.getSearchField().getText()})
                .collect(Collectors.toList());
    }

    public JTextField getLastTextField() {
        return searchRows.get(searchRows.size() - 1).getSearchField();
    }

    public Optional<String> getLastNonEmptyText() {
        // A reduce that keeps its second argument returns the last non-empty text, or an empty
        // Optional when every field is blank.
        return searchRows.stream().map(panel -> panel.getSearchField().getText())
                    .filter(searchText -> !searchText.isEmpty()).reduce((first, second) -> second);
    }

    public boolean isSearchTextAvailable() {
        return getLastNonEmptyText().isPresent();
    }

    private final class SearchComboBox extends JComboBox<String> {

        public final JTextField companionSearchField;

        public SearchComboBox(JTextField companionSearchField) {
            super(new String[]{"Contains", "Not Contains", "Begins with", "Ends with", "Equals", "Not Equals"});
            this.companionSearchField = companionSearchField;
            // These bindings act while the text field has focus and pass the given string to the
            // shared listener as the action command.
            companionSearchField.registerKeyboardAction(searchKeyboardActionListener, FIND_NEXT,
                                            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
            companionSearchField.registerKeyboardAction(searchKeyboardActionListener, FIND_PREVIOUS,
                                            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);

            // Copy, paste, cut and select-all use the menu shortcut mask from UIUtils and map to
            // the text field's standard editor actions.
            KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtils.MENU_SHORTCUT_KEY_MASK, false);
            KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, UIUtils.MENU_SHORTCUT_KEY_MASK, false);
            KeyStroke cut = KeyStroke.getKeyStroke(KeyEvent.VK_X, UIUtils.MENU_SHORTCUT_KEY_MASK, false);
            KeyStroke selectAll = KeyStroke.getKeyStroke(KeyEvent.VK_A, UIUtils.MENU_SHORTCUT_KEY_MASK, false);

            InputMap im = companionSearchField.getInputMap(WHEN_FOCUSED);

            im.put(copy, DefaultEditorKit.copyAction);
            im.put(paste, DefaultEditorKit.pasteAction);
            im.put(cut, DefaultEditorKit.cutAction);
            im.put(selectAll, DefaultEditorKit.selectAllAction);

            // The ignore action is empty, so Shift+M in the field triggers no action binding.
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_DOWN_MASK, false), "ignore");
            companionSearchField.getActionMap().put("ignore", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });

            companionSearchField.addKeyListener(new KeyAdapter() {
                // The text is saved on key press and compared on release, so keys that leave the
                // text unchanged, such as arrows or modifiers, do not refresh the search.
                String previousValue = "";
                @Override
                public void keyPressed(KeyEvent e) {
                    previousValue = companionSearchField.getText();
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    if (!previousValue.equals(companionSearchField.getText())) {
                        refreshSearch.run();
                    }
                }
            });

            addItemListener(e -> {
                // A new operation only changes the results when the row has text; focus returns to
                // the field so typing can continue.
                if( !companionSearchField.getText().isEmpty() ) {
                    refreshSearch.run();
                    companionSearchField.requestFocusInWindow();
                }
            });
        }

        @Override
        public void addActionListener(ActionListener l) {
            if (!companionSearchField.getText().equals("")) {
                refreshSearch.run();
            }
        }

    }

    private final class SearchRow extends JPanel {

        final JTextField searchField;
        final SearchComboBox searchComboBox;
        final JButton addButton, removeButton;

        public SearchRow() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            searchField = new JTextField(20);
            searchComboBox = new SearchComboBox(searchField);
            addButton = new JButton("+");
            removeButton = new JButton("-");
            // Every add button appends at the end, which is consistent with only the last row's
            // add button being enabled.
            addButton.addActionListener((e) -> addNewSearchRow());

            removeButton.addActionListener((e) -> {
                // This check also stops removal of the last row when the button is clicked
                // programmatically through doClick.
                if (searchRows.size() > MIN_SEARCHBAR_PANELS) {
                    searchRows.remove(this);
                    enclosingPanel.remove(this);
                    enclosingPanel.revalidate();
                    enclosingPanel.repaint();
                    // An empty row contributed no filter, so removing it needs no new search.
                    if (!searchField.getText().isEmpty()) {
                        refreshSearch.run();
                    }
                    // Runs after the removal so the button states reflect the reduced count; for
                    // example, dropping to one row disables that row's remove button.
                    checkAddRemoveButtonStatus();
                }

            });
            add(searchComboBox);
            add(searchField);
            add(addButton);
            add(removeButton);

            InputMap im = searchField.getInputMap(WHEN_FOCUSED);
            // Menu shortcut plus "=" or "-" adds or removes a row. The actions go through doClick
            // only when the button is enabled, so the keys follow the same path and the same
            // limits as the buttons.
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, UIUtils.MENU_SHORTCUT_KEY_MASK, false), "addRow");
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, UIUtils.MENU_SHORTCUT_KEY_MASK, false), "delRow");
            searchField.getActionMap().put("addRow", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (addButton.isEnabled()) {
                        addButton.doClick();
                    }
                }
            });
            searchField.getActionMap().put("delRow", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (removeButton.isEnabled()) {
                        removeButton.doClick();
                    }
                }
            });
        }

        public JTextField getSearchField() {
            return searchField;
        }

        public SearchComboBox getSearchComboBox() {
            return searchComboBox;
        }

        public JButton getAddButton() {
            return addButton;
        }

        public JButton getRemoveButton() {
            return removeButton;
        }

    }
}
