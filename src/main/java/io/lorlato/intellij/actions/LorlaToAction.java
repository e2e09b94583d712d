package io.lorlato.intellij.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

import io.lorlato.intellij.LorlaToBundle;

import org.jetbrains.annotations.NotNull;

/**
 * Base for project-scoped LorlaTo actions, encoding the
 * applicability rule they share (a non-default project with a base path)
 * in one place. Operation-specific gating belongs in
 * {@link #isEnabled(Project)}.
 */
abstract class LorlaToAction extends DumbAwareAction {
    private final String textKey;
    private final String descriptionKey;

    LorlaToAction(@NotNull String textKey, @NotNull String descriptionKey) {
        this.textKey = textKey;
        this.descriptionKey = descriptionKey;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update runs on a background thread, so isEnabled overrides must not need the UI thread;
        // ClearResultsAction uses getServiceIfCreated for this reason.
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        // Resolved on every update rather than once, so the labels follow the current plugin
        // language.
        event.getPresentation().setText(LorlaToBundle.message(textKey));
        event.getPresentation()
                .setDescription(LorlaToBundle.message(descriptionKey));
        // The checks short-circuit in order, so isEnabled is only called for a non-null,
        // non-default project that has a base path.
        event.getPresentation()
                .setEnabled(
                        project != null
                                && !project.isDefault()
                                && project.getBasePath() != null
                                && isEnabled(project));
    }

    /** Operation-specific availability beyond the shared project rule. */
    boolean isEnabled(@NotNull Project project) {
        // The shared project rule alone decides availability unless a subclass overrides this.
        return true;
    }
}
