package io.lorlato.intellij.ui;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

import io.lorlato.api.Finding;
import io.lorlato.api.protocol.Messages;
import io.lorlato.intellij.PlatformCompat;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.engine.EngineService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The single implementation of line-scoped suppression. The comment itself is produced by the
 * engine ({@code suppression/inlineText}).
 */
public final class Suppressions {

  private Suppressions() {}

  /** A finding with an enclosing declaration is attached above that declaration; otherwise on its line. */
  public static int targetLine(final @NotNull Finding f) {
    // Lines are 1-based, so 0 or less counts as no container. 0 is returned when there is no
    // location at all, and insertInteractively ignores that.
    if (f.containerRange != null && f.containerRange.startLine > 0) {
      return f.containerRange.startLine;
    }
    return f.primaryLocation != null && f.primaryLocation.range != null
        ? f.primaryLocation.range.startLine
        : 0;
  }

  /**
   * The whole flow: guard staleness, collect reason and expiry, ask the engine for the comment,
   * insert it. {@code stillCurrent} lets a caller say what freshness means for it.
   */
  public static void insertInteractively(
      final @NotNull Project project,
      final @NotNull VirtualFile file,
      final @NotNull String ruleId,
      final int targetLine,
      final @NotNull BooleanSupplier stillCurrent) {
    // No usable line, so there is nothing to attach a suppression to.
    if (targetLine <= 0) {
      return;
    }
    // Checked before the dialog, so the user is not asked for a reason on a stale finding.
    if (!stillCurrent.getAsBoolean()) {
      Dialogs.warning(project, LorlaToBundle.message("suppress.outdated"),
          LorlaToBundle.message("suppress.title"));
      return;
    }
    final SuppressionDialog dialog = new SuppressionDialog(project, ruleId);
    if (!dialog.showAndGet()) { // cancelled
      return;
    }
    // Read on the EDT, before the background task starts.
    final String reason = dialog.reason();
    final String until = dialog.until();

    // A cancellable background task, so the engine request runs off the EDT.
    new Task.Backgroundable(project, LorlaToBundle.message("suppress.task"), true) {
      private String comment;
      private String error;

      @Override
      public void run(@NotNull final ProgressIndicator indicator) {
        try {
          comment = requestComment(ruleId, reason, until, indicator);
        } catch (EngineException e) {
          // Only engine failures are caught here and reported in onSuccess.
          error = e.getMessage();
        }
      }

      @Override
      public void onSuccess() {
        // Runs on the EDT. An empty or blank comment is treated as a failure, just like an error.
        if (error != null || comment == null || comment.isBlank()) {
          final String text = error == null ? LorlaToBundle.message("engine.error.unknown") : error;
          Dialogs.error(project, text, LorlaToBundle.message("suppress.title"));
          return;
        }
        // The document may have changed while the engine answered, so insertComment checks
        // freshness again.
        insertComment(project, file, targetLine, comment, stillCurrent);
      }
    }.queue();
  }

  /** The engine's suppression comment text, or {@code null} when it produced none. */
  public static @Nullable String requestComment(
      final @NotNull String ruleId,
      final @NotNull String reason,
      final @Nullable String until,
      final @Nullable ProgressIndicator indicator)
      throws EngineException {
    final Messages.InlineSuppressionParams params = new Messages.InlineSuppressionParams();
    params.ruleId = ruleId;
    params.reason = reason;
    params.until = until;
    final Messages.GenericResult r =
        EngineService.getInstance().request("suppression/inlineText", params, Messages.GenericResult.class, indicator);
    // A missing "text" entry gives null. Any other value is turned into its string form.
    final Object text = r == null ? null : r.data.get("text");
    return text == null ? null : text.toString();
  }

  /**
   * Inserts the comment above {@code targetLine}, on that line's indentation, re-validating the
   * world first: the document may have changed since the engine answered. Returns whether it was
   * inserted.
   */
  public static boolean insertComment(
      final @NotNull Project project,
      final @NotNull VirtualFile file,
      final int targetLine,
      final @NotNull String comment,
      final @NotNull BooleanSupplier stillCurrent) {
    // The project or file may have gone away while the background task ran.
    if (project.isDisposed() || !file.isValid()) {
      return false;
    }
    if (!stillCurrent.getAsBoolean()) {
      Dialogs.warning(project, LorlaToBundle.message("suppress.outdated"),
          LorlaToBundle.message("suppress.title"));
      return false;
    }
    // No document (for example, a binary file) counts as outdated, just like a line past the end.
    final Document doc = PlatformCompat.read(() -> FileDocumentManager.getInstance().getDocument(file));
    final int lineIndex = targetLine - 1;
    // The index is 0-based. A target beyond the last line, e.g. because the file shrank, counts as
    // outdated.
    if (doc == null || lineIndex < 0 || lineIndex >= PlatformCompat.read(doc::getLineCount)) {
      Dialogs.warning(project, LorlaToBundle.message("suppress.outdated"),
          LorlaToBundle.message("suppress.title"));
      return false;
    }
    // False when the file cannot be made writable. No message is shown in that case.
    if (!FileModificationService.getInstance().prepareVirtualFilesForWrite(project, List.of(file))) {
      return false;
    }
    // A single named command, so one undo removes the inserted comment.
    WriteCommandAction.writeCommandAction(project)
        .withName(LorlaToBundle.message("suppress.command"))
        .run(() -> {
          final int lineStart = doc.getLineStartOffset(lineIndex);
          final String line = doc.getText(new TextRange(lineStart, doc.getLineEndOffset(lineIndex)));
          // Only the leading whitespace is kept; for "    int x;" that is four spaces.
          final String indent = line.substring(0, line.length() - line.stripLeading().length());
          // Insert at column 0 so the comment shares the target's indentation.
          doc.insertString(lineStart, indent + comment + "\n");
        });
    return true;
  }
}
