package io.lorlato.intellij.annotator;

import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import io.lorlato.api.Finding;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.Severity;
import io.lorlato.api.SourceRange;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.review.StoredReview;
import io.lorlato.intellij.settings.LorlaToSettings;
import io.lorlato.intellij.ui.FindingTexts;
import io.lorlato.intellij.ui.LorlaToNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor annotations: reviewable project files open in the editor are reviewed
 * in the background through {@link ProjectReviewService#reviewBuffer}, and the
 * shown findings become editor annotations with their severity, message and
 * tooltip. Languages that support inline suppression also get an
 * {@link InsertSuppressionFix}.
 *
 * <p>Reviewing while editing only happens when
 * {@linkplain LorlaToSettings#annotateWhileEditing() annotate-while-editing}
 * is enabled, and is skipped while the engine has failed recently. Results are
 * discarded once the document no longer matches the reviewed snapshot.</p>
 */
public final class LorlaToAnnotator extends ExternalAnnotator<LorlaToAnnotator.Info, LorlaToAnnotator.Result>
        implements DumbAware {
    private static final Logger LOG = Logger.getInstance(LorlaToAnnotator.class);

    /** How long after an engine failure editor reviews are skipped. */
    private static final long FAILED_ENGINE_BACKOFF_MS = 30_000;

    /** Last reported engine error message, so the same failure is logged and notified only once in a row. */
    private static volatile String lastReportedError;

    /** Buffer snapshot collected for one review. */
    public static final class Info {
        final Project project;
        final VirtualFile file;
        final Document document;
        final String path;   // project-relative display path
        final String text;   // buffer snapshot at collection time
        final long stamp;    // document modification stamp at collection time

        Info(Project project, VirtualFile file, Document document, String path, String text, long stamp) {
            this.project = project;
            this.file = file;
            this.document = document;
            this.path = path;
            this.text = text;
            this.stamp = stamp;
        }

        /** Project-relative display path of the reviewed buffer. */
        public @NotNull String path() {
            return path;
        }

        /** Document modification stamp of the buffer snapshot this review ran against. */
        public long stamp() {
            return stamp;
        }
    }

    /** Worker result for one buffer. */
    public static final class Result {
        final Info info;
        final ReviewResult review;

        Result(Info info, ReviewResult review) {
            this.info = info;
            this.review = review;
        }

        /** The worker's findings for the buffer. */
        public @NotNull ReviewResult review() {
            return review;
        }

        /** The snapshot this result was computed from (see {@link LorlaToAnnotator#isCurrent}). */
        public @NotNull Info info() {
            return info;
        }
    }

    /** One editor annotation to create. */
    public record Spec(@NotNull HighlightSeverity severity, @NotNull TextRange range,
                       @NotNull String message, @NotNull String tooltip, @NotNull Finding finding) {
    }

    @Override
    public @Nullable Info collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
        return collect(file, editor.getDocument());
    }

    /**
     * Without an editor there is no buffer to snapshot, so batch and offline inspection never
     * review.
     */
    @Override
    public @Nullable Info collectInformation(@NotNull PsiFile file) {
        return null;
    }

    /** Takes a snapshot of the document, or {@code null} when it should not be reviewed. */
    public static @Nullable Info collect(@NotNull PsiFile file, @NotNull Document document) {
        if (!LorlaToSettings.getInstance().annotateWhileEditing()) {
            return null;
        }
        Project project = file.getProject();
        if (project.isDefault() || project.isDisposed()) {
            return null;
        }

        VirtualFile vf = file.getViewProvider().getVirtualFile();
        // Only local files that are reviewable by name and current content are snapshotted.
        if (!vf.isInLocalFileSystem()
                || !ProjectReviewService.isReviewable(vf.getName(), document.getImmutableCharSequence())) {
            return null;
        }
        // Files without a project-relative path are skipped.
        String path = ProjectReviewService.getInstance(project).relativePath(vf);
        if (path == null) {
            return null;
        }
        // The text is copied to a String so the worker reads a fixed snapshot. The stamp read
        // alongside it marks which document version that text is.
        return new Info(project, vf, document, path, document.getImmutableCharSequence().toString(),
                document.getModificationStamp());
    }

    @Override
    public @Nullable Result doAnnotate(@Nullable Info info) {
        if (info == null || info.project.isDisposed()) {
            return null;
        }
        // Skip the review while the engine has failed recently.
        if (EngineService.getInstance().failedRecently(FAILED_ENGINE_BACKOFF_MS)) {
            return null;
        }

        ProgressIndicator indicator = ProgressManager.getGlobalProgressIndicator();
        // reviewBuffer may poll this while running. It turns true once the project is disposed or
        // the document is edited past the snapshot.
        BooleanSupplier outdated = () -> info.project.isDisposed()
                || info.document.getModificationStamp() != info.stamp;
        try {
            ReviewResult review = ProjectReviewService.getInstance(info.project)
                    .reviewBuffer(info.path, info.text, info.stamp, indicator, outdated);
            // Clearing after a success means a later failure is reported again, even with the same
            // message as before.
            lastReportedError = null;
            return new Result(info, review);
        } catch (EngineException e) {
            // Only the first of a run of identical failure messages is logged and notified;
            // Objects.equals also covers a null message.
            if (!Objects.equals(lastReportedError, e.getMessage())) {
                lastReportedError = e.getMessage();
                LOG.warn("LorlaTo editor review of " + info.path + " failed: " + e.getMessage());
                LorlaToNotifier.error(info.project, e.getMessage());
            }
            // A failed review yields null, so apply adds no annotations.
            return null;
        }
    }

    @Override
    public void apply(@NotNull PsiFile file, @Nullable Result result, @NotNull AnnotationHolder holder) {
        if (result == null) {
            return;
        }
        // The in-file suppression fix is only offered where the language supports it.
        boolean inline = ProjectReviewService.supportsInlineSuppression(result.info.path);
        // specs checks isCurrent again here, so a result is dropped if the document changed
        // between doAnnotate and apply.
        for (Spec spec : specs(result)) {
            AnnotationBuilder builder = holder.newAnnotation(spec.severity(), spec.message())
                    .range(spec.range())
                    .tooltip(spec.tooltip());
            if (inline) {
                // The fix keeps the snapshot stamp so it can tell later whether the document still
                // matches the findings.
                builder = builder.withFix(new InsertSuppressionFix(spec.finding(), result.info.stamp));
            }
            builder.create();
        }
    }

    /**
     * A worker result is only usable while the document is still at the
     * snapshot's stamp and the worker's {@code documentVersion}, when present,
     * matches that stamp.
     */
    public static boolean isCurrent(@NotNull Result result) {
        // A null documentVersion means the worker reported none; then only the document stamp is
        // compared.
        Long version = result.review.documentVersion;
        // Comparing the Long with the primitive stamp unboxes it, so values are compared, not
        // references.
        return result.info.document.getModificationStamp() == result.info.stamp
                && (version == null || version == result.info.stamp);
    }

    /**
     * The annotations for a result: the shown findings whose primary location
     * has a range in this buffer, with ranges clamped to the current document
     * length. Empty unless {@link #isCurrent} holds.
     */
    public static @NotNull List<Spec> specs(@NotNull Result result) {
        if (!isCurrent(result)) {
            LOG.debug("discarding LorlaTo result for " + result.info.path
                    + ": document changed after stamp " + result.info.stamp);
            return List.of();
        }
        int length = result.info.document.getTextLength();
        List<Spec> specs = new ArrayList<>();
        for (Finding f : result.review.findings) {
            if (!StoredReview.isShown(f) || f.primaryLocation == null || f.primaryLocation.range == null) {
                continue;
            }
            // The primary location's own path wins, and the finding's path is the fallback.
            // Findings for other files are skipped.
            String path = f.primaryLocation.path != null ? f.primaryLocation.path : f.path;
            if (!result.info.path.equals(path)) {
                continue;
            }
            SourceRange r = f.primaryLocation.range;
            // Offsets are clamped to the current length, and end never precedes start. With length
            // 100, 95..120 becomes 95..100, 150..160 becomes 100..100, and 40..30 becomes 40..40.
            int start = Math.max(0, Math.min(r.startOffset, length));
            int end = Math.max(start, Math.min(r.endOffset, length));
            // An empty range at the very end of the document has no character to widen into, so it
            // stays empty.
            if (end == start && end < length) {
                end = start + 1; // widen an empty range to one character so it stays visible
            }
            specs.add(new Spec(severity(f.severity), new TextRange(start, end),
                    FindingTexts.annotationMessage(f), FindingTexts.tooltipHtml(f), f));
        }
        return specs;
    }

    /**
     * ERROR maps to ERROR and INFO to WEAK_WARNING. Null and every other severity map to WARNING.
     */
    static @NotNull HighlightSeverity severity(@Nullable Severity s) {
        if (s == Severity.ERROR) {
            return HighlightSeverity.ERROR;
        }
        if (s == Severity.INFO) {
            return HighlightSeverity.WEAK_WARNING;
        }
        return HighlightSeverity.WARNING;
    }
}
