/*
 * Drives a headless IDE through an end-to-end check of the LorlaTo integration and turns the
 * outcome into a process exit code. `main` parses the options, starts a watchdog and calls `run`.
 * `run` copies the project, opens it and subscribes to engine rule notifications. It then runs its
 * checks in a fixed order, because later steps rely on earlier state: the first review's findings,
 * the engine generation, and the project override file that is written and later deleted. Each
 * check records problems through `fail` into the shared `failures` list instead of throwing, so
 * one run reports every problem. UI and write work is handed to the EDT with `invokeAndWait`,
 * since the starter itself runs off the EDT.
 */
package io.lorlato.intellij.diagnostics;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.lang.ExternalLanguageAnnotators;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationStarter;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.UIUtil;

import io.lorlato.api.Coverage;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.SourceRange;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.intellij.PlatformCompat;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.annotator.LorlaToAnnotator;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.review.StoredReview;
import io.lorlato.intellij.rules.Bug2RuleClient;
import io.lorlato.intellij.rules.RuleTexts;
import io.lorlato.intellij.rules.RulesClient;
import io.lorlato.intellij.settings.LorlaToConfigurable;
import io.lorlato.intellij.settings.LorlaToSettings;
import io.lorlato.intellij.ui.Bug2RuleForm;
import io.lorlato.intellij.ui.FindingTexts;
import io.lorlato.intellij.ui.LorlaToToolWindowFactory;
import io.lorlato.intellij.ui.Suppressions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Headless verification driver for the platform integration ({@code idea.sh
 * lorlato-diagnostics <project-dir> …}): opens a project, runs project and
 * SVN reviews through {@link ProjectReviewService}, checks diagnostics markers,
 * editor version bookkeeping, the crash/restart/stale-result flow and the rule work,
 * then cleans up.
 */
public final class DiagnosticsStarter implements ApplicationStarter {

    /**
     * Command name of the starter. It is also the prefix of every printed line, and
     * `Options.parse` drops it when it arrives as the first argument.
     */
    public static final String COMMAND = "lorlato-diagnostics";

    private static final Logger LOG = Logger.getInstance(DiagnosticsStarter.class);
    /**
     * Name under which `registerJdk` adds the running Java runtime to the JDK table. An existing
     * entry with this name is reused, so repeated runs do not add duplicates.
     */
    private static final String JDK_NAME = "lorlato-diagnostics-jdk";
    /**
     * Budget for the whole run. After it the watchdog halts the JVM no matter which step is still
     * busy.
     */
    private static final long TIMEOUT_MINUTES = 15;

    /**
     * Messages collected by `fail`. `run` returns 1 when this list is non-empty and 0 otherwise,
     * after printing each entry.
     */
    private final List<String> failures = new ArrayList<>();

    /**
     * Package id that must be active with trust BUILTIN when the rule work starts, and whose
     * version the Rules tab must list.
     */
    private static final String BUILTIN_PACKAGE = "builtin-java";
    /**
     * The built-in rule that the project override in run switches off.
     */
    private static final String BUILTIN_ARRAY_RULE = "SR-JAVA-ARRAY-001";
    /**
     * Bug2Rule template id that the form must select, that both generation inputs name, and that
     * must appear in the engine's suggestion on the rule step.
     */
    private static final String TEMPLATE = "ARRAY_DUPLICATE_REFERENCE";
    /**
     * Case id whose generation is expected to come back UNSUPPORTED without a draft, and which the
     * engine must refuse to validate or save with INVALID_REQUEST.
     */
    private static final String SQL_CASE = "diag-sql-mismatch";
    /**
     * Case id whose generation must yield a draft containing `ARRAY_RULE`, a counter-example
     * fixture directory named after it, and a package saved as `DRAFT_PACKAGE` at `DRAFT_VERSION`.
     */
    private static final String ARRAY_CASE = "diag-nine-subjects";
    private static final String ARRAY_RULE = "SR-DIAG-ARRAY-001";
    /**
     * Package id and version expected from saving `ARRAY_CASE`. The status, Rules tab and review
     * checks all match on this exact pair.
     */
    private static final String DRAFT_PACKAGE = "draft-diag-nine-subjects";
    private static final String DRAFT_VERSION = "0.1.0";
    /**
     * Upper bound for polling until the rules settle after the override is removed, and the
     * timeout handed to the Rules tab description.
     */
    private static final long RULES_TIMEOUT_MS = 30000L;
    /**
     * Format string with one `%s` in the eighth array element. Formatting it with "value7" gives
     * the faulty code, where value7 appears twice, and formatting it with "value8" gives the
     * corrected code, so the pair differs in exactly one reference.
     */
    private static final String AGGREGATE = "Object[] aggregate(Integer value1, Integer value2, Integer value3, Integer value4, Integer value5,\n"
            + "                   Integer value6, Integer value7, Integer value8, Integer value9) {\n"
            + "    return new Object[] {value1, value2, value3, value4, value5, value6, value7, %s, value9};\n"
            + "}\n";

    /**
     * `NOT_IN_EDT` makes `main` run on a background thread. That is why every Swing, settings or
     * document step below is wrapped in `invokeAndWait`, and why the EDT guard can block on the
     * EDT without deadlocking.
     */
    @Override
    public int getRequiredModality() {
        return ApplicationStarter.NOT_IN_EDT;
    }

    @Override
    public boolean isHeadless() {
        return true;
    }

