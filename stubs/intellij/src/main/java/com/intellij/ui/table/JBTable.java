/* Stand-in for the IntelliJ Platform: a plain JTable that selects the row under a right-click. */
package com.intellij.ui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;

public class JBTable extends JTable {
    public JBTable(@NotNull TableModel model) {
        super(model);
        // Added before any popup handler, so the popup acts on the row under the pointer.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                if (SwingUtilities.isRightMouseButton(e) && row >= 0 && !isRowSelected(row)) setRowSelectionInterval(row, row);
            }
        });
    }
}
