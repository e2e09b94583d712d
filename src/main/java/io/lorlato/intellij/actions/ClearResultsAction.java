/*
 * Enables the clear command only when the project's review service already exists and holds either
 * a latest result or a last failure; on click it asks that service to clear.
 */
package io.lorlato.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import io.lorlato.intellij.review.ProjectReviewService;

import org.jetbrains.annotations.NotNull;

/** Clears results or a terminal failure for the project, returning to idle. */
public final class ClearResultsAction extends LorlaToAction {
    public ClearResultsAction() {
        super("action.clear", "action.clear.description");
    }

    @Override
    boolean isEnabled(@NotNull Project project) {
        // getServiceIfCreated does not create the service, so this background-thread check never
        // starts it; a project with no review yet stays disabled.
        ProjectReviewService reviews = project.getServiceIfCreated(ProjectReviewService.class);
        return reviews != null && (reviews.latest() != null || reviews.lastFailure() != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project != null) {
            ProjectReviewService.getInstance(project).clear();
        }
    }
}
