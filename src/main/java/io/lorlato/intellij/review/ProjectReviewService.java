package io.lorlato.intellij.review;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.LanguageLevelProjectExtension;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.util.messages.Topic;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.protocol.Messages;
import io.lorlato.intellij.PlatformCompat;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.settings.LorlaToSettings;
import io.lorlato.intellij.ui.LorlaToNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project facade around review execution. Every request re-resolves engine/project availability.
 */
@Service(Service.Level.PROJECT)
public final class ProjectReviewService implements Disposable {

    /**
     * Published after {@link #latest results} change, and again while reviews start/finish or go stale.
     */
    public static final Topic<Listener> RESULTS =
            new Topic<>("LorlaTo results", Listener.class, Topic.BroadcastDirection.NONE);

    /**
     * Debug-level logging here only covers a failed engine close during dispose.
     */
    private static final Logger LOG = Logger.getInstance(ProjectReviewService.class);

    private final Project project;
    private final ChangeTracker changes;
    /**
     * Feeds the counter part of request ids.
     */
    private final AtomicLong requests = new AtomicLong();
    /**
     * Taken when a review starts, so a review started later always gets a higher order even if it
     * finishes first.
     */
    private final AtomicLong reviewOrder = new AtomicLong();
    /**
     * Counts reviewProject calls in flight; isRunning is true while it is above zero.
     */
    private final AtomicInteger running = new AtomicInteger();

    /**
     * Replaced only under synchronized(this), so the order check and the write happen together.
     */
    private volatile StoredReview latest;
    private volatile String lastFailure;
    /**
     * Reused while its key still matches modelKey().
     */
    private volatile Model model;
    private volatile VirtualFile baseDir;

    /**
     * Topic subscriber notified on review lifecycle changes.
     */
    public interface Listener {
        void resultsChanged();
    }

    /** Cached project descriptor and the stable engine id derived from it. */
    public record Model(
            @NotNull String key,
            @NotNull String projectId,
            @NotNull String root,
            @NotNull ReviewRequest.ProjectDescriptor descriptor,
            @NotNull List<String> warnings
    ) {
    }

    public ProjectReviewService(@NotNull Project project) {
        this.project = project;
        // Edits are keyed by the same relative path the engine uses, so isFileStale can look
        // results up by finding path.
        changes = new ChangeTracker(this::relativePath);

        // Passing this as parent removes the listener when the service is disposed.
        EditorFactory.getInstance().getEventMulticaster().addDocumentListener(changes, this);
        project.getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, changes);

