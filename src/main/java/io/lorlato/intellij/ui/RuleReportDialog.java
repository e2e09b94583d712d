/*
 * Shows a report text in a dialog. The constructor stores the text and calls init, which builds
 * the center panel from it, and the dialog's only button closes it.
 */
package io.lorlato.intellij.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBTextArea;
import com.intellij.util.ui.JBUI;

import io.lorlato.intellij.LorlaToBundle;

import java.awt.Font;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Read-only viewer showing a text report, letting the user scroll or copy it. */
final class RuleReportDialog extends DialogWrapper {

  private final String text;

  private RuleReportDialog(
      final @NotNull Project project, final @NotNull String title, final @NotNull String text) {
    super(project, true);
    this.text = text;
    setTitle(title);
    setOKButtonText(LorlaToBundle.message("button.close"));
    // init builds the content through createCenterPanel, which reads text, so text must be
    // assigned before this call.
    init();
  }

  static void show(
      final @NotNull Project project, final @NotNull String title, final @NotNull String text) {
    new RuleReportDialog(project, title, text).show();
  }

  @Override
  protected Action @NotNull [] createActions() {
    // Only the OK action is offered, and the constructor relabels it Close.
    return new Action[] {getOKAction()};
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    final JBTextArea area = new JBTextArea(text);
    area.setEditable(false);
    // A monospaced font keeps column-aligned report text lined up, at the area's default size.
    area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
    // Putting the caret at offset 0 makes the scroll view open at the top.
    area.setCaretPosition(0);
    final JScrollPane scroll = ScrollPaneFactory.createScrollPane(area);
    scroll.setPreferredSize(JBUI.size(760, 420));
    return scroll;
  }
}
