/*
 * Asks for a reason and an optional expiry date for suppressing one rule. doValidate decides
 * whether the input is accepted, and once the dialog closes with OK the caller reads the trimmed
 * values through reason() and until().
 */
package io.lorlato.intellij.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;

import io.lorlato.intellij.LorlaToBundle;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Collects the mandatory reason and optional {@code yyyy-MM-dd} expiry for a line-scoped override. */
final class SuppressionDialog extends DialogWrapper {

  private final String ruleId;
  private final JBTextField reason = new JBTextField(40);
  private final JBTextField until = new JBTextField(12);

  SuppressionDialog(final @NotNull Project project, final @NotNull String ruleId) {
    super(project, true);
    this.ruleId = ruleId;
    setTitle(LorlaToBundle.message("suppress.title"));
    // This placeholder shows only while the expiry field is empty, hinting at the expected format.
    until.getEmptyText().setText("yyyy-mm-dd");
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return FormBuilder.createFormBuilder()
        .addLabeledComponent(LorlaToBundle.message("column.rule") + ":", new JBLabel(ruleId))
        .addLabeledComponent(LorlaToBundle.message("suppress.reason"), reason)
        .addLabeledComponent(LorlaToBundle.message("suppress.until"), until)
        .addComponentToRightColumn(new JBLabel(LorlaToBundle.message("suppress.hint")))
        .getPanel();
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return reason;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    // A reason made only of whitespace counts as missing.
    if (reason.getText().isBlank()) {
      return new ValidationInfo(LorlaToBundle.message("suppress.reasonRequired"), reason);
    }
    final String u = until.getText().trim();
    if (!u.isEmpty()) {
      try {
        // The pattern demands four, two and two digits, so other forms that LocalDate.parse might
        // accept are refused. Throwing here sends a shape failure into the same catch as a parse
        // failure.
        if (!u.matches("\\d{4}-\\d{2}-\\d{2}")) {
          throw new DateTimeParseException("format", u, 0);
        }
        // Parsing then rejects impossible dates that have the right shape, such as 2023-02-30.
        LocalDate.parse(u);
      } catch (DateTimeParseException ignored) {
        return new ValidationInfo(LorlaToBundle.message("suppress.untilInvalid"), until);
      }
    }
    // Null means the input is valid, and an empty expiry is allowed.
    return null;
  }

  @NotNull String reason() {
    return reason.getText().trim();
  }

  @Nullable String until() {
    final String u = until.getText().trim();
    // A blank expiry becomes null, meaning no expiry.
    return u.isEmpty() ? null : u;
  }
}
