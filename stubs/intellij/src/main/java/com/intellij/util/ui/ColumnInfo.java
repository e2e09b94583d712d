/* Stand-in for the IntelliJ Platform: one column of a ListTableModel. */
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ColumnInfo<Item, Aspect> {
    private final String name;

    public ColumnInfo(@NotNull String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract @Nullable Aspect valueOf(Item item);
}
