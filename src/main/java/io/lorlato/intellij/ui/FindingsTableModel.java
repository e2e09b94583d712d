package io.lorlato.intellij.ui;

import io.lorlato.api.Finding;
import io.lorlato.intellij.LorlaToBundle;

import java.util.List;
import java.util.function.Predicate;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table model over the shown finding rows. Cell values are localized strings resolved at
 * {@link #getValueAt} time; {@code FindingsPanel} refreshes the column headers on a locale change.
 * Rows whose file is stale get a mark in the location column.
 */
final class FindingsTableModel extends AbstractTableModel {

  private static final String[] COLUMNS = {"column.severity", "column.priority", "column.rule",
      "column.location", "column.summary"};

  /**
   * Unscaled pixel widths in the same order as COLUMNS; the panel scales them with JBUI.scale.
   */
  static final int[] WIDTHS = {80, 90, 160, 260, 560};

  private List<Finding> rows = List.of();
  private Predicate<String> stale = path -> false;

  void set(@NotNull List<Finding> findings, @NotNull Predicate<String> stalePaths) {
    // A snapshot, so later changes to the caller's list do not affect the rows. List.copyOf
    // rejects null elements.
    rows = List.copyOf(findings);
    stale = stalePaths;
    fireTableDataChanged();
  }

  @Nullable Finding at(int row) {
    // Out-of-range rows give null instead of throwing, so stale view indices read as no selection.
    return row >= 0 && row < rows.size() ? rows.get(row) : null;
  }

  int indexOf(@Nullable Finding finding) {
    if (finding == null) return -1;
    for (int i = 0; i < rows.size(); i++) {
      Finding f = rows.get(i);
      // Match by fingerprint and rule; resultId is the fallback for findings without a fingerprint.
      boolean same = finding.fingerprint != null
          ? finding.fingerprint.equals(f.fingerprint) && finding.ruleId.equals(f.ruleId)
          : finding.resultId != null && finding.resultId.equals(f.resultId);
      if (same) return i;
    }
    return -1;
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public int getColumnCount() {
    return COLUMNS.length;
  }

  @Override
  public String getColumnName(int column) {
    return LorlaToBundle.message(COLUMNS[column]);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Finding f = rows.get(rowIndex);
    return switch (columnIndex) {
      // String.valueOf renders a missing severity or priority as "null" rather than failing.
      case 0 -> String.valueOf(f.severity);
      case 1 -> String.valueOf(f.reviewPriority);
      case 2 -> f.ruleId;
      case 3 -> FindingTexts.location(f)
          + (f.path != null && stale.test(f.path) ? " " + LorlaToBundle.message("column.staleMark") : "");
      // Column 4, the summary.
      default -> FindingTexts.summary(f);
    };
  }
}
