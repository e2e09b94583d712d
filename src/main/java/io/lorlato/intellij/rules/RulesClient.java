/*
 * Wraps engine methods named "rules/status", "rules/validate", "rules/test", "rules/import",
 * "rules/activate" and "rules/rollback" as blocking static calls. Every public call goes through
 * call(), which gets a project id from ProjectReviewService.ensureOpen, builds request parameters
 * from that id, and sends them through EngineService. A null result becomes an EngineException
 * that names the method, either through report() or through an explicit check. Change notification
 * is separate: callers invoke publishUpdated, which fires the UPDATED topic.
 */
package io.lorlato.intellij.rules;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.review.ProjectReviewService;

import java.nio.file.Path;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rule-pack automation, as blocking calls (the caller owns the threading).
 * A NOT_FOUND "project not open" answer is healed once by re-opening the project.
 */
public final class RulesClient {

    /** Published on the project bus when rule packages were updated. Payload-free. */
    public static final Topic<Listener> UPDATED = new Topic<>(
            "LorlaTo rule packages", Listener.class, Topic.BroadcastDirection.NONE);

    /** Activation reason recorded by the GUI path. */
    public static final String ACTIVATE_REASON = "activated from IntelliJ IDEA";

    /** Rollback reason recorded by the GUI path. */
    public static final String ROLLBACK_REASON = "rolled back from IntelliJ IDEA";

    /**
     * Subscribers to UPDATED implement this. BroadcastDirection.NONE keeps delivery to the bus it
     * is published on, with no propagation to parent or child buses.
     */
    public interface Listener {
        void rulesUpdated();
    }

    /**
     * No instances; all entry points are static.
     */
    private RulesClient() {
    }

    /** rules/status — overall snapshot. */
    public static @NotNull RulesStatus status(@NotNull ProjectReviewService service,
                                              @Nullable ProgressIndicator indicator) throws EngineException {
        // The parameters carry only the project id.
        RulesStatus status = call(service, "rules/status",
                id -> new Messages.ProjectRef(id), RulesStatus.class, indicator);
        if (status == null) {
            throw new EngineException(LorlaToBundle.message("rules.error.noResult", "rules/status"));
        }
        return status;
    }

    /** rules/validate — dry run for a RulePackage directory. */
    public static @NotNull ValidationReport validatePackage(@NotNull ProjectReviewService service,
                                                            @NotNull Path dir, boolean localDraft,
                                                            @Nullable ProgressIndicator indicator)
            throws EngineException {
        // Validate and test send the same parameters, with activate forced to false so a dry run
        // or test never activates the package.
        return report("rules/validate",
                call(service, "rules/validate", id -> packageParams(id, dir, localDraft, false),
                        ValidationReport.class, indicator));
    }

    /** rules/test — validation plus the package's tests. */
    public static @NotNull ValidationReport testPackage(@NotNull ProjectReviewService service,
                                                        @NotNull Path dir, boolean localDraft,
                                                        @Nullable ProgressIndicator indicator)
            throws EngineException {
        return report("rules/test",
                call(service, "rules/test", id -> packageParams(id, dir, localDraft, false),
                        ValidationReport.class, indicator));
    }

    /** rules/import — installs the package, optionally activating it. */
    public static @NotNull Messages.GenericResult importPackage(@NotNull ProjectReviewService service,
                                                                @NotNull Path dir, boolean localDraft,
                                                                boolean activate,
                                                                @Nullable ProgressIndicator indicator)
            throws EngineException {
        // Import is the only package call that forwards the caller's activate flag.
        Messages.GenericResult result = call(service, "rules/import",
                id -> packageParams(id, dir, localDraft, activate),
                Messages.GenericResult.class, indicator);
        if (result == null) {
            throw new EngineException(LorlaToBundle.message("rules.error.noResult", "rules/import"));
        }
        return result;
    }

