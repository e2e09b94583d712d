package io.lorlato.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import io.lorlato.api.ReviewMode;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.ui.LorlaToToolWindowFactory;

import org.jetbrains.annotations.NotNull;

/** Reviews the whole project in the background and shows the results in the tool window. */
public final class ReviewProjectAction extends LorlaToAction {
    public ReviewProjectAction() {
        super("action.reviewProject", "action.reviewProject.description");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project != null) {
            // The review runs as a background task; the tool window shows its progress and result.
            ProjectReviewService.getInstance(project).scheduleReview(ReviewMode.SINGLE);
            LorlaToToolWindowFactory.show(project);
        }
    }
}
