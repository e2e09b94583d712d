package io.lorlato.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import io.lorlato.api.ReviewMode;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.ui.LorlaToToolWindowFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Reviews the working copy against SVN BASE in the background and shows the new findings and the
 * resolved risks in the tool window.
 */
public final class ReviewSvnChangesAction extends LorlaToAction {
    public ReviewSvnChangesAction() {
        super("action.reviewSvn", "action.reviewSvn.description");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project != null) {
            ProjectReviewService.getInstance(project).scheduleReview(ReviewMode.SVN_BASE_TO_SNAPSHOT);
            LorlaToToolWindowFactory.show(project);
        }
    }
}
