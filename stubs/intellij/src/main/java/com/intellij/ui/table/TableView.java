/* Stand-in for the IntelliJ Platform: a table over a ListTableModel whose rows are objects. */
package com.intellij.ui.table;

import com.intellij.util.ui.ListTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableView<T> extends JBTable {
    public TableView(@NotNull ListTableModel<T> model) {
        super(model);
    }

    @SuppressWarnings("unchecked")
    public @NotNull ListTableModel<T> getListTableModel() {
        return (ListTableModel<T>) getModel();
    }

    public @Nullable T getSelectedObject() {
        int row = getSelectedRow();
        return row < 0 ? null : getListTableModel().getItem(convertRowIndexToModel(row));
    }
}
