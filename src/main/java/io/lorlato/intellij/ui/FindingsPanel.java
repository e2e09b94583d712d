/*
 * Shows the latest review of the project as a tool window: a status line, a table of findings, an
 * optional table of resolved risks and a read-only details pane. The constructor builds the
 * layout, wires selection, double-click, Enter and popup handling, and subscribes to review
 * results and service changes, which all funnel into one debounced refresh on the event thread.
 * Each refresh pulls the latest stored review from the service, fills both table models, restores
 * the previous selection and rewrites the status text and details. The review a refresh used is
 * kept in a field, so details, navigation, suppression and feedback all act on the review the
 * visible rows came from. Feedback is sent to the engine in a cancellable background task.
 */
package io.lorlato.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.JBUI;

import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.SourceRange;
import io.lorlato.api.protocol.Messages;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.review.StoredReview;
import io.lorlato.intellij.settings.LorlaToSettings;

import java.awt.BorderLayout;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Findings tool window content: the fixed status line, the findings and resolved tables and a
 * read-only details split. Rebuilds from {@link ProjectReviewService#latest()} on every
 * {@link ProjectReviewService#RESULTS} event (debounced so a burst of results cannot thrash the table).
 * Selecting a row shows its details; double-click/Enter navigates.
 */
final class FindingsPanel extends SimpleToolWindowPanel implements Disposable {

  /**
   * Classification values offered in the feedback chooser, in display order; the chosen string is
   * sent unchanged as the classification of the feedback request.
   */
  private static final List<String> FEEDBACK = List.of(
      "CONFIRMED_DEFECT", "RISK_WORTH_REVIEW", "INTENTIONAL_DUPLICATE",
      "FALSE_POSITIVE", "ENVIRONMENT_INSUFFICIENT", "UNCONFIRMED");

  private final Project project;
  private final ProjectReviewService service;

  private final JBLabel status = new JBLabel();
  private final FindingsTableModel model = new FindingsTableModel();
  private final JBTable table = new JBTable(model);
  private final ResolvedTableModel resolvedModel = new ResolvedTableModel();
  private final JBTable resolvedTable = new JBTable(resolvedModel);
  private final JBLabel resolvedTitle = new JBLabel();
  private final JPanel resolvedPanel = new JPanel(new BorderLayout());
  private final JBTextArea details = new JBTextArea();
  /**
   * Single-shot 250 ms timer whose tick runs refresh on the event thread; each restart pushes the
   * tick back, so several change events inside 250 ms produce one rebuild.
   */
  private final Timer refreshTimer = new Timer(250, e -> refresh());
  /**
   * Review the tables were last built from; readers use this rather than calling latest() again,
   * so row content and staleness checks refer to the same review.
   */
  private StoredReview shown;
  /**
   * Locale used for the current headers and time format; it is null until the first refresh, so
   * that refresh always rebuilds the columns.
   */
  private Locale shownLocale;

  FindingsPanel(@NotNull Project project) {
    super(true, true);
    this.project = project;
    this.service = ProjectReviewService.getInstance(project);
    // Without this the timer would keep refreshing every 250 ms after the first event.
    refreshTimer.setRepeats(false);

    ActionManager actions = ActionManager.getInstance();
    ActionToolbar toolbar = actions.createActionToolbar("LorlaToToolWindow",
        (ActionGroup) actions.getAction("LorlaTo.ToolWindowToolbar"), true);
    toolbar.setTargetComponent(this);
    setToolbar(toolbar.getComponent());

    status.setBorder(JBUI.Borders.empty(4, 8));

    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setShowGrid(false);
    // Reacts only to the final selection event; selecting a finding clears the resolved table so
    // the details pane describes one row at a time.
    table.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) {
        if (table.getSelectedRow() >= 0) resolvedTable.clearSelection();
        showDetails();
      }
    });
    resolvedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    resolvedTable.setShowGrid(false);
    // Clearing the findings table first matters: its listener then finds no selected finding and
    // blanks the details, and showResolvedDetails writes afterwards. A cleared resolved selection
    // gives a null risk, so the two listeners never clear each other back and forth.
    resolvedTable.getSelectionModel().addListSelectionListener(e -> {
      List<Finding> risk = selectedRisk();
      if (!e.getValueIsAdjusting() && risk != null) {
        table.clearSelection();
        showResolvedDetails(risk);
      }
    });
    new DoubleClickListener() {
      @Override
      protected boolean onDoubleClick(@NotNull MouseEvent event) {
        openResolved(selectedRisk());
        return true;
      }
    }.installOn(resolvedTable);
    new DoubleClickListener() {
      @Override
      protected boolean onDoubleClick(@NotNull MouseEvent event) {
        navigate(selected());
        return true;
      }
    }.installOn(table);
    // Enter navigates only while the findings table has focus, matching the double-click
    // behaviour.
    table.registerKeyboardAction(e -> navigate(selected()),
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

    // Right-click menu; the Bug2Rule entry reuses the registered action when present.
    DefaultActionGroup popup = new DefaultActionGroup(
        new InsertSuppressionAction(), new CopyFingerprintAction(), new FeedbackAction());
    // getAction returns null when no action is registered under this id, in which case the popup
    // keeps just the three finding actions.
    AnAction bug2rule = actions.getAction("LorlaTo.Bug2Rule");
    if (bug2rule != null) {
      popup.addSeparator();
      popup.add(bug2rule);
    }
    PopupHandler.installPopupMenu(table, popup, "LorlaToFindingsPopup");

    applyColumnWidths();

    details.setEditable(false);
    details.setLineWrap(true);
    details.setWrapStyleWord(true);
    details.setBorder(JBUI.Borders.empty(6, 8));

    // Vertical splits: the two tables take 60% above the details, and inside that the findings
    // table takes 70% above the resolved panel.
    OnePixelSplitter splitter = new OnePixelSplitter(true, 0.6f);
    JScrollPane tableScroll = ScrollPaneFactory.createScrollPane(table, true);
    tableScroll.setColumnHeaderView(table.getTableHeader());
    JScrollPane resolvedScroll = ScrollPaneFactory.createScrollPane(resolvedTable, true);
    resolvedScroll.setColumnHeaderView(resolvedTable.getTableHeader());
    resolvedTitle.setBorder(JBUI.Borders.empty(4, 8));
    resolvedPanel.add(resolvedTitle, BorderLayout.NORTH);
    resolvedPanel.add(resolvedScroll, BorderLayout.CENTER);
    // Hidden until a refresh finds at least one resolved risk.
    resolvedPanel.setVisible(false);
    OnePixelSplitter lists = new OnePixelSplitter(true, 0.7f);
    lists.setFirstComponent(tableScroll);
    lists.setSecondComponent(resolvedPanel);
    splitter.setFirstComponent(lists);
    splitter.setSecondComponent(ScrollPaneFactory.createScrollPane(details, true));

    JPanel content = new JPanel(new BorderLayout());
    content.add(status, BorderLayout.NORTH);
    content.add(splitter, BorderLayout.CENTER);
    setContent(content);

    // Connecting with this panel as parent ends the subscription when the panel is disposed; the
    // change listener is registered with the same parent.
    project.getMessageBus().connect(this).subscribe(ProjectReviewService.RESULTS,
        this::scheduleRefresh);
    service.addChangeListener(this::scheduleRefresh, this);
    // Fills the panel immediately instead of waiting for the first event.
    refresh();
  }

  /**
   * Posts the restart to the event thread with any modality, so a refresh still happens while a
   * modal dialog is open; the project's disposed condition drops the request once the project is
   * closed.
   */
  private void scheduleRefresh() {
    // Debounce a burst of change events into a single rebuild on the EDT.
    ApplicationManager.getApplication().invokeLater(refreshTimer::restart,
        ModalityState.any(), project.getDisposed());
  }

  /**
   * Each loop is bounded by both the width table and the actual column count, and widths are
   * scaled for the screen. It must run again after a structure change, because the table then
   * recreates its columns with default widths.
   */
  private void applyColumnWidths() {
    for (int i = 0; i < FindingsTableModel.WIDTHS.length && i < table.getColumnModel().getColumnCount(); i++) {
      TableColumn c = table.getColumnModel().getColumn(i);
      c.setPreferredWidth(JBUI.scale(FindingsTableModel.WIDTHS[i]));
    }
    for (int i = 0; i < ResolvedTableModel.WIDTHS.length && i < resolvedTable.getColumnModel().getColumnCount(); i++) {
      resolvedTable.getColumnModel().getColumn(i).setPreferredWidth(JBUI.scale(ResolvedTableModel.WIDTHS[i]));
    }
  }

  /**
   * Column headers are read from the bundle when columns are created, so a locale change forces a
   * structure change and reapplies widths. The selected finding is captured before model.set,
   * because replacing the data clears the table selection. It is matched again by fingerprint and
   * rule, or by resultId. If it is gone, the first row is selected, so with three rows and the old
   * finding removed, row 0 becomes selected.
   */
  private void refresh() {
    if (project.isDisposed()) return;
    Locale locale = LorlaToSettings.effectiveLocaleSafe();
    if (!locale.equals(shownLocale)) {
      shownLocale = locale;
      model.fireTableStructureChanged();
      resolvedModel.fireTableStructureChanged();
      applyColumnWidths();
    }
    Finding selected = selected();
    StoredReview review = service.latest();
    shown = review;
    model.set(review == null ? List.of() : review.shownFindings(),
        review == null ? p -> false : p -> service.isFileStale(review, p));
    int row = model.indexOf(selected);
    if (row >= 0) table.getSelectionModel().setSelectionInterval(row, row);
    else if (model.getRowCount() > 0 && table.getSelectedRow() < 0) {
      table.getSelectionModel().setSelectionInterval(0, 0);
    }
    List<List<Finding>> risks = ResolvedTableModel.risks(review == null ? null : review.result);
    resolvedModel.set(risks);
    resolvedTitle.setText(LorlaToBundle.message("resolved.title", risks.size()));
    // Only a change in visibility triggers the relayout, so ordinary refreshes do not revalidate
    // the splitter.
    if (resolvedPanel.isVisible() != !risks.isEmpty()) {
      resolvedPanel.setVisible(!risks.isEmpty());
      resolvedPanel.getParent().revalidate(); // toggling surfaces must re-layout the splitter
    }
    // Every piece of the status is escaped by statusText, so only its own tags are interpreted as
    // HTML.
    status.setText("<html>" + statusText(review) + "</html>");
    showDetails();
  }

  /**
   * Converts the view row to a model row, so a sorted or filtered view still maps to the right
   * risk; returns null when nothing is selected.
   */
  private @Nullable List<Finding> selectedRisk() {
    int row = resolvedTable.getSelectedRow();
    return row < 0 ? null : resolvedModel.at(resolvedTable.convertRowIndexToModel(row));
  }

  /**
   * Expects a non-empty group: the first finding supplies the old location. Each finding adds its
   * summary and explanation. The rule id is prefixed only when the group holds more than one, so
   * two findings give lines such as "ruleA: summary".
   */
  private void showResolvedDetails(@NotNull List<Finding> risk) {
    Finding f = risk.get(0);
    StringBuilder sb = new StringBuilder(LorlaToBundle.message("resolved.details")).append("\n\n");
    sb.append(LorlaToBundle.message("column.rules")).append(": ")
        .append(ResolvedTableModel.rules(risk)).append('\n');
    sb.append(LorlaToBundle.message("column.oldLocation")).append(": ")
        .append(FindingTexts.location(f)).append('\n');
    for (Finding each : risk) {
      sb.append('\n').append(risk.size() > 1 ? each.ruleId + ": " : "")
          .append(FindingTexts.summary(each)).append('\n');
      if (each.message != null && each.message.explanation != null) sb.append(each.message.explanation).append('\n');
    }
    details.setText(sb.toString());
    details.setCaretPosition(0);
  }

  /**
   * Opens the file of the group's first finding without a position, since a resolved risk's old
   * range need not match the current text.
   */
  private void openResolved(@Nullable List<Finding> risk) {
    if (risk == null || risk.get(0).path == null) return;
    VirtualFile file = service.fileFor(risk.get(0).path);
    if (file != null) FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
  }

  /**
   * Lines appear in this order: running notice, engine failure, last review failure, then either
   * the empty message or the mode and time plus the summary. SINGLE is labelled as a project
   * review and any other mode with the other label. The time uses shownLocale, which refresh sets
   * before calling here.
   */
  private @NotNull String statusText(@Nullable StoredReview review) {
    StringBuilder sb = new StringBuilder();
    if (service.isRunning()) sb.append("<b>").append(FindingTexts.html(LorlaToBundle.message("status.running"))).append("</b><br>");
    EngineService engine = EngineService.getInstance();
    if (engine.state() == EngineService.State.FAILED && engine.lastError() != null) {
      sb.append(FindingTexts.html(LorlaToBundle.message("status.engineFailed", engine.lastError()))).append("<br>");
    }
    String failure = service.lastFailure();
    if (failure != null) sb.append(FindingTexts.html(LorlaToBundle.message("status.lastFailure", failure))).append("<br>");
    if (review == null) {
      sb.append(FindingTexts.html(LorlaToBundle.message("status.empty")));
      return sb.toString();
    }
    String when = DateFormat.getTimeInstance(DateFormat.MEDIUM, shownLocale)
        .format(new Date(review.finishedAtMillis));
    String mode = LorlaToBundle.message(review.mode == ReviewMode.SINGLE
        ? "status.modeProject" : "status.modeSvn");
    sb.append("<b>").append(FindingTexts.html(mode)).append("</b> &middot; ")
        .append(FindingTexts.html(when)).append("<br>");
    sb.append(FindingTexts.html(FindingTexts.status(review.result, model.getRowCount(),
        service.staleReason(review), staleFiles(review))));
    return sb.toString();
  }

  /**
   * Collects paths from coverage and findings into a set, so a file with three findings that also
   * appears in coverage is counted once before the stale check.
   */
  private int staleFiles(StoredReview review) {
    Set<String> paths = new HashSet<>();
    if (review.result.coverage != null) {
      for (Coverage.FileCoverage fc : review.result.coverage.files) {
        if (fc.path != null) paths.add(fc.path);
      }
    }
    for (Finding f : review.result.findings) if (f.path != null) paths.add(f.path);
    int stale = 0;
    for (String p : paths) if (service.isFileStale(review, p)) stale++;
    return stale;
  }

  private @Nullable Finding selected() {
    int row = table.getSelectedRow();
    return row < 0 ? null : model.at(table.convertRowIndexToModel(row));
  }

  /**
   * Uses the stored review instead of latest(), so details match the review that produced the
   * selected row.
   */
  private void showDetails() {
    Finding f = selected();
    StoredReview review = shown;
    if (f == null || review == null) {
      details.setText("");
      return;
    }
    details.setText(FindingTexts.details(f, review.result,
        f.path != null && service.isFileStale(review, f.path)));
    details.setCaretPosition(0);
  }

  private void navigate(@Nullable Finding f) {
    StoredReview review = shown;
    if (f == null || review == null || f.path == null) return;
    VirtualFile file = service.fileFor(f.path);
    if (file == null) {
      Dialogs.warning(project, LorlaToBundle.message("navigate.missing", f.path),
          LorlaToBundle.message("notification.title"));
      return;
    }
    SourceRange r = f.primaryLocation == null ? null : f.primaryLocation.range;
    // For a stale file the offset no longer identifies the span, so navigate by line and column.
    boolean stale = service.isFileStale(review, f.path);
    OpenFileDescriptor descriptor = r == null ? new OpenFileDescriptor(project, file)
        : stale ? new OpenFileDescriptor(project, file,
            Math.max(0, r.startLine - 1), Math.max(0, r.startColumn - 1))
        : new OpenFileDescriptor(project, file, r.startOffset);
    Editor editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
    // Select only when the offset still identifies the reviewed span.
    if (editor != null && r != null && !stale) {
      // Both ends are clamped to the document length: in a 100-character document, range 95..120
      // selects 95..100.
      int length = editor.getDocument().getTextLength();
      editor.getSelectionModel().setSelection(Math.min(r.startOffset, length), Math.min(r.endOffset, length));
    }
  }

  @Override
  public void dispose() {
    // Stops a pending tick so no refresh runs after disposal.
    refreshTimer.stop();
  }

  /** The panel's rendered state as text, for headless verification. */
  @NotNull List<String> describe() {
    // Refreshes directly, so the description reflects current service state even when a timer tick
    // or a posted restart is still pending.
    refresh(); // synchronous figures, independent of pending timer/invokeLater scheduling
    List<String> lines = new ArrayList<>();
    // Tags are stripped after line breaks become newlines. &amp; is decoded last so an escaped
    // "&amp;lt;" yields "&lt;" rather than "<".
    String plainStatus = status.getText().replace("<br>", "\n").replaceAll("<[^>]+>", "")
        .replace("&middot;", "-").replace("&nbsp;", " ")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    // Each status line becomes its own entry, so a running notice and the summary appear
    // separately.
    for (String line : plainStatus.split("\n")) lines.add("status: " + line);
    StringBuilder header = new StringBuilder("columns:");
    for (int c = 0; c < model.getColumnCount(); c++) {
      header.append(c == 0 ? " " : " | ").append(model.getColumnName(c));
    }
    lines.add(header.toString());
    // Rows are read through getValueAt, so they show the same localized strings and stale marks as
    // the table.
    for (int r = 0; r < model.getRowCount(); r++) {
      StringBuilder row = new StringBuilder("row:");
      for (int c = 0; c < model.getColumnCount(); c++) {
        row.append(c == 0 ? " " : " | ").append(model.getValueAt(r, c));
      }
      lines.add(row.toString());
    }
    // Blank details lines, such as the separators between sections, are dropped.
    for (String line : details.getText().split("\n")) {
      if (!line.isBlank()) lines.add("details: " + line);
    }
    lines.add("toolbar: " + toolbarActions());
    return lines;
  }

  /**
   * Lists the ids of the toolbar group's children, only when the group is a DefaultActionGroup;
   * children without an id are skipped.
   */
  private String toolbarActions() {
    AnAction group = ActionManager.getInstance().getAction("LorlaTo.ToolWindowToolbar");
    StringBuilder sb = new StringBuilder();
    if (group instanceof DefaultActionGroup d) {
      for (AnAction a : d.getChildActionsOrStubs()) {
        String id = ActionManager.getInstance().getId(a);
        if (id != null) sb.append(sb.isEmpty() ? "" : ", ").append(id);
      }
    }
    return sb.toString();
  }

  /**
   * Base for the popup entries: the label comes from the bundle each time it is shown, and update
   * enables the entry only while a finding row is selected and a review is shown.
   */
  private abstract class FindingAction extends DumbAwareAction {
    FindingAction(String key) {
      super(() -> LorlaToBundle.message(key));
    }

    // update() reads the table selection, so it runs on the EDT.
    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.EDT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      e.getPresentation().setEnabled(selected() != null && shown != null);
    }
  }

  /**
   * Does nothing unless the finding has a path and rule id, the path's file type supports inline
   * suppression and the file can be resolved.
   */
  private final class InsertSuppressionAction extends FindingAction {
    InsertSuppressionAction() {
      super("popup.suppress");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      Finding f = selected();
      StoredReview review = shown;
      if (f == null || review == null || f.path == null || f.ruleId == null
          || !ProjectReviewService.supportsInlineSuppression(f.path)) return;
      VirtualFile file = service.fileFor(f.path);
      if (file == null) return;
      // The path is read once here; the staleness check passed on lets the insertion ask later
      // whether the file still matches the review.
      String path = f.path;
      Suppressions.insertInteractively(project, file, f.ruleId, Suppressions.targetLine(f),
          () -> !service.isFileStale(review, path));
    }
  }

  /**
   * Copies the selected finding's fingerprint to the clipboard; nothing is copied when the finding
   * has none.
   */
  private final class CopyFingerprintAction extends FindingAction {
    CopyFingerprintAction() {
      super("popup.copyFingerprint");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      Finding f = selected();
      if (f != null && f.fingerprint != null) {
        CopyPasteManager.getInstance().setContents(new StringSelection(f.fingerprint));
      }
    }
  }

  /**
   * The review and finding are captured when the popup opens, so a choice made after a refresh is
   * still recorded against the row that was clicked.
   */
  private final class FeedbackAction extends FindingAction {
    FeedbackAction() {
      super("popup.feedback");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      Finding f = selected();
      StoredReview review = shown;
      if (f == null || review == null) return;
      JBPopupFactory.getInstance()
          .createPopupChooserBuilder(FEEDBACK)
          .setTitle(LorlaToBundle.message("feedback.title", f.ruleId))
          .setItemChosenCallback(choice -> recordFeedback(review, f, choice))
          .createPopup()
          .showInCenterOf(table);
    }
  }

  /**
   * Builds the request from the review's project id and the finding's identifying fields, with the
   * author taken from the user.name system property. The cancellable background task opens the
   * engine session via ensureOpen first. An engine failure becomes an error notification, and the
   * generic result is not used.
   */
  private void recordFeedback(StoredReview review, Finding f, String classification) {
    Messages.FeedbackParams params = new Messages.FeedbackParams();
    params.projectId = review.projectId;
    params.fingerprint = f.fingerprint;
    params.ruleId = f.ruleId;
    params.ruleVersion = f.ruleVersion;
    params.path = f.path;
    params.classification = classification;
    params.author = System.getProperty("user.name");
    new Task.Backgroundable(project, LorlaToBundle.message("feedback.task"), true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          service.ensureOpen(indicator);
          EngineService.getInstance().request("feedback/record",
              params, Messages.GenericResult.class, indicator);
        } catch (EngineException ex) {
          LorlaToNotifier.error(project, ex.getMessage());
        }
      }
    }.queue();
  }
}