        ApplicationManager.getApplication().getMessageBus().connect(this)
                .subscribe(EngineService.TOPIC, new EngineService.Listener() {
                    @Override
                    public void stateChanged(@NotNull EngineService.State state) {
                        // Only a failed engine makes results stale; other state changes just
                        // republish so subscribers can refresh.
                        if (state == EngineService.State.FAILED) {
                            markStale(LorlaToBundle.message("stale.engine"));
                        } else {
                            publish();
                        }
                    }

                    @Override
                    public void rulesChanged(Messages.@NotNull RulesChanged change) {
                        Model m = model;
                        // Rule pushes for other projects are ignored.
                        if (m != null && m.projectId().equals(change.projectId)) {
                            markStale(LorlaToBundle.message("stale.rules"));
                            // Highlighting is restarted so open editors pick up the new rules.
                            restartHighlighting();
                        }
                    }
                });
    }

    @NotNull
    public static ProjectReviewService getInstance(@NotNull Project project) {
        return project.getService(ProjectReviewService.class);
    }

    @NotNull
    public Project project() {
        return project;
    }

    /**
     * The project base directory, or {@code null} when it cannot be resolved.
     */
    @Nullable
    public VirtualFile baseDir() {
        VirtualFile dir = baseDir;
        // An invalidated cached directory is re-resolved; a null result is retried on the next
        // call rather than cached for good.
        if (dir == null || !dir.isValid()) {
            // The default project has no base path, so it never gets a base directory.
            String basePath = project.isDefault() ? null : project.getBasePath();
            dir = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
            baseDir = dir;
        }
        return dir;
    }

    /**
     * Relative path the engine identifies {@code file} by, or {@code null} when
     * the file is not local, there is no base directory, or the file is the
     * base directory itself.
     */
    @Nullable
    public String relativePath(@Nullable VirtualFile file) {
        if (file == null || !file.isInLocalFileSystem()) {
            return null;
        }
        VirtualFile base = baseDir();
        if (base == null) {
            return null;
        }
        String rel = ProjectModels.relativePath(base, file);
        // Per the contract above, the base directory itself maps to null rather than ".".
        return ".".equals(rel) ? null : rel;
    }

    @Nullable
    public VirtualFile fileFor(@NotNull String relativePath) {
        VirtualFile base = baseDir();
        return base == null ? null : base.findFileByRelativePath(relativePath);
    }

    /**
     * The project model, reused while the project structure is unchanged.
     */
    @NotNull
    public Model model(@Nullable ProgressIndicator indicator) throws EngineException {
        String key = modelKey();
        Model cached = model;
        // Any change to a component of the key forces a rebuild; two threads may both rebuild, and
        // the last write wins.
        if (cached != null && cached.key().equals(key)) {
            return cached;
        }

        // Expiring with this service cancels the read when the project closes.
        NonBlockingReadAction<Model> read = ReadAction
                .nonBlocking(() -> computeModel(key))
                .expireWith(this);
        // wrapProgress ties cancellation to the caller's indicator when one is given.
        Model fresh = (indicator == null ? read : read.wrapProgress(indicator)).executeSynchronously();
        // computeModel returns null when there is no base directory or the project is disposed.
        if (fresh == null) {
            throw new EngineException(LorlaToBundle.message("review.error.noBaseDir"));
        }
        model = fresh;
        // Warnings are logged only when the model is rebuilt, not on cache hits.
        for (String w : fresh.warnings()) {
            LOG.info("LorlaTo [" + fresh.projectId() + "]: " + w);
        }
        return fresh;
    }

    /**
     * Joined with "|", e.g. 42|JDK_17|UTF-8|<base path>|[]; a root change, language level,
     * charset, base path or disabled groups all change the key.
     */
    private String modelKey() {
        return ProjectRootManager.getInstance(project).getModificationCount()
                + "|" + LanguageLevelProjectExtension.getInstance(project).getLanguageLevel()
                + "|" + EncodingProjectManager.getInstance(project).getDefaultCharsetName()
                + "|" + project.getBasePath()
                + "|" + LorlaToSettings.getInstance().disabledRuleGroups();
    }

    @Nullable
    private Model computeModel(String key) {
        VirtualFile base = baseDir();
        if (base == null || project.isDisposed()) {
            return null;
        }
        List<String> warnings = new ArrayList<>();
        ReviewRequest.ProjectDescriptor descriptor = ProjectModels.describe(project, base, warnings);
        List<String> off = LorlaToSettings.getInstance().disabledRuleGroups();
        // An empty list is sent as null instead of an empty array.
        descriptor.disabledRuleGroups = off.isEmpty() ? null : off;
        // The id is derived from the root path and the directory name.
        String id = EngineService.getInstance().projectIdFor(descriptor.root, base.getName());
        return new Model(key, id, descriptor.root, descriptor, List.copyOf(warnings));
    }

    /**
     * Ensures the engine holds the project open and returns its id.
     */
    @NotNull
    public String ensureOpen(@Nullable ProgressIndicator indicator) throws EngineException {
        Model m = model(indicator);
        Messages.ProjectOpenParams params = new Messages.ProjectOpenParams();
        params.projectId = m.projectId();
        params.root = m.root();
        params.project = m.descriptor();
        // Watching rules is what lets the engine send the rulesChanged events handled in the
        // constructor.
        params.watchRules = true;
        params.trusted = PlatformCompat.trusted(project);
        EngineService.getInstance().openProject(params, indicator);
        return m.projectId();
    }

    /**
     * Runs a review of a single buffer (the editor's live text), keyed by its
     * document {@code stamp} so a stale result can be recognized.
     */
    @NotNull
    public ReviewResult reviewBuffer(@NotNull String path, @NotNull String text, long stamp,
                                     @Nullable ProgressIndicator indicator,
                                     @Nullable BooleanSupplier cancelWhen) throws EngineException {
        ReviewRequest req = newRequest(ReviewMode.SINGLE);
        req.paths.add(path);
        req.includeUnsavedBuffers = true;
        req.buffers.add(new ReviewRequest.BufferSnapshot(path, text, stamp));
        // The stamp doubles as the document version, so a caller can match the result to the
        // buffer it came from.
        req.documentVersion = stamp;
        return run(req, indicator, cancelWhen);
    }

    /**
     * Starts a background review. Findings are not returned; subscribe to
     * {@link #RESULTS} or query {@link #latest()} instead.
     */
    public void scheduleReview(@NotNull ReviewMode mode) {
        // SINGLE uses the project title; every other mode uses the change-review title.
        String title = LorlaToBundle.message(mode == ReviewMode.SINGLE ? "task.reviewProject" : "task.reviewSvn");
        // true makes the task cancellable from the progress UI.
        new Task.Backgroundable(project, title, true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(true);
                try {
                    reviewProject(mode, indicator);
                } catch (EngineException e) {
                    lastFailure = e.getMessage();
                    publish();
                    LorlaToNotifier.error(project, e.getMessage());
                }
            }
        }.queue();
    }

    /**
     * Runs a full project or change review synchronously (background thread).
     */
    @NotNull
    public StoredReview reviewProject(@NotNull ReviewMode mode,
                                      @Nullable ProgressIndicator indicator) throws EngineException {
        long order = reviewOrder.incrementAndGet();
        // Counted and published before any work, so subscribers see the review as running.
        running.incrementAndGet();
        publish();
        try {
            // Taken before the buffers are copied, so an edit made during the copy counts as after
            // the start and shows as stale.
            long startSequence = changes.current();
            ReviewRequest req = newRequest(mode);
            req.includeUnsavedBuffers = true;
            req.includeImpact = true;
            req.buffers.addAll(ReadAction.nonBlocking(this::unsavedBuffers)
                    .expireWith(this).executeSynchronously());
            req.documentVersion = startSequence;

            ReviewResult result = run(req, indicator, null);
            StoredReview stored = new StoredReview(result, mode, req.projectId, order, startSequence,
                    EngineService.getInstance().generation(), System.currentTimeMillis());
            // Shares the lock with clear(). After clear, a review still in flight installs its
            // result because latest is null.
            synchronized (this) {
                // A concurrent later review may already have landed; do not clobber it.
                if (latest == null || latest.order < order) {
                    latest = stored;
                    // The failure is cleared only when this review becomes the shown one.
                    lastFailure = null;
                }
                // The result is returned to the caller even when a newer review kept its place.
                return stored;
            }
        } finally {
            // The finally block decrements and republishes even when the review fails.
            running.decrementAndGet();
            publish();
        }
    }

    /**
     * A review together with its rendered HTML report.
     */
    public record ReportExport(@NotNull ReviewResult result, @NotNull Messages.ReportRenderResult report) {
    }

    /**
     * Reviews synchronously and renders the HTML report in the engine.
     */
    @NotNull
    public ReportExport reviewForReport(@NotNull ReviewMode mode,
                                        @Nullable ProgressIndicator indicator) throws EngineException {
        // This review sends no unsaved buffers and leaves latest, lastFailure and running
        // untouched.
        ReviewRequest req = newRequest(mode);
        req.documentVersion = changes.current();
        ReviewResult result = run(req, indicator, null);
        Messages.ReportRenderParams params = new Messages.ReportRenderParams();
        params.projectId = req.projectId;
        // The same request id tells the engine which review to render.
        params.requestId = req.requestId;
        params.projectName = project.getName();
        params.locale = req.locale;
        Messages.ReportRenderResult report = EngineService.getInstance()
                .request("report/render", params, Messages.ReportRenderResult.class, indicator);
        if (report == null || report.html == null) {
            throw new EngineException(LorlaToBundle.message("review.error.noResult"));
        }
        return new ReportExport(result, report);
    }

    /**
     * Whether a file is worth sending to the engine.
     */
    public static boolean isReviewable(@Nullable String path, @Nullable CharSequence text) {
        return path != null && ReviewableFiles.isReviewable(path, text);
    }

    /**
     * Whether a path is reviewable without its bytes.
     */
    public static boolean mayBeReviewable(@Nullable String path) {
        return path != null && ReviewableFiles.isCandidate(path);
    }

    /**
     * Whether a file can carry inline rule suppressions.
     */
    public static boolean supportsInlineSuppression(@Nullable String path) {
        // Only Java sources qualify.
        return path != null && path.endsWith(".java");
    }

    /**
     * Reviewable unsaved documents.
     * <p>
     * The filter reads the immutable char sequence; the text is copied only
     * for files that pass it.
     */
    private List<ReviewRequest.BufferSnapshot> unsavedBuffers() {
        List<ReviewRequest.BufferSnapshot> out = new ArrayList<>();
        FileDocumentManager documents = FileDocumentManager.getInstance();
        for (Document doc : documents.getUnsavedDocuments()) {
            String path = relativePath(documents.getFile(doc));
            if (path != null && isReviewable(path, doc.getImmutableCharSequence())) {
                // The modification stamp records which revision of the buffer was sent.
                out.add(new ReviewRequest.BufferSnapshot(path, doc.getText(), doc.getModificationStamp()));
            }
        }
        return out;
    }

    private ReviewRequest newRequest(ReviewMode mode) {
        ReviewRequest req = new ReviewRequest();
        req.protocolVersion = "1.0";
        // Local counter plus eight UUID characters, e.g. "intellij-7-1a2b3c4d".
        req.requestId = "intellij-" + requests.incrementAndGet()
                + "-" + UUID.randomUUID().toString().substring(0, 8);
        req.mode = mode;
        req.locale = LorlaToSettings.getInstance().engineLocaleTag();
        return req;
    }

    /**
     * At most two attempts, with a second one only after NOT_FOUND. ensureOpen runs on every
     * attempt and reopens the project after it has been invalidated.
     */
    private ReviewResult run(ReviewRequest req, @Nullable ProgressIndicator indicator,
                             @Nullable BooleanSupplier cancelWhen) throws EngineException {
        EngineService engine = EngineService.getInstance();
        boolean retried = false;
        while (true) {
            req.projectId = ensureOpen(indicator);
            // The finally block pairs this with untrackProgress on every path.
            engine.trackProgress(req.requestId, indicator);
            try {
                ReviewResult result = engine.request(
                        "review/run", req, ReviewResult.class, indicator, cancelWhen);
                if (result == null) {
                    throw new EngineException(LorlaToBundle.message("review.error.noResult"));
                }
                return result;
            } catch (EngineException e) {
                if (retried || e.errorCode() != ErrorCode.NOT_FOUND) {
                    throw e;
                }
                // The engine no longer knows the project: forget it and open it again, once.
                engine.invalidateProject(req.projectId);
            } finally {
                engine.untrackProgress(req.requestId);
            }
            // Reached only through the NOT_FOUND branch; every other path has already returned or
            // thrown.
            retried = true;
        }
    }

    /**
     * The current results, either fresh or stale as decided by {@link #staleReason}.
     */
    @Nullable
    public StoredReview latest() {
        return latest;
    }

    /**
     * Last review failure, shown until the next successful run.
     */
    @Nullable
    public String lastFailure() {
        return lastFailure;
    }

    public boolean isRunning() {
        return running.get() > 0;
    }

    /**
     * Why {@code review} no longer describes the workspace, or {@code null}
     * when it is still current.
     */
    @Nullable
    public String staleReason(@NotNull StoredReview review) {
        // An explicit reason takes precedence over a generation mismatch.
        String reason = review.explicitStaleReason();
        if (reason != null) {
            return reason;
        }
        // A different engine generation means the review came from an earlier engine run.
        return review.engineGeneration != EngineService.getInstance().generation()
                ? LorlaToBundle.message("stale.engine") : null;
    }

    /**
     * Whether a file changed after the review started. Such results refer to
     * content that no longer matches the file or the buffer on screen.
     *
     * @param path project-relative path
     */
    public boolean isFileStale(@NotNull StoredReview review, @NotNull String path) {
        // The check compares per-file edit sequences against the sequence captured at review
        // start.
        return changes.changedSince(path, review.startSequence);
    }

    /**
     * Forgets the current results without mutating the historical review.
     */
    public void clear() {
        synchronized (this) {
            latest = null;
            lastFailure = null;
        }
        publish();
    }

    /**
     * Marks current results stale with {@code reason}; the first reason wins.
     */
    void markStale(String reason) {
        // The mark goes on the current review object only; a review installed afterwards starts
        // out fresh.
        StoredReview r = latest;
        if (r != null) {
            r.markStale(reason);
        }
        publish();
    }

    public void ruleGroupsChanged() {
        // Unlike a rules push from the engine, this does not restart highlighting.
        markStale(LorlaToBundle.message("stale.rules"));
    }

    /**
     * Subscribes to workspace edits for the lifetime of {@code parent}.
     */
    public void addChangeListener(@NotNull Runnable listener, @NotNull Disposable parent) {
        changes.addListener(listener);
        // The listener is removed when parent is disposed.
        Disposer.register(parent, () -> changes.removeListener(listener));
    }

    /**
     * Notifies {@link #RESULTS} subscribers on the calling thread.
     */
    public void publish() {
        // Publishing is skipped once the project is disposed.
        if (!project.isDisposed()) {
            project.getMessageBus().syncPublisher(RESULTS).resultsChanged();
        }
    }

    private void restartHighlighting() {
        ApplicationManager.getApplication()
                .invokeLater(() -> PlatformCompat.restartHighlighting(project), project.getDisposed());
    }

    @Override
    public void dispose() {
        Model m = model;
        // Nothing is released if no model was ever built, or while the application itself is
        // shutting down.
        if (m != null && !ApplicationManager.getApplication().isDisposed()) {
            try {
                EngineService engine = EngineService.getInstance();
                engine.releaseProjectId(m.root());
                // Closing runs on a pooled thread so dispose does not wait on the engine.
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    try {
                        engine.closeProject(m.projectId());
                    } catch (ProcessCanceledException ignored) {
                        // Cancellation of the close is ignored.
                    }
                });
            } catch (RuntimeException e) {
                // Runtime failures are logged and swallowed so disposal goes on.
                LOG.debug("cannot close project in engine", e);
            }
        }
    }
}
