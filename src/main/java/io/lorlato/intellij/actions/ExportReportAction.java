/*
 * Exports a review as an HTML report: the user picks a scope from a three-button dialog and a
 * target file, then open documents are saved and a cancellable background task runs the review,
 * writes the HTML, and sends a notification. The verdict picks the notification text and whether
 * the report counts as complete. Cancelling the dialog or the file chooser ends the action with no
 * side effects.
 */
package io.lorlato.intellij.actions;

import com.intellij.CommonBundle;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import io.lorlato.api.ReviewMode;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.ui.LorlaToNotifier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the review scope and a target file, runs the review in the
 * background, saves the HTML report there and notifies the user.
 */
public final class ExportReportAction extends LorlaToAction {
    public ExportReportAction() {
        super("action.exportReport", "action.exportReport.description");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) return;

        // The result is the index of the pressed button: 0 is project, 1 is svn, 2 is cancel, and
        // closing the window gives -1.
        int choice =
                Messages.showDialog(
                        project,
                        LorlaToBundle.message("report.scope.message", project.getName()),
                        LorlaToBundle.message("report.title"),
                        new String[] {
                            LorlaToBundle.message("report.scope.project"),
                            LorlaToBundle.message("report.scope.svn"),
                            CommonBundle.getCancelButtonText()
                        },
                        0,
                        Messages.getQuestionIcon());
        // Both cancel (2) and closing the window (-1) end here, so only 0 or 1 reaches the mode
        // choice.
        if (choice != 0 && choice != 1) return;
        ReviewMode mode = choice == 0 ? ReviewMode.SINGLE : ReviewMode.SVN_BASE_TO_SNAPSHOT;

        // Each run of characters outside letters, digits, dot, underscore and hyphen becomes a
        // single underscore, so "My App (v2)" becomes "My_App_v2_".
        String safeName = project.getName().replaceAll("[^A-Za-z0-9._-]+", "_");
        // Local time to the second, so exports made in different seconds get different default
        // names.
        String date =
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
        FileSaverDescriptor descriptor =
                new FileSaverDescriptor(
                        LorlaToBundle.message("report.title"),
                        LorlaToBundle.message("report.save.description"),
                        "html");
        // With no base path the chooser opens without a start directory.
        String projectPath = project.getBasePath();
        VirtualFileWrapper target =
                FileChooserFactory.getInstance()
                        .createSaveFileDialog(descriptor, project)
                        .save(
                                projectPath == null ? null : Path.of(projectPath),
                                "lorlato-report-" + safeName + "-" + date + ".html");
        // A null result means the user cancelled the save dialog.
        if (target == null) return;
        Path destination = target.getFile().toPath();

        // Save all open documents before the review reads the files.
        FileDocumentManager.getInstance().saveAllDocuments();
        // The true argument makes the task cancellable; the review and the file write run off the
        // UI thread.
        new Task.Backgroundable(
                project,
                LorlaToBundle.message("task.report", project.getName()),
                true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    ProjectReviewService.ReportExport exported =
                            ProjectReviewService.getInstance(project)
                                    .reviewForReport(mode, indicator);
                    // The file is written before any notification, so a write failure takes the
                    // error path and no success notice is sent.
                    Files.writeString(
                            destination, exported.report().html, StandardCharsets.UTF_8);
                    // Only "PASSED" counts as complete; "FINDINGS", any other value, and a null
                    // verdict (which String.valueOf turns into "null") reach the incomplete or
                    // findings text.
                    boolean complete = "PASSED".equals(exported.report().verdict);
                    String verdict =
                            switch (String.valueOf(exported.report().verdict)) {
                                case "PASSED" -> LorlaToBundle.message("report.passed");
                                case "FINDINGS" ->
                                        LorlaToBundle.message(
                                                "report.findings",
                                                exported.result().effectiveFindingCount);
                                default -> LorlaToBundle.message("report.incomplete");
                            };
                    LorlaToNotifier.report(
                            project,
                            LorlaToBundle.message(
                                    "report.saved", verdict, destination, exported.report().digest),
                            complete,
                            destination);
                } catch (EngineException | IOException ex) {
                    // Engine failures and write failures share this notification, which shows the
                    // exception's message.
                    LorlaToNotifier.error(
                            project,
                            LorlaToBundle.message("report.error", ex.getMessage()));
                }
            }
        }.queue();
    }
}
