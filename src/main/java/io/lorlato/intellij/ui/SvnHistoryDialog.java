package io.lorlato.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;

import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.rules.Bug2RuleClient;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses one change from the SVN history of a path, or of the project when there is none: the
 * commits on top ({@code bug2rule/history}), the changes of the selected revision below
 * ({@code bug2rule/revision}). Engine calls run off the EDT and come back with
 * {@link ModalityState#any()}, since the dialog is modal.
 */
public final class SvnHistoryDialog extends DialogWrapper {

    /** The chosen change: its file, its commit, the code before and after, and its context. */
    public record Choice(@NotNull String path, @NotNull String revision, @NotNull String author,
                         @NotNull String date, @NotNull String message,
                         @NotNull String before, @NotNull String after,
                         @NotNull List<Map<String, Object>> supportFiles,
                         @NotNull List<String> notes) { }

    private final ProjectReviewService service;
    private final @Nullable String path;
    private final DefaultListModel<Bug2RuleClient.Commit> commits = new DefaultListModel<>();
    private final JList<Bug2RuleClient.Commit> commitList = new JList<>(commits);
    private final DefaultListModel<Bug2RuleClient.Change> changes = new DefaultListModel<>();
    private final JList<Bug2RuleClient.Change> changeList = new JList<>(changes);
    private final JBLabel status = new JBLabel();
    /** Cancelled when the dialog closes: calls still in flight are then dropped. */
    private final ProgressIndicator indicator = new EmptyProgressIndicator();

    /** The changes of the selected commit; null while they are not loaded. */
    private Bug2RuleClient.RevisionChanges shownRevision;

    public SvnHistoryDialog(@NotNull Project project, @NotNull ProjectReviewService service,
                            @Nullable String path) {
        super(project, true);
        this.service = service;
        this.path = path;
        setTitle(LorlaToBundle.message("svn.title"));
        commitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        changeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        commitList.setCellRenderer(new ColoredListCellRenderer<>() {
            @Override
            protected void customizeCellRenderer(@NotNull JList<? extends Bug2RuleClient.Commit> list,
                                                 Bug2RuleClient.Commit c, int index, boolean selected,
                                                 boolean hasFocus) {
                append("r" + c.revision(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
                append("  " + c.author() + "  " + c.date() + "  ", SimpleTextAttributes.GRAYED_ATTRIBUTES);
                append(firstLine(c.message()));
            }
        });
        changeList.setCellRenderer(new ColoredListCellRenderer<>() {
            @Override
            protected void customizeCellRenderer(@NotNull JList<? extends Bug2RuleClient.Change> list,
                                                 Bug2RuleClient.Change c, int index, boolean selected,
                                                 boolean hasFocus) {
                append(c.label());
                append("  " + c.kind(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }
        });
        commitList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) commitSelected();
        });
        changeList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) updateOk();
        });
        Disposer.register(getDisposable(), indicator::cancel);
        init();
        updateOk();
        status.setText(LorlaToBundle.message("svn.loading"));
        run(() -> {
            List<Bug2RuleClient.Commit> list = Bug2RuleClient.history(service, path, indicator);
            return () -> showCommits(list);
        });
    }

    /** The first line of a commit message, trimmed. */
    public static @NotNull String firstLine(@NotNull String message) {
        String text = message.strip();
        int end = text.indexOf('\n');
        return (end < 0 ? text : text.substring(0, end)).strip();
    }

    /** The selected change of the listed revision, or null while none is chosen. */
    public @Nullable Choice choice() {
        Bug2RuleClient.Change change = changeList.getSelectedValue();
        Bug2RuleClient.Commit commit = commitList.getSelectedValue();
        Bug2RuleClient.RevisionChanges revision = shownRevision;
        if (change == null || commit == null || revision == null) {
            return null;
        }
        // The change's label names its file; a blank one falls back to the path asked for.
        String file = !change.label().isBlank() ? change.label() : path == null ? "" : path;
        return new Choice(file, commit.revision(), commit.author(), commit.date(), commit.message(),
                change.before(), change.after(), revision.supportFiles(), revision.notes());
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        JPanel top = new JPanel(new BorderLayout(0, JBUI.scale(4)));
        top.add(new JBLabel(path == null ? LorlaToBundle.message("svn.history.project")
                : LorlaToBundle.message("svn.history.path", path)), BorderLayout.NORTH);
        top.add(ScrollPaneFactory.createScrollPane(commitList), BorderLayout.CENTER);
        OnePixelSplitter splitter = new OnePixelSplitter(true, 0.6f);
        splitter.setFirstComponent(top);
        splitter.setSecondComponent(ScrollPaneFactory.createScrollPane(changeList));
        JPanel panel = new JPanel(new BorderLayout(0, JBUI.scale(6)));
        panel.add(splitter, BorderLayout.CENTER);
        panel.add(status, BorderLayout.SOUTH);
        panel.setPreferredSize(JBUI.size(760, 520));
        return panel;
    }

    private void showCommits(List<Bug2RuleClient.Commit> list) {
        list.forEach(commits::addElement);
        status.setText(list.isEmpty() ? LorlaToBundle.message("svn.noHistory") : "");
        if (!list.isEmpty()) {
            commitList.setSelectedIndex(0);
        }
    }

    /** Lists nothing until the selected commit's revision arrives from the engine. */
    private void commitSelected() {
        Bug2RuleClient.Commit commit = commitList.getSelectedValue();
        changes.clear();
        shownRevision = null;
        updateOk();
        if (commit == null) {
            return;
        }
        status.setText(LorlaToBundle.message("svn.loading"));
        // Without a path the revision is asked for the whole project, as the history was.
        String target = path == null ? "" : path;
        run(() -> {
            Bug2RuleClient.RevisionChanges revision =
                    Bug2RuleClient.revision(service, target, commit.revision(), indicator);
            return () -> showRevision(commit, revision);
        });
    }

    private void showRevision(Bug2RuleClient.Commit commit, Bug2RuleClient.RevisionChanges revision) {
        // A revision that arrives after another commit was selected is dropped.
        if (commitList.getSelectedValue() != commit) {
            return;
        }
        changes.clear();
        revision.changes().forEach(changes::addElement);
        shownRevision = revision;
        status.setText(revision.changes().isEmpty() ? LorlaToBundle.message("svn.noChanges") : "");
        if (!changes.isEmpty()) {
            changeList.setSelectedIndex(0);
        }
        updateOk();
    }

    private void updateOk() {
        getOKAction().setEnabled(choice() != null);
    }

    /** Work done off the EDT; returns what to apply on the EDT afterwards. */
    private interface Step {
        Runnable run() throws EngineException;
    }

    private void run(Step step) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Runnable apply;
            try {
                apply = step.run();
            } catch (ProcessCanceledException e) {
                return;
            } catch (EngineException e) {
                apply = () -> status.setText(LorlaToBundle.message("svn.failed", e.getMessage()));
            }
            Runnable done = apply;
            ApplicationManager.getApplication().invokeLater(() -> {
                if (!indicator.isCanceled()) {
                    done.run();
                }
            }, ModalityState.any());
        });
    }
}