    /** rules/activate — activates an installed package version. */
    public static @NotNull ValidationReport activate(@NotNull ProjectReviewService service,
                                                     @NotNull String packageId, @NotNull String packageVersion,
                                                     @NotNull String reason,
                                                     @Nullable ProgressIndicator indicator) throws EngineException {
        // The parameter lambda receives the project id on each attempt, so a retry after
        // re-opening uses the fresh id.
        return report("rules/activate", call(service, "rules/activate", id -> {
            Messages.ActivateParams p = new Messages.ActivateParams();
            p.projectId = id;
            p.packageId = packageId;
            p.packageVersion = packageVersion;
            p.reason = reason;
            return p;
        }, ValidationReport.class, indicator));
    }

    /** rules/rollback — restores the previous activation. */
    public static @NotNull ValidationReport rollback(@NotNull ProjectReviewService service,
                                                     @NotNull String reason,
                                                     @Nullable ProgressIndicator indicator) throws EngineException {
        // Rollback sets only the project id and the reason; packageId and packageVersion stay
        // unset.
        return report("rules/rollback", call(service, "rules/rollback", id -> {
            Messages.ActivateParams p = new Messages.ActivateParams();
            p.projectId = id;
            p.reason = reason;
            return p;
        }, ValidationReport.class, indicator));
    }

    /** Broadcasts {@link #UPDATED} on the project message bus (no-op once disposed). */
    public static void publishUpdated(@NotNull Project project) {
        // syncPublisher delivers rulesUpdated to subscribers on the calling thread before
        // returning.
        if (!project.isDisposed()) {
            project.getMessageBus().syncPublisher(UPDATED).rulesUpdated();
        }
    }

    /** Converts a raw-JSON field read out of a {@code generic} result back into a
     *  typed report with the shared configured mapper; null when absent/unreadable. */
    public static @Nullable ValidationReport toReport(@Nullable Object value) {
        // Callers such as RuleTexts.imported use a null result to skip a section.
        if (value == null) return null;
        try {
            // convertValue throws IllegalArgumentException when the value does not fit the report
            // shape. That case also maps to null, so a malformed field hides the section instead
            // of failing the render.
            return ProtocolJson.mapper().convertValue(value, ValidationReport.class);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------- call + recovery helper ----------

    /** Resolves the project id, issues one rules call, and heals a single
     *  "project not open" NOT_FOUND by re-opening the project. */
    static <T> T call(@NotNull ProjectReviewService service, @NotNull String method,
                      @NotNull Function<String, Object> params, @NotNull Class<T> type,
                      @Nullable ProgressIndicator indicator) throws EngineException {
        EngineService engine = EngineService.getInstance();
        // Attempt 0 is the normal request and attempt 1 runs after a re-open. A failure on attempt
        // 1 is always rethrown, so at most two requests are sent. ensureOpen runs on every pass,
        // which is what lets the retry open the project again.
        for (int attempt = 0; ; attempt++) {
            String projectId = service.ensureOpen(indicator);
            try {
                return engine.request(method, params.apply(projectId), type, indicator);
            } catch (EngineException e) {
                // Only NOT_FOUND errors whose message contains "project not open" are retried;
                // other NOT_FOUND errors propagate. String.valueOf turns a null message into
                // "null", so the contains check cannot throw.
                if (attempt == 0 && e.errorCode() == ErrorCode.NOT_FOUND
                        && String.valueOf(e.getMessage()).contains("project not open")) {
                    // The stale id is invalidated in the engine before the loop asks ensureOpen
                    // for an id again.
                    engine.invalidateProject(projectId);
                    continue;
                }
                throw e;
            }
        }
    }

    private static Messages.RulePackageParams packageParams(String projectId, Path dir,
                                                            boolean localDraft, boolean activate) {
        Messages.RulePackageParams p = new Messages.RulePackageParams();
        p.projectId = projectId;
        // The directory is sent absolute and normalized, e.g. a relative "pkg/../pkg" reaches the
        // engine as one full path resolved against the working directory.
        p.path = dir.toAbsolutePath().normalize().toString();
        p.localDraft = localDraft;
        p.activate = activate;
        return p;
    }

    /**
     * Shared null check for the report-returning calls, putting the method name into the error
     * message.
     */
    private static ValidationReport report(String method, @Nullable ValidationReport report)
            throws EngineException {
        if (report == null) {
            throw new EngineException(LorlaToBundle.message("rules.error.noResult", method));
        }
        return report;
    }
}