    @Override
    public void main(@NotNull List<String> args) {
        // The watchdog sleeps for the whole budget and then calls `halt(3)`. `halt` skips shutdown
        // hooks and pending finally blocks, so a step stuck on a lock or a dialog cannot keep the
        // process alive. If the run finishes first, the interrupt lands in the empty catch and the
        // thread simply ends.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(TimeUnit.MINUTES.toMillis(TIMEOUT_MINUTES));
                print("FAILED: diagnostics did not finish within "
                        + TIMEOUT_MINUTES + " minutes");
                System.out.flush();
                Runtime.getRuntime().halt(3);
            } catch (InterruptedException ignored) {
            }
        }, "LorlaTo diagnostics watchdog");
        // As a daemon the watchdog never keeps the JVM alive by itself. Its status 3 is distinct
        // from the other exit codes.
        watchdog.setDaemon(true);
        watchdog.start();
        int code;
        try {
            // Exit codes: 0 when every check passed and 1 when any failed, both from `run`. An
            // `IllegalArgumentException` gives 64 with the usage text; this includes a non-numeric
            // `--expect` (`NumberFormatException` is a subclass) and `prepareProject`'s "not a
            // directory". Any other throwable, such as the `IllegalStateException` from
            // `switchRuleGroup` or `annotate`, gives 2.
            code = run(Options.parse(args));
        } catch (IllegalArgumentException e) {
            print("usage error: " + e.getMessage());
            print("usage: " + COMMAND + " <projectDir> [--expect N]"
                    + " [--locale en|ja|zh|system] [--work-dir DIR] [--no-jdk]"
                    + " [--keep] [--dump-json FILE] [--snapshot PNG] [--svn]"
                    + " [--report FILE.html]");
            code = 64;
        } catch (Throwable t) {
            print("FAILED: " + t);
            t.printStackTrace(System.out);
            code = 2;
        }
        // Interrupting before `exit` ends the watchdog's sleep, so it cannot halt the JVM while
        // `exit` is still running shutdown hooks.
        watchdog.interrupt();
        System.out.flush();
        System.exit(code);
    }

    /**
     * Runs every check against one opened copy of the project. The order matters: the engine is
     * stopped, killed and restarted, settings are switched and restored, and the override file is
     * written and then deleted before `checkRuleWork` looks for the matching notification. The
     * finally block releases the listener, the project, the engine and, unless `--keep` is given,
     * the copied directory. The result depends only on `failures`.
     */
    private int run(Options options) throws Exception {
        ApplicationInfo app = ApplicationInfo.getInstance();
        print("LorlaTo IntelliJ diagnostics");
        print("ide: " + app.getFullApplicationName() + " (" + app.getBuild() + "), runtime "
                + System.getProperty("java.home"));
        // The language is set before any engine request, so the engine locale tag printed next,
        // and every bundle text compared later (such as "stale.rules"), use the requested locale.
        LorlaToSettings.getInstance().setLanguage(options.locale);
        print("settings: language=" + LorlaToSettings.getInstance().language()
                + " (engine locale " + LorlaToSettings.getInstance().engineLocaleTag()
                + "), annotateWhileEditing=" + LorlaToSettings.getInstance().annotateWhileEditing());

        // All later file changes (the override YAML, document edits, suppression comments) happen
        // in this copy, never in the directory given on the command line.
        Path dir = prepareProject(options);
        Project project = open(dir);
        EngineService engine = EngineService.getInstance();
        // One indicator that nothing ever cancels is shared by the main-line reviews, so those
        // calls run to completion. The cancellation checks pass their own always-cancelled checker
        // instead.
        ProgressIndicator indicator = new EmptyProgressIndicator();

        // Copy-on-write because the message bus may deliver `rulesChanged` on another thread while
        // this thread reads the list. Entries are only appended, so a recorded size marks a
        // position: `changesSince(list, n)` returns exactly the notifications that arrived after
        // the size was n.
        List<Messages.RulesChanged> rulesChanges = new CopyOnWriteArrayList<>();
        // The subscription lives until this disposable is disposed in the finally block, so it
        // never outlives the run.
        Disposable listening = Disposer.newDisposable("LorlaTo diagnostics");
        ApplicationManager.getApplication().getMessageBus().connect(listening)
                .subscribe(EngineService.TOPIC, new EngineService.Listener() {
                    @Override
                    public void rulesChanged(@NotNull Messages.RulesChanged change) {
                        rulesChanges.add(change);
                    }
                });
        try {
            ProjectReviewService service = ProjectReviewService.getInstance(project);
            printModel(service.model(indicator));

            long started = System.nanoTime();
            // This first review is the reference for the rest of the run. Its shown findings drive
            // `--expect`, the annotator range comparison and the after-restart comparison, and its
            // `projectId` is used by the EDT guard and the startup-cancel request.
            StoredReview first = service.reviewProject(ReviewMode.SINGLE, indicator);
            print("engine: " + (engine.info() == null ? "-" : engine.info().engineVersion)
                    + " state=" + engine.state() + " generation=" + engine.generation()
                    + " runtime=" + engine.runtimeDescription());
            printReview("review", first.result, (System.nanoTime() - started) / 1_000_000);

            List<Finding> findings = first.shownFindings();
            // `--expect` is compared with the shown findings only. For example, `--expect 3` fails
            // when the result holds three raw findings of which one is suppressed and two are
            // shown.
            if (options.expect != null && findings.size() != options.expect) {
                fail("expected " + options.expect + " effective findings but found "
                        + findings.size());
            }
            if (options.dumpJson != null) {
                // `toAbsolutePath` makes sure `getParent` is not null when the option is a bare
                // file name such as "out.json".
                Files.createDirectories(options.dumpJson.toAbsolutePath().getParent());
                ProtocolJson.mapper().writerWithDefaultPrettyPrinter()
                        .writeValue(options.dumpJson.toFile(), first.result);
                print("dump: review result written to " + options.dumpJson);
            }

            if (options.report != null) {
                // The report comes from a separate `reviewForReport` call rather than from
                // `first`. Its HTML is written as UTF-8, and the verdict and digest are printed.
                ProjectReviewService.ReportExport export =
                        service.reviewForReport(ReviewMode.SINGLE, indicator);
                Files.createDirectories(options.report.toAbsolutePath().getParent());
                Files.writeString(options.report, export.report().html, StandardCharsets.UTF_8);
                print("report: " + export.report().verdict + " " + export.report().digest
                        + " written to " + options.report);
            }

            // Tool window text, the settings page and the action registrations are checked once
            // the first review has been stored. The empty suffix makes the snapshot use the
            // `--snapshot` path unchanged.
            printToolWindow(project, "toolwindow");
            checkSettingsAndActions();
            snapshot(project, options.snapshot, "");

            // Editor integration checks on every file with a finding (or the first
            // scanned Java file when there is none).
            Set<String> files = new LinkedHashSet<>();
            // The linked set drops repeated paths when one file has several findings and keeps
            // first-seen order. The first element is reused later by the cancellation check.
            findings.forEach(f -> files.add(f.path));
            // Without findings, the first scanned Java file from coverage is used instead. When
            // there is none, `files` stays empty and both the annotator and cancellation checks
            // are skipped.
            if (files.isEmpty()) {
                first.result.coverage.files.stream()
                        .filter(fc -> fc.path != null && fc.path.endsWith(".java"))
                        .findFirst().ifPresent(fc -> files.add(fc.path));
            }
            // Each `checkAnnotator` call edits its file and restores and saves it before
            // returning, so the next file and the later full reviews see the original content.
            for (String path : files) {
                checkAnnotator(project, service, path, findings);
            }

            if (options.svn) {
                StoredReview svn = service.reviewProject(ReviewMode.SVN_BASE_TO_SNAPSHOT,
                        indicator);
                printReview("svn-review", svn.result, -1);
                for (Finding f : svn.shownFindings()) {
                    StringBuilder sources = new StringBuilder();
                    // Builds "kind[ruleId], kind[ruleId]" for the log. The `isEmpty` check leaves
                    // the separator off before the first entry.
                    f.evidenceSources.forEach(e -> sources.append(sources.isEmpty() ? "" : ", ")
                            .append(e.kind).append('[').append(e.ruleId).append(']'));
                    print("  svn evidence: " + sources + " priority=" + f.reviewPriority
                            + " policy=" + f.priorityPolicy);
                }
                if (options.dumpJson != null) {
                    // Derives the SVN dump name from `--dump-json`: "out.json" becomes
                    // "out-svn.json". Every ".json" in the name is removed before appending, so
                    // "result" becomes "result-svn.json".
                    Path svnDump = options.dumpJson.resolveSibling(
                            options.dumpJson.getFileName().toString().replace(".json", "")
                                    + "-svn.json");
                    ProtocolJson.mapper().writerWithDefaultPrettyPrinter()
                            .writeValue(svnDump.toFile(), svn.result);
                    print("dump: SVN review result written to " + svnDump);
                }
                printToolWindow(project, "toolwindow-svn");
            }

            // EDT guard.
            AtomicReference<String> edt = new AtomicReference<>("no exception");
            // Calls the engine directly on the EDT. The check passes only when
            // `IllegalStateException` is thrown. If the call returns, the initial "no exception"
            // text remains; any other exception stores "unexpected …". Both count as failures.
            ApplicationManager.getApplication().invokeAndWait(() -> {
                try {
                    engine.request("rules/status",
                            new Messages.ProjectRef(first.projectId), Object.class, null);
                } catch (IllegalStateException e) {
                    edt.set("rejected: " + e.getMessage());
                } catch (Exception e) {
                    edt.set("unexpected " + e);
                }
            });
            print("edt-guard: " + edt.get());
            if (!edt.get().startsWith("rejected")) {
                fail("engine request on the EDT was not rejected");
            }

            // Cancellation with a cancelled caller: the call fails, the engine survives.
            if (!files.isEmpty()) {
                // The checker `() -> true` reports the caller as already cancelled, so
                // `reviewBuffer` must end in `ProcessCanceledException`. A normal return is a
                // failure. The current document text is passed so the request carries real
                // content.
                String path = files.iterator().next();
                long t = System.nanoTime();
                try {
                    service.reviewBuffer(path, documentText(service, path), -1, null, () -> true);
                    fail("cancelled request returned a result");
                } catch (ProcessCanceledException expected) {
                    print("cancel: request cancelled after "
                            + (System.nanoTime() - t) / 1_000_000
                            + " ms ($/cancelRequest sent), engine state=" + engine.state());
                }
            }

            // A caller who gives up during the engine start must not abort the start
            // for everyone else: the engine still becomes READY.
            engine.stop();
            try {
                engine.request("rules/status", new Messages.ProjectRef(first.projectId),
                        Object.class, null, () -> true);
                fail("request with a cancelled caller returned");
            } catch (ProcessCanceledException expected) {
                EngineService.State afterCancel = engine.state();
                waitForState(engine, EngineService.State.READY, 60_000);
                print("startup-cancel: caller cancelled while the engine was " + afterCancel
                        + "; the start continued -> state=" + engine.state()
                        + " generation=" + engine.generation());
                if (engine.state() != EngineService.State.READY) {
                    fail("engine start was aborted by a cancelled caller");
                }
            }

            // Crash, staleness and automatic restart.
            StoredReview beforeCrash = service.reviewProject(ReviewMode.SINGLE, indicator);
            if (service.staleReason(beforeCrash) != null) {
                fail("fresh result is marked stale: " + service.staleReason(beforeCrash));
            }
            // The generation is recorded before the kill. The review after the crash must report a
            // strictly higher generation, which is how a restart is recognized.
            long generation = engine.generation();
            // When there is no process to kill, the failure is recorded and the run goes on.
            // `waitForState` then waits the full 15 seconds, and the crash check below fails as
            // well.
            if (!engine.killForDiagnostics()) {
                fail("no engine process to kill");
            }
            waitForState(engine, EngineService.State.FAILED, 15_000);
            String stale = service.staleReason(beforeCrash);
            print("crash: engine killed -> state=" + engine.state() + ", lastError="
                    + engine.lastError() + ", stored result stale=" + (stale != null)
                    + (stale == null ? "" : " (" + stale + ")"));
            if (engine.state() != EngineService.State.FAILED || stale == null) {
                fail("engine crash was not detected or the stored result was not marked stale");
            }
            printToolWindow(project, "toolwindow-after-crash");
            snapshot(project, options.snapshot, "-after-crash");

            // This review is issued while the engine is FAILED. The following checks expect it to
            // have restarted the engine (higher generation), to give the same findings as the
            // first review, and to be fresh.
            StoredReview again = service.reviewProject(ReviewMode.SINGLE, indicator);
            print("restart: generation " + generation + " -> " + engine.generation()
                    + ", state=" + engine.state());
            printReview("review-after-restart", again.result, -1);
            if (engine.generation() <= generation) {
                fail("engine was not restarted");
            }
            // `sameFindings` compares rule id, path, range and fingerprint of each finding in
            // order, so a reordering alone counts as a difference.
            if (!sameFindings(findings, again.shownFindings())) {
                fail("findings after restart differ from the first review");
            }
            if (service.staleReason(again) != null) {
                fail("new result is marked stale");
            }

            // Both checks put back what they change: the settings are restored in a finally block,
            // and the suppression comment is removed and the file saved. The override step below
            // therefore starts from the state of `again`.
            checkRuleGroups(service, indicator, again);
            checkSuppression(project, service, again);

            // Rule-set change: a project override appears, the stored review is marked
            // stale and the next review runs without the disabled rule.
            Path projectYaml = dir.resolve(".lorlato").resolve("project.yaml");
            Files.createDirectories(projectYaml.getParent());
            // The override names BUILTIN_ARRAY_RULE and reuses the stored projectId. Both must match
            // what the engine knows for the override to apply.
            Files.writeString(projectYaml, "projectFormatVersion: \"1.0\"\n"
                    + "projectId: " + again.projectId + "\n"
                    + "sourceRoots: [src]\n"
                    + "ruleOverrides:\n"
                    + "  " + BUILTIN_ARRAY_RULE + ":\n"
                    + "    enabled: false\n"
                    + "    reason: LorlaTo diagnostics\n", StandardCharsets.UTF_8);
            // Expected stale reason, taken from the same bundle that `staleReason` presumably
            // uses. The loop polls every 100 ms for up to 20 seconds until the reason equals this
            // text.
            String rulesStale = LorlaToBundle.message("stale.rules");
            long rulesDeadline = System.currentTimeMillis() + 20_000;
            while (!rulesStale.equals(service.staleReason(again))
                    && System.currentTimeMillis() < rulesDeadline) {
                Thread.sleep(100);
            }
            print("rules-changed: override written -> stored result stale="
                    + service.staleReason(again));
            // The override review runs only after the stale marker appeared. Without the
            // notification there is nothing to compare, and only the missing notification is
            // reported.
            if (!rulesStale.equals(service.staleReason(again))) {
                fail("no rules/changed notification after a rule override");
            } else {
                StoredReview overridden = service.reviewProject(ReviewMode.SINGLE, indicator);
                printReview("review-with-override", overridden.result, -1);
                if (overridden.shownFindings().stream()
                        .anyMatch(f -> BUILTIN_ARRAY_RULE.equals(f.ruleId))) {
                    fail("disabled rule " + BUILTIN_ARRAY_RULE + " still reported");
                }
            }
            // The notification count is recorded before the file is deleted. `checkRuleWork` then
            // looks only at notifications that follow the deletion; taking the count after the
            // delete could miss a fast notification.
            int changesBeforeDelete = rulesChanges.size();
            Files.delete(projectYaml);

            checkRuleWork(project, service, options, rulesChanges, changesBeforeDelete);
        } finally {
            // The listener is disposed before the project is closed and the engine stopped, so
            // shutdown notifications are no longer recorded. The copy is deleted last, after
            // nothing holds it open.
            Disposer.dispose(listening);
            close(project);
            engine.stop();
            if (!options.keep) {
                FileUtil.delete(dir.toFile());
            }
        }
        if (failures.isEmpty()) {
            print("OK");
            return 0;
        }
        for (String f : failures) {
            print("FAILED: " + f);
        }
        return 1;
    }

    /**
     * The tool window content is read on the EDT. The reference carries the lines back to this
     * thread, and each is printed under the given label.
     */
    private void printToolWindow(Project project, String label) {
        AtomicReference<List<String>> lines = new AtomicReference<>(List.of());
        ApplicationManager.getApplication().invokeAndWait(() ->
                lines.set(LorlaToToolWindowFactory.describeContent(project)));
        for (String line : lines.get()) {
            print(label + ": " + line);
        }
    }

    /**
     * Without `--snapshot` nothing is rendered. A rendering error is printed with the file name
     * but is not recorded as a failure.
     */
    private static void snapshot(Project project, Path base, String suffix) {
        if (base == null) {
            return;
        }
        Path target = withSuffix(base, suffix);
        AtomicReference<String> rendered = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            try {
                LorlaToToolWindowFactory.renderContent(project, target, 1200, 640);
                rendered.set("written to " + target);
            } catch (IOException | RuntimeException e) {
                rendered.set("not rendered: " + e);
            }
        });
        print("snapshot: tool window content " + rendered.get());
    }

    /**
     * Inserts the suffix before a ".png" extension: "shot.png" with "-after-crash" gives
     * "shot-after-crash.png". Names without that extension get the suffix appended, so "shot"
     * gives "shot-after-crash". `resolveSibling` keeps the directory.
     */
    private static Path withSuffix(Path base, String suffix) {
        String name = base.getFileName().toString();
        return base.resolveSibling(name.endsWith(".png")
                ? name.substring(0, name.length() - 4) + suffix + ".png" : name + suffix);
    }

    /** The general-group switch on the settings page must disable/enable the group's
     *  rules end to end: descriptor -> review -> effective findings -> stale marker. */
    private void checkRuleGroups(ProjectReviewService service, ProgressIndicator indicator,
            StoredReview before) throws Exception {
        LorlaToSettings settings = LorlaToSettings.getInstance();
        LorlaToSettings.Values initial = settings.snapshot();
        try {
            // Switched via the real settings page — the path a user takes — not by
            // writing settings directly, so the page's own wiring is exercised too.
            print("rule-groups: general off on the settings page -> "
                    + switchRuleGroup("GENERAL", false)
                    + ", disabledRuleGroups=" + settings.disabledRuleGroups()
                    + ", stored result stale=" + service.staleReason(before));
            // The stale marker is read right after `apply`, without waiting, so applying the page
            // must set it synchronously.
            if (!LorlaToBundle.message("stale.rules").equals(service.staleReason(before))) {
                fail("switching a rule group off did not mark the stored result stale");
            }
            StoredReview off = service.reviewProject(ReviewMode.SINGLE, indicator);
            List<String> sent = service.model(indicator).descriptor().disabledRuleGroups;
            List<String> disabled = new ArrayList<>();
            // A null rule set is treated as empty. `disabled` then stays empty, and the check
            // below fails.
            for (ReviewResult.RuleRef rule : off.result.rules == null ? List.<ReviewResult.RuleRef>of()
                    : off.result.rules.rules) {
                // Only rules whose `changedBy` map records "user" for "enabled" count as switched
                // off by the IDE settings. Rules disabled for other reasons are ignored.
                if (!rule.enabled && rule.changedBy != null
                        && "user".equals(rule.changedBy.get("enabled"))) {
                    disabled.add(rule.id);
                }
            }
            List<String> reporting = off.shownFindings().stream()
                    .map(f -> f.ruleId).filter(disabled::contains).toList();
            print("rule-groups: review -> descriptor disabledRuleGroups=" + sent
                    + ", " + disabled.size() + " rules disabled by the IDE settings"
                    + ", findings " + off.shownFindings().size());
            // `List.equals` requires exactly one group name. For example, ["GENERAL", "X"] fails,
            // and so does an empty list.
            if (!List.of("GENERAL").equals(sent) || disabled.isEmpty() || !reporting.isEmpty()) {
                fail("switching the general rule group off did not disable its rules: "
                        + "sent " + sent + ", disabled " + disabled.size()
                        + ", still reporting " + reporting);
            }

            print("rule-groups: general on again -> " + switchRuleGroup("GENERAL", true)
                    + ", disabledRuleGroups=" + settings.disabledRuleGroups());
            StoredReview on = service.reviewProject(ReviewMode.SINGLE, indicator);
            print("rule-groups: review -> descriptor disabledRuleGroups="
                    + service.model(indicator).descriptor().disabledRuleGroups
                    + ", findings " + on.shownFindings().size());
            // After switching the group on again the descriptor must carry null, not an empty
            // list. The findings must also equal those of `before` in order.
            if (service.model(indicator).descriptor().disabledRuleGroups != null
                    || !sameFindings(before.shownFindings(), on.shownFindings())) {
                fail("findings after switching the general rule group on again"
                        + " differ from those before");
            }
        } finally {
            settings.update(initial);
        }
    }

    /** Opens the real settings page, switches one rule-group checkbox by its label and
     *  applies it, like a user. Returns a human-readable description for the log. */
    private static String switchRuleGroup(String group, boolean on) {
        AtomicReference<String> result = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            LorlaToConfigurable configurable = new LorlaToConfigurable();
            JComponent component = configurable.createComponent();
            String label = LorlaToBundle.message("settings.group." + group);
            List<JBCheckBox> boxes = component == null ? List.of()
                    : UIUtil.findComponentsOfType(component, JBCheckBox.class).stream()
                            .filter(b -> label.equals(b.getText())).toList();
            if (boxes.size() == 1) {
                boxes.get(0).setSelected(on);
                boolean modified = configurable.isModified();
                configurable.apply();
                result.set("switch '" + label + "' " + (on ? "on" : "off")
                        + ", page modified=" + modified);
            } else {
                result.set(boxes.size() + " switches labelled '" + label + "'");
            }
            // The page's UI resources are released in both branches before the EDT task ends.
            configurable.disposeUIResources();
        });
        if (!result.get().endsWith("page modified=true")) {
            throw new IllegalStateException("settings page: " + result.get());
        }
        return result.get();
    }

    /** Settings page and actions in the running IDE. */
    private void checkSettingsAndActions() {
        AtomicReference<String> settings = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            LorlaToConfigurable configurable = new LorlaToConfigurable();
            JComponent component = configurable.createComponent();
            boolean modifiedAfterReset = configurable.isModified();
            settings.set("component=" + (component == null ? null
                    : component.getClass().getSimpleName())
                    + " modified=" + modifiedAfterReset);
            configurable.disposeUIResources();
        });
        print("settings-page: " + settings.get());
        if (!settings.get().endsWith("modified=false")) {
            fail("settings page reports changes right after reset");
        }

        ActionManager actions = ActionManager.getInstance();
        List<String> missing = new ArrayList<>();
        for (String id : List.of("LorlaTo.ReviewProject", "LorlaTo.ReviewSvnChanges",
                "LorlaTo.Clear", "LorlaTo.Settings")) {
            if (actions.getAction(id) == null) {
                missing.add(id);
            }
        }
        boolean inTools = false;
        if (actions.getAction("ToolsMenu") instanceof DefaultActionGroup tools) {
            // `getChildActionsOrStubs` also returns children that are still stubs, so the group is
            // found without loading it.
            for (AnAction child : tools.getChildActionsOrStubs()) {
                inTools |= "LorlaTo.ToolsMenu".equals(actions.getId(child));
            }
        }
        print("actions: registered=" + missing.isEmpty() + " toolsMenu=" + inTools
                + " texts=[" + LorlaToBundle.message("action.reviewProject") + ", "
                + LorlaToBundle.message("action.reviewSvn") + ", "
                + LorlaToBundle.message("action.clear") + "]");
        if (!missing.isEmpty() || !inTools) {
            fail("actions missing " + missing + " or LorlaTo group not in the Tools menu");
        }
    }

    /**
     * Polls every 50 ms until the state matches or the time is up. It returns quietly on timeout,
     * so callers re-read `engine.state()` to decide.
     */
    private static void waitForState(EngineService engine, EngineService.State expected,
            long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (engine.state() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    /** Loads document and PSI through the platform and checks the annotator pipeline:
     *  annotation ranges, refusal of results for older document versions, buffer
     *  offsets after an edit and the project review of the unsaved buffer. */
    private void checkAnnotator(Project project, ProjectReviewService service, String path,
            List<Finding> reviewFindings) throws Exception {
        VirtualFile file = service.fileFor(path);
        if (file == null) {
            fail("file not found in VFS: " + path);
            return;
        }
        // Document and PSI are fetched in read actions. A missing file, document or PSI is
        // recorded and the file is skipped rather than ending the run.
        Document document = PlatformCompat.read(() ->
                FileDocumentManager.getInstance().getDocument(file));
        PsiFile psi = PlatformCompat.read(() -> PsiManager.getInstance(project).findFile(file));
        if (document == null || psi == null) {
            fail("no document/PSI for " + path);
            return;
        }

        // The platform must run exactly one LorlaTo annotator on the file.
        long registered = PlatformCompat.read(() -> ExternalLanguageAnnotators.allForFile(
                        psi.getLanguage(), psi).stream()
                .filter(a -> a instanceof LorlaToAnnotator).count());
        print("annotator: " + path + " language=" + psi.getLanguage().getID()
                + " registrations=" + registered);
        if (registered != 1) {
            fail("the platform runs " + registered + " LorlaTo annotators on "
                    + path + " instead of one");
        }

        LorlaToAnnotator annotator = new LorlaToAnnotator();
        // The specs come from the result produced for the current document stamp. They are
        // compared with the review of the same unedited content.
        LorlaToAnnotator.Result first = annotate(annotator, psi, document);
        List<LorlaToAnnotator.Spec> specs =
                PlatformCompat.read(() -> LorlaToAnnotator.specs(first));
        print("annotator: " + path + " documentVersion=" + first.review().documentVersion
                + " stamp=" + first.info().stamp()
                + " status=" + first.review().status + " annotations=" + specs.size());

        // The annotation ranges must equal the project review ranges of the same file.
        List<String> expected = new ArrayList<>();
        for (Finding f : reviewFindings) {
            if (path.equals(f.path) && f.primaryLocation != null
                    && f.primaryLocation.range != null) {
                expected.add(f.ruleId + "@" + f.primaryLocation.range.startOffset + ","
                        + f.primaryLocation.range.endOffset);
            }
        }
        List<String> actual = new ArrayList<>();
        for (LorlaToAnnotator.Spec s : specs) {
            print("  annotation: " + s.severity().getName() + " ["
                    + s.range().getStartOffset() + "," + s.range().getEndOffset() + ") "
                    + s.message());
            actual.add(s.finding().ruleId + "@" + s.range().getStartOffset() + ","
                    + s.range().getEndOffset());
            // Where the evidence names a symbol, the annotated range must cover it.
            String covered = PlatformCompat.read(() -> document.getText(s.range()));
            Object symbol = s.finding().evidence.get("symbolDisplay");
            print("  annotation text: \"" + covered + "\""
                    + (symbol == null ? "" : " (evidence symbolDisplay=" + symbol + ")"));
            if (symbol != null && !symbol.toString().equals(covered)) {
                fail("annotation range covers \"" + covered + "\" instead of " + symbol);
            }
        }
        if (!expected.equals(actual)) {
            fail("annotator ranges " + actual + " differ from the project review " + expected);
        }

        // Edit the document: markers move with the buffer and the stored project-review
        // result becomes stale, without a save.
        String header = path.endsWith(".java") ? "// LorlaTo diagnostics edit\n"
                : "<!-- LorlaTo diagnostics edit -->\n";
        edit(project, () -> document.insertString(0, header));
        // The old result targeted an older document version: applying it must be
        // refused (it would shift every range by the header length).
        List<LorlaToAnnotator.Spec> staleSpecs =
                PlatformCompat.read(() -> LorlaToAnnotator.specs(first));
        print("stale-check: document stamp " + first.info().stamp() + " -> "
                + document.getModificationStamp() + ", old result -> "
                + staleSpecs.size() + " annotations (discarded)");
        if (!staleSpecs.isEmpty()) {
            fail("a result for an older document version was applied");
        }

        LorlaToAnnotator.Result shifted = annotate(annotator, psi, document);
        List<LorlaToAnnotator.Spec> shiftedSpecs =
                PlatformCompat.read(() -> LorlaToAnnotator.specs(shifted));
        for (LorlaToAnnotator.Spec s : shiftedSpecs) {
            print("  buffer annotation: [" + s.range().getStartOffset() + ","
                    + s.range().getEndOffset() + ") line " + FindingTexts.line(s.finding())
                    + " " + s.finding().ruleId);
        }
        if (shiftedSpecs.size() != specs.size()) {
            fail("annotations on the edited buffer: " + shiftedSpecs.size()
                    + " instead of " + specs.size());
        } else {
            // The specs are compared pairwise by index. Each mismatched start offset records its
            // own failure, so one bad shift can produce several messages.
            for (int i = 0; i < specs.size(); i++) {
                if (shiftedSpecs.get(i).range().getStartOffset()
                        != specs.get(i).range().getStartOffset() + header.length()) {
                    fail("buffer offsets did not follow the edit");
                }
            }
        }
        // When no review is stored, the stale check for the edited file is skipped.
        StoredReview latest = service.latest();
        if (latest != null) {
            print("stale-check: stored project review marks " + path + " stale="
                    + service.isFileStale(latest, path));
            if (!service.isFileStale(latest, path)) {
                fail("project review not marked stale for an edited file");
            }
        }

        // The edited, UNSAVED buffer is reviewed, not the stored disk content: summary
        // and editor must describe the same buffer, and freshness must hold again.
        StoredReview unsaved = service.reviewProject(ReviewMode.SINGLE,
                new EmptyProgressIndicator());
        List<String> moved = new ArrayList<>();
        for (Finding f : unsaved.shownFindings()) {
            if (path.equals(f.path) && f.primaryLocation != null
                    && f.primaryLocation.range != null) {
                moved.add(f.ruleId + "@" + f.primaryLocation.range.startOffset + ","
                        + f.primaryLocation.range.endOffset);
            }
        }
        List<String> expectedMoved = new ArrayList<>();
        for (LorlaToAnnotator.Spec s : shiftedSpecs) {
            expectedMoved.add(s.finding().ruleId + "@" + s.range().getStartOffset() + ","
                    + s.range().getEndOffset());
        }
        print("unsaved-buffer: project review of the edited, unsaved file -> " + moved
                + " (file stale=" + service.isFileStale(unsaved, path) + ")");
        if (!moved.equals(expectedMoved) || service.isFileStale(unsaved, path)) {
            fail("project review did not use the unsaved editor content " + moved
                    + " vs " + expectedMoved);
        }

        // Undo the edit so later steps run on the original file; saving keeps disk clean.
        edit(project, () -> document.deleteString(0, header.length()));
        ApplicationManager.getApplication().invokeAndWait(() ->
                FileDocumentManager.getInstance().saveDocument(document));
    }

    /** Suppresses one finding with a real source comment: the comment must appear in
     *  the buffer, the editor review must honor it and the matching marker must
     *  disappear. Only Java files support inline suppression comments. */
    private void checkSuppression(Project project, ProjectReviewService service, StoredReview review)
            throws Exception {
        Finding f = review.shownFindings().stream()
                .filter(x -> ProjectReviewService.supportsInlineSuppression(x.path))
                .findFirst().orElse(null);
        VirtualFile file = f == null ? null : service.fileFor(f.path);
        if (f == null || file == null) {
            print("suppression: skipped (no finding in a Java file; other file types"
                    + " use suppressions.yaml)");
            return;
        }
        Document document = PlatformCompat.read(() ->
                FileDocumentManager.getInstance().getDocument(file));
        PsiFile psi = PlatformCompat.read(() -> PsiManager.getInstance(project).findFile(file));
        String comment = Suppressions.requestComment(f.ruleId,
                "LorlaTo diagnostics: intentional duplicate", null, new EmptyProgressIndicator());
        int line = Suppressions.targetLine(f);
        AtomicReference<Boolean> inserted = new AtomicReference<>(false);
        ApplicationManager.getApplication().invokeAndWait(() -> inserted.set(comment != null
                && Suppressions.insertComment(project, file, line, comment, () -> true)));
        String insertedLine = PlatformCompat.read(() -> document.getText(new TextRange(
                document.getLineStartOffset(line - 1), document.getLineEndOffset(line - 1))));
        print("suppression: inserted above line " + line + ": " + insertedLine.trim());

        LorlaToAnnotator.Result after = annotate(new LorlaToAnnotator(), psi, document);
        List<LorlaToAnnotator.Spec> specs =
                PlatformCompat.read(() -> LorlaToAnnotator.specs(after));
        List<String> remaining = new ArrayList<>();
        specs.forEach(spec -> remaining.add(spec.finding().ruleId));
        print("suppression: editor review -> effective=" + after.review().effectiveFindingCount
                + " suppressed=" + after.review().suppressedFindingCount
                + " annotations=" + remaining);
        // `inserted` starts as false, so a null comment or a failed insertion counts as a failure
        // even when the counts happen to look right.
        if (!Boolean.TRUE.equals(inserted.get()) || after.review().suppressedFindingCount < 1
                || remaining.contains(f.ruleId)) {
            fail("inserted suppression comment did not suppress " + f.ruleId);
        }
        // Undo, so the rest of the run sees the original file.
        edit(project, () -> document.deleteString(document.getLineStartOffset(line - 1),
                document.getLineStartOffset(line)));
        ApplicationManager.getApplication().invokeAndWait(() ->
                FileDocumentManager.getInstance().saveDocument(document));
    }

    /** The rule work: status, the Rules tab, the Bug2Rule form with an UNSUPPORTED case
     *  rejected by the service, a generated draft validated and saved as an active
     *  LOCAL_DRAFT, then rollback/activate/rollback, each followed by a real review. */
    private void checkRuleWork(Project project, ProjectReviewService service, Options options,
            List<Messages.RulesChanged> rulesChanges, int changesBeforeDelete) throws Exception {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        // The project override is gone: the duplicated-array rule must be back on and a
        // rules/changed notification for it must arrive; poll for both together.
        RulesStatus before = null;
        boolean enabled = false;
        boolean notified = false;
        long deadline = System.currentTimeMillis() + RULES_TIMEOUT_MS;
        // Both conditions are polled together every 200 ms until the deadline. `before` keeps the
        // last status read, which later serves as the reference for the initial active packages.
        while (System.currentTimeMillis() < deadline) {
            before = RulesClient.status(service, indicator);
            enabled = before.rules.stream().anyMatch(r ->
                    BUILTIN_ARRAY_RULE.equals(r.id) && r.effectiveEnabled);
            notified = changesSince(rulesChanges, changesBeforeDelete).stream()
                    .anyMatch(c -> c.affectedRuleIds.contains(BUILTIN_ARRAY_RULE));
            if (enabled && notified) {
                break;
            }
            Thread.sleep(200);
        }
        print("rules: override removed -> " + BUILTIN_ARRAY_RULE
                + " effectiveEnabled=" + enabled + ", rules/changed received=" + notified);
        if (!enabled || !notified) {
            fail("the rules did not settle after the override was removed"
                    + " (enabled=" + enabled + ", rules/changed=" + notified + ")");
        }
        printStatus("rules: status", before);
        if (before.active.stream().noneMatch(p ->
                BUILTIN_PACKAGE.equals(p.packageId)
                        && "BUILTIN".equals(p.trust))) {
            fail(BUILTIN_PACKAGE + " is not active as BUILTIN: "
                    + packages(before.active));
        }
        // An empty history is required, so the draft counts below start from a known store. A
        // store left over from an earlier run fails here.
        if (!before.history.isEmpty()) {
            fail("the engine store of this run is not empty"
                    + " (LORLATO_USER_HOME must start empty): " + packages(before.history));
        }

        // `arrayPattern` looks at raw findings, not shown ones, because the draft's finding may be
        // merged into another one. `javaScanned` gates the executed-rule count in
        // `checkDraftInReview`.
        StoredReview baseline = service.reviewProject(ReviewMode.SINGLE, indicator);
        boolean arrayPattern = baseline.result.findings.stream()
                .anyMatch(f -> BUILTIN_ARRAY_RULE.equals(f.ruleId));
        boolean javaScanned = baseline.result.coverage.files.stream()
                .anyMatch(fc -> fc.path != null && fc.path.endsWith(".java")
                        && fc.status == Coverage.FileCoverage.Status.SCANNED);
        print("rules: baseline review -> raw rules " + rawRules(baseline.result)
                + " packages=" + reviewPackages(baseline.result)
                + " rulesExecuted=" + baseline.result.coverage.rulesExecuted
                + " effective=" + baseline.shownFindings().size()
                + " (duplicated-array pattern in the project: "
                + arrayPattern + ")");

        List<String> tab = LorlaToToolWindowFactory.describeRulesContent(project,
                null, RULES_TIMEOUT_MS, null, 0, 0);
        tab.forEach(line -> print("rules-panel: " + line));
        // "?" stands in when the builtin package is not active, so `tabListsActive` cannot match
        // and the Rules tab check fails.
        String builtinVersion = before.active.stream()
                .filter(p -> BUILTIN_PACKAGE.equals(p.packageId))
                .map(p -> p.packageVersion).findFirst().orElse("?");
        if (!tabListsActive(tab, BUILTIN_PACKAGE, builtinVersion, "BUILTIN")
                || tab.stream().noneMatch(l -> l.startsWith("rule: " + BUILTIN_ARRAY_RULE + "@"))) {
            fail("the Rules tab does not list " + BUILTIN_PACKAGE + "@"
                    + builtinVersion + " BUILTIN as active with its rule " + BUILTIN_ARRAY_RULE);
        }

        // The Bug2Rule action must be registered and reachable from the Tools menu group
        // and the tool window toolbar; the form is then driven against the live engine.
        ActionManager actions = ActionManager.getInstance();
        print("bug2rule: action LorlaTo.Bug2Rule registered="
                + (actions.getAction("LorlaTo.Bug2Rule") != null)
                + " toolsMenu=" + groupContains("LorlaTo.ToolsMenu", "LorlaTo.Bug2Rule")
                + " toolWindowToolbar="
                + groupContains("LorlaTo.ToolWindowToolbar", "LorlaTo.Bug2Rule")
                + " text=" + LorlaToBundle.message("action.bug2rule"));
        if (actions.getAction("LorlaTo.Bug2Rule") == null
                || !groupContains("LorlaTo.ToolsMenu", "LorlaTo.Bug2Rule")
                || !groupContains("LorlaTo.ToolWindowToolbar", "LorlaTo.Bug2Rule")) {
            fail("action LorlaTo.Bug2Rule missing or not in the Tools menu group"
                    + " and the tool window toolbar");
        }
        String selection = "Object[] selectedInTheEditor() {\n    return new Object[0];\n}\n";
        AtomicReference<Bug2RuleForm> created = new AtomicReference<>();
        // The form is built and starts loading templates on the EDT. `waitIdle` then polls until
        // the form reports idle, for up to two minutes.
        ApplicationManager.getApplication().invokeAndWait(() -> {
            Bug2RuleForm f = new Bug2RuleForm(project, selection);
            f.loadTemplates();
            created.set(f);
        });
        Bug2RuleForm form = created.get();
        try {
            // Inputs only — the engine's templates and the selection prefilled
            // as the faulty code, everything else left to generation.
            waitIdle(form);
            AtomicReference<String> formState = new AtomicReference<>();
            AtomicReference<String> prefill = new AtomicReference<>("");
            AtomicReference<String> expectedPrefill = new AtomicReference<>("-");
            // Before any generation only Generate may be enabled, so the state string must end in
            // "enabled=true/false/false". The faulty code must equal the selection passed to the
            // constructor.
            ApplicationManager.getApplication().invokeAndWait(() -> {
                boolean selected = form.selectTemplate(TEMPLATE);
                Bug2RuleClient.Template t = form.currentTemplate();
                prefill.set(form.parametersText());
                // The expected prefill is the template's defaults rendered by
                // `Bug2RuleClient.parametersText`. It must also be non-blank. `listParameters`
                // only logs the names of list-valued defaults.
                expectedPrefill.set(t == null ? "-" : Bug2RuleClient.parametersText(t.defaultParameters()));
                formState.set("faulty code prefilled from the selection="
                        + selection.equals(form.faultyCode())
                        + ", templates=" + form.templateIds()
                        + (form.templatesError() == null ? "" : " error=" + form.templatesError())
                        + ", " + TEMPLATE + " selected=" + selected
                        + (t == null ? "" : " (list defaults " + listParameters(t.defaultParameters()) + ")")
                        + ", generate/validate/save enabled="
                        + form.canGenerate() + "/" + form.canValidate() + "/" + form.canSave());
            });
            print("bug2rule: form built headless, " + formState.get());
            print("bug2rule: parameters prefilled: " + prefill.get().strip().replace("\n", "; "));
            if (!formState.get().contains("prefilled from the selection=true")
                    || !formState.get().contains(TEMPLATE + " selected=true")
                    || !formState.get().endsWith("enabled=true/false/false")) {
                fail("Bug2Rule form: " + formState.get());
            }
            if (!prefill.get().equals(expectedPrefill.get()) || prefill.get().isBlank()) {
                fail("Bug2Rule form parameters are not the template defaults without lists: "
                        + prefill.get());
            }
            // Checks the typed parsing of "key=value" lines: "3" becomes an Integer, "true" a
            // Boolean, "LOCAL_VARIABLE, PARAMETER" a list of two trimmed strings, and
            // "DIRECT_ONLY" stays a string.
            Map<String, Object> parsed = Bug2RuleClient.parseParameters(
                    "minElements=3\nignoreLiterals=true\n"
                            + "referenceKinds=LOCAL_VARIABLE, PARAMETER\nelementMode=DIRECT_ONLY");
            print("bug2rule: parameter parsing " + parsed);
            if (!(parsed.get("minElements") instanceof Integer)
                    || !Boolean.TRUE.equals(parsed.get("ignoreLiterals"))
                    || !List.of("LOCAL_VARIABLE", "PARAMETER").equals(parsed.get("referenceKinds"))
                    || !"DIRECT_ONLY".equals(parsed.get("elementMode"))) {
                fail("parameter parsing: " + parsed);
            }

            // UNSUPPORTED case ("SQL placeholders and bound parameters differ"): the
            // decision and state, the reasons and development requests are shown, and
            // validation and save are rejected by the service on this path too.
            Bug2RuleClient.Input sql = new Bug2RuleClient.Input(SQL_CASE,
                    "LorlaTo diagnostics: SQL placeholder count", "two placeholders, only one"
                    + " parameter bound", "SQL placeholders and bound parameters differ",
                    "diagnostics", false,
                    "String q() { return \"select * from t where a = ? and b = ?\"; }",
                    "String q() { return \"select * from t where a = ?\"; }",
                    null, TEMPLATE, "SR-DIAG-SQL-001", Map.of());
            Bug2RuleClient.Generation unsupported = generate(form, sql);
            String unsupportedText = form.resultText();
            // Index 0 holds Validate and index 1 holds Save. The pair is read again after each
            // step, since the form changes them.
            boolean[] steps = enabledSteps(form);
            print("bug2rule: " + SQL_CASE
                    + " -> state=" + (unsupported == null ? "-" : unsupported.state())
                    + " decision=" + (unsupported == null ? "-" : unsupported.decision())
                    + " draft=" + (unsupported == null || unsupported.draft() == null
                            ? "-" : unsupported.draft())
                    + " developmentRequests=" + (unsupported == null
                            ? 0 : unsupported.developmentRequests().size())
                    + " validate/save enabled=" + steps[0] + "/" + steps[1]);
            for (String line : unsupportedText.split("\n")) {
                print("bug2rule:   | " + line);
            }
            // An UNSUPPORTED result must have neither a draft nor the generated flag. Only when
            // that holds is the shown text checked further.
            if (unsupported == null || !"UNSUPPORTED".equals(unsupported.state())
                    || unsupported.draft() != null || unsupported.generated()) {
                fail("expected an UNSUPPORTED result without draft for " + SQL_CASE
                        + ": " + unsupported);
            } else {
                // The form text must be exactly what `RuleTexts.generation` renders for this
                // result. It must also contain the state, every message and every development
                // request. An empty request list counts as not shown.
                boolean shown = !unsupported.developmentRequests().isEmpty()
                        && unsupported.developmentRequests().stream()
                                .allMatch(unsupportedText::contains)
                        && unsupportedText.contains(unsupported.state())
                        && unsupported.messages().stream().allMatch(unsupportedText::contains)
                        && RuleTexts.generation(unsupported).equals(unsupportedText);
                print("bug2rule: " + SQL_CASE + " state, decision, reasons and"
                        + " development requests in the shown text=" + shown);
                if (!shown) {
                    fail("the UNSUPPORTED result does not show its state, reasons and"
                            + " development requests");
                }
            }
            if (steps[0] || steps[1]) {
                fail("Validate/Save enabled for an UNSUPPORTED result");
            }
            // Validate and save are called directly on the client, bypassing the disabled buttons,
            // to show that the engine itself refuses the case. A normal return is a failure, and
            // so is any error code other than INVALID_REQUEST.
            for (String step : List.of("validate", "save")) {
                try {
                    if (step.equals("validate")) {
                        Bug2RuleClient.validate(service, SQL_CASE,
                                Bug2RuleClient.actor(), indicator);
                    } else {
                        Bug2RuleClient.save(service, SQL_CASE,
                                Bug2RuleClient.actor(), true, indicator);
                    }
                    fail("bug2rule/" + step + " accepted the UNSUPPORTED case "
                            + SQL_CASE);
                } catch (EngineException expected) {
                    print("bug2rule: " + step + " " + SQL_CASE
                            + " -> rejected (" + expected.errorCode() + "): "
                            + expected.getMessage());
                    if (expected.errorCode() != ErrorCode.INVALID_REQUEST) {
                        fail("bug2rule/" + step + " of " + SQL_CASE + " failed with "
                                + expected.errorCode() + " instead of INVALID_REQUEST");
                    }
                }
            }

            // Real generation, as the form does it: the nine-subjects draft with a
            // counter-example fixture.
            Bug2RuleClient.Input nine = new Bug2RuleClient.Input(ARRAY_CASE,
                    "LorlaTo diagnostics: value7 read twice",
                    "the eighth element reads value7 instead of value8", null, "diagnostics", true,
                    AGGREGATE.formatted("value7"), AGGREGATE.formatted("value8"),
                    "Object[] pair(Integer first, Integer second) {\n    return new Object[] {first, second};\n}\n",
                    TEMPLATE, ARRAY_RULE, Map.of());
            Bug2RuleClient.Generation generated = generate(form, nine);
            steps = enabledSteps(form);
            // The rule file must exist on disk as a regular file, not merely be named in the
            // generation result.
            boolean ruleFile = generated != null && generated.ruleFile() != null
                    && Files.isRegularFile(generated.ruleFile());
            print("bug2rule: " + ARRAY_CASE + " -> state="
                    + (generated == null ? "-" : generated.state())
                    + " decision=" + (generated == null ? "-" : generated.decision())
                    + " draft=" + (generated == null ? "-" : generated.draft())
                    + " rule file " + (generated == null || generated.ruleFile() == null
                            ? "-" : generated.draft().relativize(generated.ruleFile()))
                    + " exists=" + ruleFile
                    + " checklist=" + (generated != null && generated.checklist() != null)
                    + " validate/save enabled=" + steps[0] + "/" + steps[1]);
            boolean counterFixture = generated != null && generated.draft() != null
                    && Files.isDirectory(generated.draft().resolve("fixtures")
                            .resolve(ARRAY_CASE + "-counter-1"));
            print("bug2rule: " + ARRAY_CASE + " counter-example fixture from the form="
                    + counterFixture);
            // Without a usable draft the remaining steps have nothing to validate or save, so the
            // check returns after recording the form's result text. The decision may be SUPPORTED
            // or PARTIALLY_SUPPORTED.
            if (generated == null || !generated.generated() || !ruleFile
                    || generated.ruleText() == null
                    || !generated.ruleText().contains(ARRAY_RULE)
                    || !counterFixture
                    || !List.of("SUPPORTED", "PARTIALLY_SUPPORTED")
                            .contains(String.valueOf(generated.decision()))) {
                fail("expected a GENERATED draft with rules/" + ARRAY_RULE
                        + ".json for " + ARRAY_CASE + ": " + form.resultText());
                return;
            }
            if (!steps[0] || steps[1]) {
                fail("after generation Validate must be enabled and Save disabled (validate/save="
                        + steps[0] + "/" + steps[1] + ")");
            }

            // Validate twice; each run must pass as LOCAL_DRAFT and enable Save.
            for (int i = 1; i <= 2; i++) {
                ApplicationManager.getApplication().invokeAndWait(form::validateDraft);
                waitIdle(form);
                Bug2RuleClient.Validation v = form.flow().validation();
                steps = enabledSteps(form);
                print("bug2rule: validate " + ARRAY_CASE + " #" + i
                        + " -> ok=" + (v != null && v.ok()) + " trust=" + (v == null ? "-" : v.trust())
                        + " stage=" + (v == null || v.report() == null ? "-" : v.report().stage)
                        + " tests=" + (v == null || v.report() == null ? "-" : testSummary(v.report()))
                        + " save enabled=" + steps[1]);
                if (v == null || !v.ok() || !"LOCAL_DRAFT".equals(v.trust()) || !steps[1]) {
                    fail("validation " + i + " of " + ARRAY_CASE
                            + " did not pass as LOCAL_DRAFT: " + form.resultText());
                    return;
                }
            }

            // Save with activate=true, like the form's checkbox: the package becomes an
            // active LOCAL_DRAFT and rules/changed marks the stored review stale.
            if (service.staleReason(baseline) != null) {
                // Start from a fresh review so the save's effect on it can be observed.
                print("rules: stored review already stale before the save ("
                        + service.staleReason(baseline) + "); taking a fresh one");
                baseline = service.reviewProject(ReviewMode.SINGLE, indicator);
            }
            StoredReview stored = baseline;
            // The notification count is recorded before saving, so only notifications caused by
            // the save and activation are examined.
            int changesBeforeSave = rulesChanges.size();
            ApplicationManager.getApplication().invokeAndWait(() -> {
                // The activate flag is set before `save`, as the form's checkbox would be. This
                // makes the saved package active in the same step.
                form.setActivate(true);
                form.save();
            });
            waitIdle(form);
            Bug2RuleClient.Saved saved = form.flow().saved();
            print("bug2rule: save " + ARRAY_CASE + " activate=true"
                    + " -> ok=" + (saved != null && saved.ok())
                    + " trust=" + (saved == null ? "-" : saved.trust())
                    + " package=" + (saved == null ? "-"
                            : saved.packageId() + "@" + saved.packageVersion())
                    + " activation=" + (saved == null || saved.activation() == null ? "-"
                            : saved.activation().ok + " " + saved.activation().stage));
            // The save must report ok, trust LOCAL_DRAFT, the expected package id and version, and
            // an activation that is present and ok.
            if (saved == null || !saved.ok() || !"LOCAL_DRAFT".equals(saved.trust())
                    || !DRAFT_PACKAGE.equals(saved.packageId())
                    || !DRAFT_VERSION.equals(saved.packageVersion())
                    || saved.activation() == null || !saved.activation().ok) {
                fail("saving " + ARRAY_CASE + " as an active LOCAL_DRAFT failed: "
                        + form.resultText());
                return;
            }

            if (options.snapshot != null) {
                Path formPng = options.snapshot.resolveSibling("bug2rule-" + options.locale + ".png");
                AtomicReference<String> painted = new AtomicReference<>();
                ApplicationManager.getApplication().invokeAndWait(() -> {
                    try {
                        LorlaToToolWindowFactory.renderComponent(form, formPng, 1000, 820);
                        painted.set("written to " + formPng);
                    } catch (IOException | RuntimeException e) {
                        painted.set("not rendered: " + e);
                    }
                });
                print("snapshot: Bug2Rule form " + painted.get());
            }
            // The two-step flow runs between the save and the stale polling. The polling below has
            // its own 20-second window and does not depend on how long this takes.
            checkBug2RuleSteps(project, options);
            String rulesStale = LorlaToBundle.message("stale.rules");
            long staleDeadline = System.currentTimeMillis() + 20_000;
            List<Messages.RulesChanged> afterSave = List.of();
            // Polls every 100 ms for up to 20 seconds until the stored review is stale for rules
            // and some notification since the save names `ARRAY_RULE`.
            while (System.currentTimeMillis() < staleDeadline) {
                afterSave = changesSince(rulesChanges, changesBeforeSave);
                if (rulesStale.equals(service.staleReason(stored))
                        && afterSave.stream().anyMatch(c -> c.affectedRuleIds.contains(ARRAY_RULE))) {
                    break;
                }
                Thread.sleep(100);
            }
            print("rules: rules/changed "
                    + afterSave.stream().map(c -> c.affectedRuleIds + " (" + c.reason + ")").toList()
                    + " -> stored review stale=" + service.staleReason(stored));
            if (!rulesStale.equals(service.staleReason(stored))
                    || afterSave.stream().noneMatch(c -> c.affectedRuleIds.contains(ARRAY_RULE))) {
                fail("no rules/changed for " + ARRAY_RULE
                        + " marked the stored review stale after the activation");
            }

            RulesStatus active = RulesClient.status(service, indicator);
            printStatus("rules: status with the draft", active);
            // The draft must appear both among the active packages and in the history with trust
            // LOCAL_DRAFT, and its rule must be listed.
            if (active.active.stream().noneMatch(p -> DRAFT_PACKAGE.equals(p.packageId)
                            && DRAFT_VERSION.equals(p.packageVersion)
                            && "LOCAL_DRAFT".equals(p.trust))
                    || active.history.stream().noneMatch(p -> DRAFT_PACKAGE.equals(p.packageId)
                            && DRAFT_VERSION.equals(p.packageVersion)
                            && "LOCAL_DRAFT".equals(p.trust))
                    || active.rules.stream().noneMatch(r -> ARRAY_RULE.equals(r.id))) {
                fail("rules/status does not show " + DRAFT_PACKAGE + "@"
                        + DRAFT_VERSION + " active and installed as LOCAL_DRAFT"
                        + " with " + ARRAY_RULE);
            }
            // Review effect of the activation: the draft is in the rule set, one more
            // rule runs and, where the pattern occurs, the shown findings stay the same.
            checkDraftInReview(service, "review-with-draft", true, baseline,
                    arrayPattern, javaScanned);
            // The Rules tab is described with the draft package passed in and, when snapshots are
            // on, rendered to "<name>-rules.png".
            Path rulesPng = options.snapshot == null ? null : withSuffix(options.snapshot, "-rules");
            List<String> tabWithDraft = LorlaToToolWindowFactory.describeRulesContent(
                    project, DRAFT_PACKAGE, RULES_TIMEOUT_MS, rulesPng, 1200, 640);
            tabWithDraft.forEach(line -> print("rules-panel: " + line));
            if (!tabListsActive(tabWithDraft, DRAFT_PACKAGE, DRAFT_VERSION, "LOCAL_DRAFT")
                    || tabWithDraft.stream().noneMatch(l -> l.startsWith("rule: " + ARRAY_RULE + "@"))) {
                fail("the Rules tab does not list " + DRAFT_PACKAGE + "@"
                        + DRAFT_VERSION + " as an active LOCAL_DRAFT with "
                        + ARRAY_RULE);
            }

            // The sequence rollback, activate, rollback is each followed by a review against the
            // same baseline. The draft must be absent, present, and absent in turn.
            ValidationReport rolledBack = RulesClient.rollback(service,
                    RulesClient.ROLLBACK_REASON, indicator);
            print("rules: rollback -> " + RuleTexts.report(rolledBack).strip().replace("\n", " "));
            if (!rolledBack.ok) {
                fail("rules/rollback after the save failed");
            }
            checkDraftInReview(service, "review-after-rollback", false, baseline,
                    arrayPattern, javaScanned);
            ValidationReport activated = RulesClient.activate(service, DRAFT_PACKAGE,
                    DRAFT_VERSION, RulesClient.ACTIVATE_REASON, indicator);
            print("rules: activate " + DRAFT_PACKAGE + "@" + DRAFT_VERSION
                    + " -> " + RuleTexts.report(activated).strip().replace("\n", " "));
            if (!activated.ok) {
                fail("rules/activate of " + DRAFT_PACKAGE + "@" + DRAFT_VERSION
                        + " failed");
            }
            checkDraftInReview(service, "review-after-activate", true, baseline,
                    arrayPattern, javaScanned);
            // Leave the engine on the package set it started with.
            ValidationReport restored = RulesClient.rollback(service,
                    RulesClient.ROLLBACK_REASON, indicator);
            RulesStatus end = RulesClient.status(service, indicator);
            print("rules: rollback -> " + RuleTexts.report(restored).strip().replace("\n", " ")
                    + "; active " + packages(end.active) + " (at the start "
                    + packages(before.active) + "), installed " + packages(end.history));
            // The active packages are compared as ordered "id@version trust" strings with the list
            // read before the rule work. Any difference, including order, is a failure.
            if (!restored.ok || !packages(end.active).equals(packages(before.active))) {
                fail("the project does not end with its initial active packages: "
                        + packages(end.active));
            }
        } finally {
            // The form is disposed on the EDT in every case, including the early returns above.
            ApplicationManager.getApplication().invokeAndWait(() -> Disposer.dispose(form));
        }
    }

    /** Fills the form's inputs, runs {@link Bug2RuleForm#generate()} like the button and
     *  waits for the flow — null when the form rejected the inputs or no generation for
     *  this case arrived. */
    private Bug2RuleClient.Generation generate(Bug2RuleForm form, Bug2RuleClient.Input input)
            throws InterruptedException {
        AtomicReference<String> problem = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            form.fill(input);
            ValidationInfo info = form.generate();
            problem.set(info == null ? null : info.message);
        });
        if (problem.get() != null) {
            fail("Bug2Rule form rejected the inputs of " + input.caseId() + ": " + problem.get());
            return null;
        }
        waitIdle(form);
        Bug2RuleClient.Generation g = form.flow().generation();
        return g != null && g.caseId().equals(input.caseId()) ? g : null;
    }

    /**
     * Both flags are read on the EDT. The array writes inside the lambda are visible to this
     * thread once `invokeAndWait` returns.
     */
    private static boolean[] enabledSteps(Bug2RuleForm form) {
        boolean[] steps = new boolean[2];
        ApplicationManager.getApplication().invokeAndWait(() -> {
            steps[0] = form.canValidate();
            steps[1] = form.canSave();
        });
        return steps;
    }

    /**
     * Polls `isIdle` every 50 ms for up to two minutes. A timeout is not reported here; callers
     * detect it from the missing or unchanged result.
     */
    private static void waitIdle(Bug2RuleForm form) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
        while (!form.isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    /** The form's two steps from an editor selection: it completes the selection to its
     *  member and collects the code, then Next opens the rule step prefilled from the
     *  engine's suggestion. */
    private void checkBug2RuleSteps(Project project, Options options) throws Exception {
        Path file = project.getBasePath() == null ? null
                : Path.of(project.getBasePath(), "src", "NineSubjectFixture.java");
        String selected = "value7, value7, value9";
        String text = file != null && Files.isRegularFile(file) ? Files.readString(file) : "";
        int start = text.indexOf(selected);
        if (start < 0) {
            print("bug2rule steps: skipped (no NineSubjectFixture.java with the duplicated value7"
                    + " in this project)");
            return;
        }
        // The 1-based line is one more than the number of line breaks before the selection. With
        // four '\n' before `start`, the line is 5. The same line serves as both start and end,
        // since the selection holds no line break.
        int line = (int) text.substring(0, start).chars().filter(c -> c == '\n').count() + 1;
        Bug2RuleForm.Origin origin = new Bug2RuleForm.Origin(file.toString(),
                file.getFileName().toString(), text, start, start + selected.length(), line, line);
        AtomicReference<Bug2RuleForm> created = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            Bug2RuleForm f = new Bug2RuleForm(project, origin);
            f.loadTemplates();
            created.set(f);
        });
        Bug2RuleForm steps = created.get();
        try {
            waitIdle(steps);
            String completed = steps.faultyCode();
            print("bug2rule steps: the selection became " + completed.length()
                    + " characters of self-contained code");
            if (!completed.contains("static Object[] bad(") || completed.contains("static Object[] good(")
                    || !completed.contains(selected)) {
                fail("bug2rule steps: the selection was not completed with its member alone: "
                        + completed);
                return;
            }
            ApplicationManager.getApplication().invokeAndWait(() -> steps.setCode(completed,
                    completed.replace(selected, "value7, value8, value9")));
            // Snapshot of the code step.
            snapshot(steps, options, "bug2rule-code", true);

            // Next: the engine's suggestion fills in the rule step.
            AtomicReference<String> problem = new AtomicReference<>();
            ApplicationManager.getApplication().invokeAndWait(() -> {
                ValidationInfo v = steps.next();
                problem.set(v == null ? null : v.message);
            });
            waitIdle(steps);
            AtomicReference<String> described = new AtomicReference<>();
            AtomicReference<Boolean> onCode = new AtomicReference<>();
            ApplicationManager.getApplication().invokeAndWait(() -> {
                described.set(steps.describe());
                onCode.set(steps.onCodeStep());
            });
            print("bug2rule steps: Next -> " + described.get());
            // Any of these fails the step: a validation problem from Next, staying on the code
            // step, or a description missing the template, the rule id prefix or the severity.
            if (problem.get() != null || onCode.get()
                    || !described.get().contains("template " + TEMPLATE)
                    || !described.get().contains("rule SR-TEAM-ARRAY-")
                    || !described.get().contains("severity WARNING")) {
                fail("bug2rule steps: Next did not fill in the rule from the engine's"
                        + " suggestion: " + problem.get() + " " + described.get());
            }
            snapshot(steps, options, "bug2rule-rule", false);
        } finally {
            ApplicationManager.getApplication().invokeAndWait(steps::dispose);
        }
    }

    /**
     * Shows the requested step (code or rule) and renders the form to "<name>-<locale>.png" beside
     * the `--snapshot` path. Render errors are only printed.
     */
    private static void snapshot(Bug2RuleForm form, Options options, String name, boolean code) {
        if (options.snapshot == null) {
            return;
        }
        Path png = options.snapshot.resolveSibling(name + "-" + options.locale + ".png");
        AtomicReference<String> painted = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            try {
                form.showStepForSnapshot(code);
                LorlaToToolWindowFactory.renderComponent(form, png, 1080, 760);
                painted.set("written to " + png);
            } catch (IOException | RuntimeException e) {
                painted.set("not rendered: " + e);
            }
        });
        print("snapshot: Bug2Rule " + name + " " + painted.get());
    }

    /** Runs a fresh review and checks the draft package's effect against the baseline:
     *  in the review's rule set and one more rule executed while active, its raw
     *  finding present only while active, and the shown findings unchanged. */
    private void checkDraftInReview(ProjectReviewService service, String label, boolean expectActive,
            StoredReview baseline, boolean arrayPattern, boolean javaScanned) throws Exception {
        StoredReview r = service.reviewProject(ReviewMode.SINGLE, new EmptyProgressIndicator());
        List<String> raw = rawRules(r.result);
        boolean inRuleSet = r.result.rules != null && r.result.rules.packages.stream()
                .anyMatch(p -> DRAFT_PACKAGE.equals(p.packageId)
                        && "LOCAL_DRAFT".equals(p.trust));
        int executed = r.result.coverage.rulesExecuted;
        int baseExecuted = baseline.result.coverage.rulesExecuted;
        // `merged` is only log text. It shows whether the draft's raw finding is effective or
        // merged, and which shown findings cite it as evidence.
        StringBuilder merged = new StringBuilder();
        for (Finding f : r.result.findings) {
            if (ARRAY_RULE.equals(f.ruleId)) {
                merged.append(" ").append(ARRAY_RULE).append(" effective=").append(f.effective)
                        .append(" mergedInto=").append(f.mergedInto);
            }
        }
        for (Finding f : r.shownFindings()) {
            if (f.evidenceSources.stream().anyMatch(e -> ARRAY_RULE.equals(e.ruleId))) {
                merged.append("; evidence of ").append(ARRAY_RULE)
                        .append(" in shown ").append(f.ruleId);
            }
        }
        print("rules: " + label + " -> raw rules " + raw
                + " packages=" + reviewPackages(r.result)
                + " rulesExecuted=" + executed + " (baseline " + baseExecuted + ")"
                + " effective=" + r.shownFindings().size()
                + " (baseline " + baseline.shownFindings().size() + ")" + merged);
        if (inRuleSet != expectActive) {
            fail(label + ": " + DRAFT_PACKAGE + " in the review's rule set="
                    + inRuleSet + ", expected " + expectActive);
        }
        // Exactly one more rule executed while the draft is active; skipped when no
        // Java file was scanned.
        if (javaScanned && executed != baseExecuted + (expectActive ? 1 : 0)) {
            fail(label + ": rulesExecuted " + executed + ", expected "
                    + (baseExecuted + (expectActive ? 1 : 0)));
        }
        if (arrayPattern) {
            if (raw.contains(ARRAY_RULE) != expectActive) {
                fail(label + ": raw findings " + (expectActive ? "lack " : "still contain ")
                        + ARRAY_RULE);
            }
            if (r.shownFindings().size() != baseline.shownFindings().size()) {
                fail(label + ": the merged finding of " + ARRAY_RULE
                        + " changed the shown findings");
            }
        }
    }

    /**
     * Copies the concurrent list first, so the returned sublist stays stable while notifications
     * keep arriving. With 5 entries and `from` 3, it returns entries 3 and 4. A `from` at or
     * beyond the size gives an empty list.
     */
    private static List<Messages.RulesChanged> changesSince(List<Messages.RulesChanged> changes,
            int from) {
        List<Messages.RulesChanged> copy = new ArrayList<>(changes);
        return from >= copy.size() ? List.of() : copy.subList(from, copy.size());
    }

    /**
     * True only when the group is a `DefaultActionGroup` with a direct child, loaded or stub,
     * registered under `actionId`. Nested groups are not searched.
     */
    private static boolean groupContains(String groupId, String actionId) {
        ActionManager actions = ActionManager.getInstance();
        if (actions.getAction(groupId) instanceof DefaultActionGroup group) {
            for (AnAction child : group.getChildActionsOrStubs()) {
                if (actionId.equals(actions.getId(child))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the Rules tab lists the package with the given version and trust and a
     *  non-blank fourth cell. */
    private static boolean tabListsActive(List<String> lines, String packageId, String version,
            String trust) {
        for (String line : lines) {
            if (line.startsWith("package: ")) {
                String[] cells = line.substring("package: ".length()).split(" \\| ", -1);
                if (cells.length >= 4 && cells[0].equals(packageId) && cells[1].equals(version)
                        && cells[2].equals(trust) && !cells[3].isBlank()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printStatus(String label, RulesStatus s) {
        print(label + " active=" + packages(s.active) + " installed=" + packages(s.history)
                + " rules=" + s.rules.size()
                + " lastUpdate=" + (s.lastUpdate == null ? "-"
                        : s.lastUpdate.state + " (" + s.lastUpdate.message + ")"));
    }

    /**
     * Formats each package as "id@version trust". `run` and `checkRuleWork` compare these lists by
     * order.
     */
    private static List<String> packages(List<RulesStatus.PackageInfo> list) {
        List<String> out = new ArrayList<>();
        list.forEach(p -> out.add(p.packageId + "@" + p.packageVersion + " " + p.trust));
        return out;
    }

    /** {@code <packageId>@<packageVersion> <trust>} entries of the result's rule set. */
    private static List<String> reviewPackages(ReviewResult r) {
        List<String> out = new ArrayList<>();
        if (r.rules != null) {
            r.rules.packages.forEach(p ->
                    out.add(p.packageId + "@" + p.packageVersion + " " + p.trust));
        }
        return out;
    }

    /**
     * Uses all findings, shown or not, and returns distinct rule ids sorted. This lets a merged
     * draft finding be detected.
     */
    private static List<String> rawRules(ReviewResult r) {
        return r.findings.stream().map(f -> f.ruleId).distinct().sorted().toList();
    }

    /**
     * One entry per test report. For example, 3 passed, 1 failed, 0 skipped and 0 errors gives
     * "<ruleId> FAILED 3/4".
     */
    private static String testSummary(ValidationReport report) {
        List<String> out = new ArrayList<>();
        report.testReports.forEach(t -> out.add(t.ruleId + " " + (t.passed ? "passed" : "FAILED")
                + " " + t.passedCount + "/" + (t.passedCount + t.failedCount
                + t.skippedCount + t.errorCount)));
        return out.toString();
    }

    /**
     * Names of default parameters whose value is iterable. They are used only in the log.
     */
    private static String listParameters(Map<String, Object> defaults) {
        List<String> names = new ArrayList<>();
        defaults.forEach((k, v) -> {
            if (v instanceof Iterable) {
                names.add(k);
            }
        });
        return names.toString();
    }

    /** Collects in a read action, then runs {@code doAnnotate}. */
    private static LorlaToAnnotator.Result annotate(LorlaToAnnotator annotator,
            PsiFile psi, Document document) {
        LorlaToAnnotator.Info info = PlatformCompat.read(
                () -> LorlaToAnnotator.collect(psi, document));
        if (info == null) {
            throw new IllegalStateException("annotator skipped " + psi.getName());
        }
        LorlaToAnnotator.Result result = annotator.doAnnotate(info);
        if (result == null) {
            throw new IllegalStateException("annotator produced no result for " + psi.getName());
        }
        return result;
    }

    private static void edit(Project project, Runnable change) {
        // Document changes need a write command on the EDT. This helper blocks until the change is
        // applied.
        ApplicationManager.getApplication().invokeAndWait(() ->
                WriteCommandAction.runWriteCommandAction(project, change));
    }

    /**
     * Returns the current buffer text, unsaved edits included. It returns "" when the path has no
     * file or the file has no document.
     */
    private static String documentText(ProjectReviewService service, String path) {
        VirtualFile file = service.fileFor(path);
        return PlatformCompat.read(() -> {
            Document d = file == null ? null : FileDocumentManager.getInstance().getDocument(file);
            return d == null ? "" : d.getText();
        });
    }

    /**
     * Copies the project to a fresh location (never modifying the original project);
     * a committed {@code .idea} is kept as-is, otherwise a standard IntelliJ module
     * is written for it.
     */
    private static Path prepareProject(Options options) throws IOException {
        Path source = options.project.toAbsolutePath().normalize();
        if (!Files.isDirectory(source)) {
            throw new IllegalArgumentException("not a directory: " + source);
        }
        Path work = options.workDir != null ? options.workDir
                : Files.createTempDirectory("lorlato-diagnostics");
        Path target = work.toAbsolutePath().normalize().resolve(source.getFileName().toString());
        FileUtil.delete(target.toFile());
        Files.createDirectories(target);
        FileUtil.copyDir(source.toFile(), target.toFile());
        print("project: " + source + " copied to " + target);

        if (!Files.isDirectory(target.resolve(".idea"))) {
            String jdk = options.jdk ? registerJdk() : null;
            writeModule(target, jdk);
        }
        return target;
    }

    /**
     * The entry is added in a write action on the EDT, using this IDE's own Java home. An existing
     * entry with the same name is kept as it is, even if it points at another home.
     */
    private static String registerJdk() {
        String home = System.getProperty("java.home");
        AtomicReference<String> name = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> WriteAction.run(() -> {
            ProjectJdkTable table = ProjectJdkTable.getInstance();
            Sdk existing = table.findJdk(JDK_NAME);
            if (existing == null) {
                table.addJdk(JavaSdk.getInstance().createJdk(JDK_NAME, home, false));
            }
            name.set(JDK_NAME);
        }));
        print("jdk: registered " + JDK_NAME + " = " + home);
        return name.get();
    }

    /**
     * Picks source folders in this order: `src/main/java` (plus `src/test/java` as tests), else
     * `src`, else the module root. Jars directly in `lib` become module libraries, sorted by name.
     * The module is named after the directory, uses language level JDK_17 and the inherited
     * project JDK; the JDK attributes are omitted when there is no JDK name.
     */
    private static void writeModule(Path dir, String jdkName) throws IOException {
        String module = dir.getFileName().toString();
        List<String> folders = new ArrayList<>();
        if (Files.isDirectory(dir.resolve("src/main/java"))) {
            folders.add("<sourceFolder url=\"file://$MODULE_DIR$/src/main/java\" isTestSource=\"false\" />");
            if (Files.isDirectory(dir.resolve("src/test/java"))) {
                folders.add("<sourceFolder url=\"file://$MODULE_DIR$/src/test/java\" isTestSource=\"true\" />");
            }
        } else if (Files.isDirectory(dir.resolve("src"))) {
            folders.add("<sourceFolder url=\"file://$MODULE_DIR$/src\" isTestSource=\"false\" />");
        } else {
            folders.add("<sourceFolder url=\"file://$MODULE_DIR$\" isTestSource=\"false\" />");
        }
        List<String> libraries = new ArrayList<>();
        Path lib = dir.resolve("lib");
        if (Files.isDirectory(lib)) {
            try (Stream<Path> jars = Files.list(lib)) {
                jars.filter(j -> j.getFileName().toString().endsWith(".jar"))
                        .sorted()
                        .forEach(j -> libraries.add("<orderEntry type=\"module-library\">"
                                + "<library><CLASSES><root url=\"jar://$MODULE_DIR$/lib/"
                                + j.getFileName() + "!/\" /></CLASSES>"
                                + "<JAVADOC /><SOURCES /></library></orderEntry>"));
            }
        }

        Path idea = Files.createDirectories(dir.resolve(".idea"));
        String jdkAttributes = jdkName == null ? ""
                : " project-jdk-name=\"" + jdkName + "\" project-jdk-type=\"JavaSDK\"";
        Files.writeString(idea.resolve("misc.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<project version=\"4\">\n"
                        + "  <component name=\"ProjectRootManager\" version=\"2\" languageLevel=\"JDK_17\""
                        + jdkAttributes + " />\n"
                        + "</project>\n", StandardCharsets.UTF_8);
        Files.writeString(idea.resolve("modules.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<project version=\"4\">\n"
                        + "  <component name=\"ProjectModuleManager\">\n"
                        + "    <modules>\n"
                        + "      <module fileurl=\"file://$PROJECT_DIR$/" + module + ".iml\""
                        + " filepath=\"$PROJECT_DIR$/" + module + ".iml\" />\n"
                        + "    </modules>\n"
                        + "  </component>\n"
                        + "</project>\n", StandardCharsets.UTF_8);
        Files.writeString(dir.resolve(module + ".iml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                        + "  <component name=\"NewModuleRootManager\" inherit-compiler-output=\"true\">\n"
                        + "    <exclude-output />\n"
                        + "    <content url=\"file://$MODULE_DIR$\">\n"
                        + "      " + String.join("\n      ", folders) + "\n"
                        + "    </content>\n"
                        + "    <orderEntry type=\"inheritedJdk\" />\n"
                        + "    <orderEntry type=\"sourceFolder\" forTests=\"false\" />\n"
                        + (libraries.isEmpty() ? ""
                                : "    " + String.join("\n    ", libraries) + "\n")
                        + "  </component>\n"
                        + "</module>\n", StandardCharsets.UTF_8);
        print("module: " + module + " source folders " + folders.size()
                + ", libraries " + libraries.size());
    }

    private static Project open(Path dir) throws Exception {
        // The refresh makes the freshly copied directory known to the virtual file system before
        // the project is opened.
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir);
        Project project = ProgressManager.getInstance().runProcess(
                () -> ProjectUtil.openOrImport(dir), new EmptyProgressIndicator());
        if (project == null) {
            throw new IllegalStateException("cannot open project " + dir);
        }
        // The project is polled for initialization for up to three minutes. Waiting for smart mode
        // then makes indexes available before any PSI, annotator or review step runs.
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!project.isInitialized() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        if (!project.isInitialized()) {
            throw new IllegalStateException("project did not finish opening");
        }
        DumbService.getInstance(project).waitForSmartMode();
        print("opened: " + project.getName() + " at " + project.getBasePath());
        return project;
    }

    private static void close(Project project) {
        // Projects are closed and disposed on the EDT, and this thread waits until that is done.
        ApplicationManager.getApplication().invokeAndWait(() ->
                ProjectManager.getInstance().closeAndDispose(project));
    }

    /**
     * A classpath with more than three entries is printed as a count. For example, five jars print
     * "5 entries".
     */
    private static void printModel(ProjectReviewService.Model m) {
        print("model: projectId=" + m.projectId() + " root=" + m.root());
        List<String> classpath = m.descriptor().classpath;
        print("model: sourceRoots=" + m.descriptor().sourceRoots
                + " testSourceRoots=" + m.descriptor().testSourceRoots
                + " classpath=" + (classpath.size() <= 3 ? classpath.toString()
                        : classpath.size() + " entries"));
        print("model: sourceLevel=" + m.descriptor().sourceLevel
                + " encoding=" + m.descriptor().encoding
                + " encodingsByPath=" + m.descriptor().encodingsByPath
                + " jdkHome=" + m.descriptor().jdkHome
                + " origin=" + m.descriptor().origin);
        for (String w : m.warnings()) {
            print("model: warning " + w);
        }
    }

    /**
     * A negative duration leaves out the "in … ms" part. Only findings that `StoredReview.isShown`
     * accepts are listed, while the counts cover raw, effective and suppressed.
     */
    private static void printReview(String label, ReviewResult r, long millis) {
        print(label + ": status=" + r.status + " quality=" + r.analysisQuality
                + " files=" + r.coverage.filesScanned + " failed=" + r.coverage.filesFailed
                + " rulesExecuted=" + r.coverage.rulesExecuted
                + " raw=" + r.rawFindingCount + " effective=" + r.effectiveFindingCount
                + " suppressed=" + r.suppressedFindingCount
                + " errors=" + r.errors.size()
                + " noRiskStatementAllowed=" + r.noRiskStatementAllowed()
                + (millis >= 0 ? " in " + millis + " ms" : ""));
        for (Finding f : r.findings) {
            if (!StoredReview.isShown(f)) {
                continue;
            }
            SourceRange range = f.primaryLocation == null ? null : f.primaryLocation.range;
            print("finding: " + f.ruleId + " " + f.path + ":"
                    + (range == null ? "?" : range.startLine)
                    + " [" + (range == null ? "?" : range.startOffset + "," + range.endOffset)
                    + ") " + FindingTexts.summary(f));
            print("  fingerprint=" + f.fingerprint + " priority=" + f.reviewPriority
                    + " severity=" + f.severity);
        }
        r.errors.forEach(e -> print(label + ": error " + e));
    }

    /**
     * Equality is ordered and per finding. The same findings in another order count as different.
     */
    private static boolean sameFindings(List<Finding> a, List<Finding> b) {
        return keys(a).equals(keys(b));
    }

    private static List<String> keys(List<Finding> findings) {
        List<String> keys = new ArrayList<>();
        for (Finding f : findings) {
            SourceRange r = f.primaryLocation == null ? null : f.primaryLocation.range;
            keys.add(f.ruleId + "|" + f.path + "|"
                    + (r == null ? "-" : r.startOffset + "," + r.endOffset)
                    + "|" + f.fingerprint);
        }
        return keys;
    }

    /**
     * Records and prints the message without throwing, so the calling check continues and `run`
     * reports every failure at the end.
     */
    private void fail(String message) {
        failures.add(message);
        print("CHECK FAILED: " + message);
    }

    /**
     * Each line goes to standard output with the command prefix and also to the IDE log.
     */
    private static void print(String line) {
        System.out.println("[" + COMMAND + "] " + line);
        LOG.info(line);
    }

    private record Options(Path project, Integer expect, String locale, Path workDir,
            boolean jdk, boolean keep, Path dumpJson, Path snapshot, boolean svn, Path report) {
        /**
         * A first argument equal to `COMMAND` is dropped. Options with a value consume the next
         * argument through `++i`. An unknown "--" option or a second positional argument throws,
         * as does a missing project. Defaults: locale "en", JDK registration on, everything else
         * off or null.
         */
        static Options parse(List<String> args) {
            List<String> a = new ArrayList<>(args);
            if (!a.isEmpty() && COMMAND.equals(a.get(0))) {
                a.remove(0);
            }
            Path project = null;
            Integer expect = null;
            String locale = "en";
            Path workDir = null;
            boolean jdk = true;
            boolean keep = false;
            Path dumpJson = null;
            Path snapshot = null;
            boolean svn = false;
            Path report = null;
            for (int i = 0; i < a.size(); i++) {
                String arg = a.get(i);
                switch (arg) {
                    case "--expect" -> expect = Integer.valueOf(value(a, ++i, arg));
                    case "--locale" -> locale = value(a, ++i, arg);
                    case "--work-dir" -> workDir = Path.of(value(a, ++i, arg));
                    case "--no-jdk" -> jdk = false;
                    case "--keep" -> keep = true;
                    case "--dump-json" -> dumpJson = Path.of(value(a, ++i, arg));
                    case "--snapshot" -> snapshot = Path.of(value(a, ++i, arg));
                    case "--svn" -> svn = true;
                    case "--report" -> report = Path.of(value(a, ++i, arg));
                    default -> {
                        if (arg.startsWith("--") || project != null) {
                            throw new IllegalArgumentException("unexpected argument " + arg);
                        }
                        project = Path.of(arg);
                    }
                }
            }
            if (project == null) {
                throw new IllegalArgumentException("project directory missing");
            }
            // Every locale, including the default, must be one of the settings' languages, so the
            // usage error lists the accepted values.
            if (!LorlaToSettings.LANGUAGES.contains(locale)) {
                throw new IllegalArgumentException("--locale must be one of "
                        + LorlaToSettings.LANGUAGES);
            }
            return new Options(project, expect, locale, workDir, jdk, keep,
                    dumpJson, snapshot, svn, report);
        }

        /**
         * Throws when an option is the last argument and has no value, for example a trailing
         * "--report".
         */
        private static String value(List<String> a, int i, String option) {
            if (i >= a.size()) {
                throw new IllegalArgumentException(option + " needs a value");
            }
            return a.get(i);
        }
    }
}
