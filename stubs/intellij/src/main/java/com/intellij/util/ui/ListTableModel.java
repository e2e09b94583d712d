/* Stand-in for the IntelliJ Platform: a table model over a list of items and their ColumnInfos. */
package com.intellij.util.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform's model, columns aren't asked for their class or editability: each column
 * reports Object and no cell is editable.
 */
public class ListTableModel<T> extends AbstractTableModel {
    private final ColumnInfo<T, ?>[] columns;
    private List<T> items = new ArrayList<>();

    @SafeVarargs
    public ListTableModel(ColumnInfo<T, ?> @NotNull ... columns) {
        this.columns = columns;
    }

    public @NotNull List<T> getItems() {
        return items;
    }

    public void setItems(@NotNull List<T> items) {
        this.items = items;
        fireTableDataChanged();
    }

    public T getItem(int row) {
        return items.get(row);
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column].getName();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return columns[column].valueOf(items.get(row));
    }
}
