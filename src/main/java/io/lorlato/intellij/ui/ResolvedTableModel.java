package io.lorlato.intellij.ui;

import io.lorlato.api.Finding;
import io.lorlato.api.ReviewResult;
import io.lorlato.intellij.LorlaToBundle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One row per risk: the rule ids, where the problem sits, and a summary.
 * A risk folds one or more findings ({@link ReviewResult#resolvedGroups}) into a single row, so
 * related findings do not repeat as near-identical rows.
 */
final class ResolvedTableModel extends AbstractTableModel {

  /**
   * Bundle keys, resolved per column in getColumnName. Their order must match the switch in
   * getValueAt, which maps 0 to rules, 1 to location, and any other index to the summary.
   */
  private static final String[] COLUMNS = {"column.rules", "column.oldLocation", "column.summary"};
  static final int[] WIDTHS = {260, 260, 560};

  private List<List<Finding>> rows = List.of();

  /**
   * The resolved findings grouped into risks: one inner list per group, in file then line order.
   * Out-of-range or null group indices are skipped; element 0 is the row's representative location.
   */
  static @NotNull List<List<Finding>> risks(@Nullable ReviewResult r) {
    final List<List<Finding>> out = new ArrayList<>();
    if (r == null || r.resolvedFindings == null) {
      return out;
    }
    final List<Finding> resolved = r.resolvedFindings;
    if (r.resolvedGroups != null && !r.resolvedGroups.isEmpty()) {
      for (final List<Integer> group : r.resolvedGroups) {
        final List<Finding> findings = new ArrayList<>();
        for (final Integer i : group) {
          // A null index, or one outside resolvedFindings, is dropped without notice. So a group
          // may end up shorter than listed.
          if (i != null && i >= 0 && i < resolved.size()) {
            findings.add(resolved.get(i));
          }
        }
        // A group whose indices are all dropped yields no row. This keeps every row non-empty,
        // which the get(0) calls below rely on.
        if (!findings.isEmpty()) {
          out.add(findings);
        }
      }
    } else {
      // Without grouping, each finding becomes its own one-element risk.
      resolved.forEach(f -> out.add(List.of(f)));
    }
    // String.valueOf keeps a null path from throwing; it sorts as the text "null". List.sort is
    // stable, so risks with equal path and line keep their group order.
    out.sort(Comparator.<List<Finding>, String>comparing(k -> String.valueOf(k.get(0).path))
        .thenComparingInt(k -> line(k.get(0))));
    return out;
  }

  /** The distinct rule ids of the risk, in order, joined. */
  static String rules(final List<Finding> risk) {
    // For example, rules A, B, A join to "A + B".
    return risk.stream().map(f -> f.ruleId).distinct().collect(Collectors.joining(" + "));
  }

  private static int line(final Finding f) {
    return f.primaryLocation != null && f.primaryLocation.range != null
        ? f.primaryLocation.range.startLine
        : 0;
  }

  void set(final @NotNull List<List<Finding>> risks) {
    // The copy keeps later changes to the caller's list out of the table. List.copyOf rejects a
    // null list or null elements.
    rows = List.copyOf(risks);
    fireTableDataChanged();
  }

  /** The risk group under a selected row, or null when out of range. */
  @Nullable List<Finding> at(final int row) {
    return row >= 0 && row < rows.size() ? rows.get(row) : null;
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
  public String getColumnName(final int column) {
    return LorlaToBundle.message(COLUMNS[column]);
  }

  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    // Relies on each group being non-empty, as risks() guarantees. A group passed to set() some
    // other way must also be non-empty.
    final List<Finding> risk = rows.get(rowIndex);
    final Finding f = risk.get(0);
    return switch (columnIndex) {
      case 0 -> rules(risk);
      case 1 -> FindingTexts.location(f);
      default -> FindingTexts.summary(f);
    };
  }
}
