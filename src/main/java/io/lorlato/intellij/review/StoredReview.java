package io.lorlato.intellij.review;

import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewResult;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The latest review result together with the workspace revision it describes.
 * <p>
 * Two independent mechanisms feed staleness:
 * <ul>
 *   <li>discrete events set {@link #staleReason} (a crashed engine, a rules
 *       push) — {@link ProjectReviewService#staleReason} reads that field;</li>
 *   <li>per-file edit sequences answer "did this file change after the review
 *       started" on demand.</li>
 * </ul>
 */
public final class StoredReview {

    /**
     * The review result as received from the engine.
     */
    @NotNull
    public final ReviewResult result;

    /**
     * The mode the review was requested with.
     */
    @NotNull
    public final ReviewMode mode;

    /**
     * Engine project id the review ran against.
     */
    @NotNull
    public final String projectId;

    /**
     * Monotonic order used to keep only the newest of concurrent reviews.
     */
    public final long order;

    /**
     * Workspace edit sequence captured when the review started. Files whose
     * recorded change sequence is older are unchanged since then.
     */
    public final long startSequence;

    /**
     * {@code EngineService.generation()} the review was produced under.
     */
    public final long engineGeneration;

    /**
     * Wall-clock completion time.
     */
    public final long finishedAtMillis;

    /**
     * Volatile so a mark set on one thread is seen by readers on others.
     */
    @Nullable
    private volatile String staleReason;

    /**
     * Package-private: instances are built by code in this package.
     */
    StoredReview(@NotNull ReviewResult result, @NotNull ReviewMode mode, @NotNull String projectId,
                 long order, long startSequence, long engineGeneration, long finishedAtMillis) {
        this.result = result;
        this.mode = mode;
        this.projectId = projectId;
        this.order = order;
        this.startSequence = startSequence;
        this.engineGeneration = engineGeneration;
        this.finishedAtMillis = finishedAtMillis;
    }

    /**
     * Definitely not describing the workspace any more for a discrete reason.
     * Only the first recorded reason is kept.
     */
    void markStale(@NotNull String reason) {
        // A later reason never replaces an earlier one.
        if (staleReason == null) {
            staleReason = reason;
        }
    }

    @Nullable
    String explicitStaleReason() {
        return staleReason;
    }

    /**
     * The findings an editor may show: effective, not merged anywhere.
     */
    @NotNull
    public List<Finding> shownFindings() {
        // Returns a new list on each call, and the result is left unchanged.
        List<Finding> shown = new ArrayList<>();
        for (Finding f : result.findings) {
            if (isShown(f)) {
                shown.add(f);
            }
        }
        return shown;
    }

    /**
     * Whether a finding is visible in the editor and the sidebar.
     */
    public static boolean isShown(@NotNull Finding f) {
        // Findings merged into another finding are hidden, and so are findings that are not
        // effective.
        return f.effective && f.mergedInto == null;
    }
}
