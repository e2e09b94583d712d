/* Stand-in for the IntelliJ Platform: a plain JTable. */
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;

public class JBTable extends JTable {
    public JBTable(@NotNull TableModel model) {
        super(model);
    }
}
