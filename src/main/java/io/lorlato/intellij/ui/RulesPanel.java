/*
 * Displays the project's rule packages in a tool window tab. A left table lists the active
 * packages followed by the installed history copies. A right table lists the rules of the selected
 * active package, with a text area below it for details. Rule status is fetched on a pooled thread
 * and applied on the event thread through later(); overlapping reload requests are merged into one
 * follow-up load. Engine events, rule-change events and updates published by RulesClient mark the
 * data dirty, and the panel reloads at once if showing or otherwise the next time it becomes
 * visible. Import, validate, test, activate and rollback run as cancellable background tasks, and
 * only one runs at a time because the operation field is set while a task is in progress.
 */
package io.lorlato.intellij.ui;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;

import io.lorlato.api.RuleInfo;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.ValidationReport;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.rules.RuleTexts;
import io.lorlato.intellij.rules.RulesClient;
import io.lorlato.intellij.settings.LorlaToSettings;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Rules tab: active/history packages, merged rule table, details, operations. */
final class RulesPanel extends SimpleToolWindowPanel implements Disposable {
    /**
     * Text placed in the Active and Enabled cells when the flag is true; the class's other code in
     * this package also reads it.
     */
    static final String YES_MARK = "\u2713";

    /**
     * Preferred widths in unscaled pixels, matched by index to the columns built by
     * packageColumns() and ruleColumns(); setWidths stops at whichever count is smaller, so a
     * mismatch leaves extra columns at their default width.
     */
    private static final int[] PACKAGE_WIDTHS = {190, 70, 100, 50, 50, 150};
    private static final int[] RULE_WIDTHS = {190, 60, 80, 230, 320};
    private static final Logger LOG = Logger.getInstance(RulesPanel.class);

    private final Project project;
    private final ProjectReviewService service;

    /**
     * One package-table row, built by rows() from either an active package or a history entry;
     * ruleCount is -1 for history-only rows, which the Rules column turns into "-".
     */
    record PackageRow(@NotNull String packageId,
                      @NotNull String packageVersion,
                      @Nullable String trust,
                      boolean active,
                      int ruleCount,
                      @Nullable String installedAt,
                      @Nullable String location,
                      @Nullable String digest) {
        String key() {
            return packageId + "@" + packageVersion;
        }

        /**
         * A row without a location has no installed copy; ActivateAction is enabled only for
         * installed rows, and packageDetails labels active rows without one as coming from the
         * project.
         */
        boolean installed() {
            return location != null;
        }
    }

    /**
     * Chooses which RulesClient call a PackageAction runs; only IMPORT asks about activation and
     * publishes a rules update afterwards.
     */
    private enum Kind {IMPORT, VALIDATE, TEST}

    /**
     * Work run on a background task thread; the returned text goes to the report dialog, and an
     * EngineException becomes an error dialog.
     */
    private interface Operation {
        String run(ProgressIndicator indicator) throws EngineException;
    }

    private final JBLabel status = new JBLabel();
    private final ListTableModel<PackageRow> packageModel = new ListTableModel<>(packageColumns());
    private final TableView<PackageRow> packageTable = new TableView<>(packageModel);
    private final ListTableModel<RuleInfo> ruleModel = new ListTableModel<>(ruleColumns());
    private final TableView<RuleInfo> ruleTable = new TableView<>(ruleModel);
    private final JBTextArea details = new JBTextArea();
    private final DefaultActionGroup toolbarGroup = new DefaultActionGroup();

    /**
     * Last successfully loaded status; a failed load leaves it in place, so the tables keep the
     * previous data while the status line shows the error.
     */
    private volatile RulesStatus shown;
    /**
     * Message from the most recent failed load, cleared by the next successful one.
     */
    private volatile String error;
    /**
     * True from the start of reload() until loaded() runs on the event thread; RefreshAction is
     * disabled while it is set.
     */
    private volatile boolean loading;
    /**
     * Set when reload() is called during a load, so loaded() starts exactly one more load however
     * many requests arrived.
     */
    private boolean reloadAgain;
    /**
     * Starts true so the first time the panel becomes visible the hierarchy listener triggers a
     * load.
     */
    private boolean dirty = true; // never loaded
    /**
     * Engine generation recorded by the last successful load; engineStateChanged reloads when a
     * READY engine reports a different one.
     */
    private long loadedGeneration = -1;
    /**
     * Title of the running package operation, or null; while set, package, activate and rollback
     * actions are disabled and render() shows it.
     */
    private String operation;
    /**
     * Indicator of the load in flight, kept so dispose() can cancel it.
     */
    private ProgressIndicator loadIndicator;
    /**
     * Set by dispose(); later() and render() check it so queued callbacks do nothing after
     * disposal.
     */
    private boolean disposed;
    // Locale the dynamic table headers were built with.
    private Locale shownLocale;

    /**
     * Builds the toolbar, both tables, the details area and the split layout, then subscribes to
     * engine and rule events for the lifetime of this disposable. No load starts here: the status
     * line first reads as not loaded until the panel is shown.
     */
    RulesPanel(@NotNull Project project) {
        super(true, true);
        this.project = project;
        service = ProjectReviewService.getInstance(project);

        toolbarGroup.add(new RefreshAction());
        // The Bug2Rule action is added only when the action manager has it registered; otherwise
        // the toolbar simply lacks it.
        AnAction bug2rule = ActionManager.getInstance().getAction("LorlaTo.Bug2Rule");
        if (bug2rule != null) toolbarGroup.add(bug2rule);
        toolbarGroup.addSeparator();
        toolbarGroup.add(new PackageAction(Kind.IMPORT, "rules.action.import", AllIcons.ToolbarDecorator.Import));
        toolbarGroup.add(new PackageAction(Kind.VALIDATE, "rules.action.validate", AllIcons.General.InspectionsOK));
        toolbarGroup.add(new PackageAction(Kind.TEST, "rules.action.test", AllIcons.RunConfigurations.TestState.Run));
        toolbarGroup.addSeparator();
        toolbarGroup.add(new ActivateAction());
        toolbarGroup.add(new RollbackAction());
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("LorlaToRules", toolbarGroup, true);
        // Targeting the panel makes action updates resolve their data context from this component.
        toolbar.setTargetComponent(this);
        setToolbar(toolbar.getComponent());

        status.setBorder(JBUI.Borders.empty(4, 8));
        packageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        packageTable.setShowGrid(false);
        // Adjusting events are skipped so a drag through the table rebuilds the rule list only
        // once the selection settles.
        packageTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) showRules();
        });
        ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ruleTable.setShowGrid(false);
        ruleTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) showDetails();
        });
        // Records the locale the headers were built with, so applyStatus can tell when the headers
        // need rebuilding.
        shownLocale = LorlaToSettings.effectiveLocaleSafe();
        applyColumnWidths();
        details.setEditable(false);
        details.setLineWrap(true);
        details.setWrapStyleWord(true);
        details.setBorder(JBUI.Borders.empty(6, 8));

        // Vertical split: rule table on top with 60% of the height, details below.
        OnePixelSplitter right = new OnePixelSplitter(true, 0.6f);
        right.setFirstComponent(scroll(ruleTable));
        right.setSecondComponent(ScrollPaneFactory.createScrollPane(details, true));
        // Horizontal split: package table on the left with 42% of the width, the rules/details
        // pair on the right.
        OnePixelSplitter splitter = new OnePixelSplitter(false, 0.42f);
        splitter.setFirstComponent(scroll(packageTable));
        splitter.setSecondComponent(right);

        JPanel content = new JPanel(new BorderLayout());
        content.add(status, BorderLayout.NORTH);
        content.add(splitter, BorderLayout.CENTER);
        setContent(content);

        // Both connections are owned by this panel and end on dispose(); each callback hops to the
        // event thread through later().
        ApplicationManager.getApplication().getMessageBus().connect(this)
                .subscribe(EngineService.TOPIC, new EngineService.Listener() {
                    @Override
                    public void stateChanged(@NotNull EngineService.State state) {
                        later(() -> engineStateChanged(state));
                    }

                    @Override
                    public void rulesChanged(@NotNull io.lorlato.api.protocol.Messages.RulesChanged change) {
                        later(() -> {
                            RulesStatus s = shown;
                            // A change is ignored only when a loaded status names a project id
                            // different from the change's; with no status or no project id yet,
                            // any change marks the data dirty.
                            if (s == null || s.projectId == null || s.projectId.equals(change.projectId)) {
                                markDirty();
                            }
                        });
                    }
                });
        // RulesClient.UPDATED is published after operations that change rules, including
        // runOperation's finally block.
        project.getMessageBus().connect(this).subscribe(RulesClient.UPDATED, () -> later(this::markDirty));
        addHierarchyListener(e -> {
            // Reloads only on the transition to showing and only if something changed while
            // hidden.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && dirty) reload();
        });
        // Fills the status line before any load so it reads as not loaded.
        render();
    }

    private void applyColumnWidths() {
        setWidths(packageTable, PACKAGE_WIDTHS);
        setWidths(ruleTable, RULE_WIDTHS);
    }

    private static void setWidths(TableView<?> table, int[] widths) {
        // Bounded by both the width array and the live column count, so it is safe to call after a
        // structure change rebuilds the columns.
        for (int i = 0; i < widths.length && i < table.getColumnModel().getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(JBUI.scale(widths[i]));
        }
    }

    private static JScrollPane scroll(TableView<?> table) {
        JScrollPane scroll = ScrollPaneFactory.createScrollPane(table, true);
        // The header is set on the scroll pane explicitly so it stays visible above the scrolled
        // rows.
        scroll.setColumnHeaderView(table.getTableHeader());
        return scroll;
    }

    /**
     * Runs r on the event thread under any modality, so updates still land while a dialog is open;
     * the runnable is dropped once the project is disposed or this panel has been disposed.
     */
    private void later(Runnable r) {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!disposed) r.run();
        }, ModalityState.any(), project.getDisposed());
    }

    // Localized headers: applyStatus() fires a structure change on both table
    // models whenever the effective locale changes, so getName() is queried again.
    private static ColumnInfo<PackageRow, String> packageColumn(String key, Function<PackageRow, String> value) {
        return new ColumnInfo<>(key) {
            @Override
            public String getName() {
                return LorlaToBundle.message(key);
            }

            @Override
            public String valueOf(PackageRow row) {
                return value.apply(row);
            }
        };
    }

    private static ColumnInfo<RuleInfo, String> ruleColumn(String key, Function<RuleInfo, String> value) {
        return new ColumnInfo<>(key) {
            @Override
            public String getName() {
                return LorlaToBundle.message(key);
            }

            @Override
            public String valueOf(RuleInfo rule) {
                return value.apply(rule);
            }
        };
    }

    /**
     * Column order here must match PACKAGE_WIDTHS; the Rules column shows "-" for history rows
     * (ruleCount -1), and Installed shows "-" when no install time is known.
     */
    @SuppressWarnings("unchecked")
    private static ColumnInfo<PackageRow, String>[] packageColumns() {
        return new ColumnInfo[]{
                packageColumn("rules.column.package", PackageRow::packageId),
                packageColumn("rules.column.version", PackageRow::packageVersion),
                packageColumn("rules.column.trust", r -> nz(r.trust())),
                packageColumn("rules.column.active", r -> r.active() ? YES_MARK : ""),
                packageColumn("rules.column.rules", r -> r.ruleCount() < 0 ? "-" : String.valueOf(r.ruleCount())),
                packageColumn("rules.column.installed", r -> r.installedAt() == null ? "-" : shortTime(r.installedAt())),
        };
    }

    /**
     * Column order here must match RULE_WIDTHS; Rule combines id and rule version and Detector
     * combines detector id and version, each missing part shown as "-".
     */
    @SuppressWarnings("unchecked")
    private static ColumnInfo<RuleInfo, String>[] ruleColumns() {
        return new ColumnInfo[]{
                ruleColumn("rules.column.rule", r -> r.id + "@" + r.ruleVersion),
                ruleColumn("rules.column.enabled", r -> r.effectiveEnabled ? YES_MARK : "-"),
                ruleColumn("rules.column.severity", r -> nz(r.effectiveSeverity)),
                ruleColumn("rules.column.detector", r -> nz(r.detectorId) + "@" + nz(r.detectorVersion)),
                ruleColumn("rules.column.title", r -> nz(r.title)),
        };
    }

    /**
     * Drops fractional seconds from an ISO UTC timestamp: text ending in "...:30.123Z" becomes
     * "...:30Z". Strings without a dot after the first character, or not ending in "Z", are
     * returned unchanged.
     */
    private static String shortTime(String iso) {
        int dot = iso.indexOf('.');
        return dot > 0 && iso.endsWith("Z") ? iso.substring(0, dot) + "Z" : iso;
    }

    /**
     * A READY engine whose generation differs from the last loaded one, for example after a
     * restart, triggers a reload when no load is running. Otherwise only the status line is
     * redrawn, and a FAILED engine also sets dirty so the next showing reloads.
     */
    private void engineStateChanged(EngineService.State state) {
        if (state == EngineService.State.READY && !loading
                && EngineService.getInstance().generation() != loadedGeneration) {
            markDirty();
        } else {
            if (state == EngineService.State.FAILED) dirty = true;
            render();
        }
    }

    /**
     * Visible panels reload at once; hidden ones only update the status line and wait for the
     * hierarchy listener to reload on the next showing.
     */
    private void markDirty() {
        dirty = true;
        if (isShowing()) {
            reload();
        } else {
            render();
        }
    }

    /**
     * Must run on the event thread. dirty is cleared before the fetch, so a change arriving
     * mid-load sets it again or queues a follow-up through reloadAgain.
     */
    void reload() {
        if (disposed) return;
        if (loading) {
            reloadAgain = true;
            return;
        }
        loading = true;
        dirty = false;
        render();
        // A fresh indicator per load lets dispose() cancel just the fetch in flight.
        ProgressIndicator indicator = new EmptyProgressIndicator();
        loadIndicator = indicator;
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            RulesStatus result = null;
            String failure = null;
            try {
                result = RulesClient.status(service, indicator);
            } catch (ProcessCanceledException e) {
                failure = LorlaToBundle.message("rules.status.cancelled");
            } catch (EngineException e) {
                failure = e.getMessage();
            } catch (RuntimeException e) {
                LOG.warn("LorlaTo rules/status failed", e);
                failure = String.valueOf(e);
            }
            // The generation is read after the fetch returns and recorded with the result for
            // engineStateChanged to compare against.
            long generation = EngineService.getInstance().generation();
            RulesStatus loaded = result;
            String loadFailure = failure;
            // Results are copied into effectively final locals for the lambda; if the panel is
            // disposed first, later() drops the callback.
            later(() -> loaded(loaded, loadFailure, generation));
        });
    }

    /**
     * A failure keeps the previous status and only records the message. loading is cleared after
     * the tables are rebuilt, and any queued request then starts the next load.
     */
    private void loaded(@Nullable RulesStatus status, @Nullable String failure, long generation) {
        loadIndicator = null;
        if (status != null) {
            shown = status;
            error = null;
            loadedGeneration = generation;
        } else {
            error = failure;
        }
        applyStatus();
        loading = false;
        render();
        if (reloadAgain) {
            reloadAgain = false;
            reload();
        }
    }

    /**
     * Rebuilds the package table from the current status while keeping the selected package when
     * its key still exists. If it is gone, the first row is selected; an empty table leaves
     * nothing selected.
     */
    private void applyStatus() {
        RulesStatus s = shown;
        PackageRow selected = packageTable.getSelectedObject();
        Locale locale = LorlaToSettings.effectiveLocaleSafe();
        // A structure change makes the tables query getName() again for translated headers, but it
        // also recreates the columns, so the widths are applied again afterwards.
        if (!locale.equals(shownLocale)) {
            shownLocale = locale;
            packageModel.fireTableStructureChanged();
            ruleModel.fireTableStructureChanged();
            applyColumnWidths();
        }
        String key = selected == null ? null : selected.key();
        List<PackageRow> rows = s == null ? List.of() : rows(s);
        packageModel.setItems(new ArrayList<>(rows));
        int index = -1;
        // Finds the model index of the previously selected key; if several rows share the key, the
        // last one wins.
        for (int i = 0; i < rows.size() && key != null; i++) {
            if (rows.get(i).key().equals(key)) index = i;
        }
        if (index < 0 && !rows.isEmpty()) index = 0;
        if (index >= 0) {
            // Model and view indexes can differ when the table is sorted, so the index is
            // converted before selecting.
            int view = packageTable.convertRowIndexToView(index);
            packageTable.getSelectionModel().setSelectionInterval(view, view);
        }
        // Called directly because restoring the same selection may fire no selection event, and
        // the rule list must still reflect the new status.
        showRules();
    }

    /** Active packages first, then the remaining history copies sorted by id and version. */
    static @NotNull List<PackageRow> rows(@NotNull RulesStatus s) {
        List<PackageRow> rows = new ArrayList<>();
        Set<RulesStatus.PackageInfo> merged = new HashSet<>();
        for (RulesStatus.PackageInfo active : s.active) {
            RulesStatus.PackageInfo copy = s.history.stream()
                    .filter(h -> sameCopy(active, h))
                    .findFirst()
                    .orElse(null);
            if (copy != null) merged.add(copy);
            rows.add(new PackageRow(active.packageId, active.packageVersion, active.trust, true, active.ruleCount,
                    copy == null ? null : copy.installedAt,
                    copy == null ? null : copy.location,
                    active.manifestDigest));
        }
        List<RulesStatus.PackageInfo> installed = new ArrayList<>(s.history);
        // History is sorted by package id, then by version using compareVersions, so 1.10 follows
        // 1.9.
        installed.sort(Comparator.comparing((RulesStatus.PackageInfo p) -> p.packageId)
                .thenComparing(p -> p.packageVersion, RulesPanel::compareVersions));
        for (RulesStatus.PackageInfo h : installed) {
            if (!merged.contains(h)) {
                rows.add(new PackageRow(h.packageId, h.packageVersion, h.trust, false, -1,
                        h.installedAt, h.location, h.manifestDigest));
            }
        }
        return rows;
    }

    // Matches by id and version; manifest digests are compared only when both sides have one.
    static boolean sameCopy(@NotNull RulesStatus.PackageInfo active, @NotNull RulesStatus.PackageInfo installed) {
        return active.packageId.equals(installed.packageId)
                && active.packageVersion.equals(installed.packageVersion)
                && (active.manifestDigest == null || installed.manifestDigest == null
                || active.manifestDigest.equals(installed.manifestDigest));
    }

    /**
     * Splits on dots and hyphens and compares segment by segment. Segments of one to nine digits,
     * which fit in an int, compare numerically; otherwise they compare as strings. A missing
     * segment counts as "", which sorts before any non-empty text, so "1.10" > "1.9", "1" < "1.0"
     * and "1.0" < "1.0-rc".
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "";
            String q = i < y.length ? y[i] : "";
            int c = p.matches("\\d{1,9}") && q.matches("\\d{1,9}")
                    ? Integer.compare(Integer.parseInt(p), Integer.parseInt(q))
                    : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Only an active package row lists rules; history rows and an empty selection clear the table.
     * setItems drops the rule selection, so the previous rule is reselected by id, and details are
     * refreshed explicitly because that reselection may fire no event.
     */
    private void showRules() {
        PackageRow row = packageTable.getSelectedObject();
        RuleInfo selected = ruleTable.getSelectedObject();
        RulesStatus s = shown;
        List<RuleInfo> rules = new ArrayList<>();
        if (row != null && row.active() && s != null) {
            for (RuleInfo r : s.rules) {
                // Rules belong to the row only when both package id and version match, so two
                // active versions of one package keep separate lists.
                if (row.packageId().equals(r.packageId) && row.packageVersion().equals(r.packageVersion)) rules.add(r);
            }
            // Sorted by id as text; String.valueOf keeps a null id from failing the comparator.
            rules.sort(Comparator.comparing((RuleInfo r) -> String.valueOf(r.id)));
        }
        ruleModel.setItems(rules);
        if (selected != null) {
            for (int i = 0; i < rules.size(); i++) {
                if (String.valueOf(rules.get(i).id).equals(selected.id)) {
                    int view = ruleTable.convertRowIndexToView(i);
                    ruleTable.getSelectionModel().setSelectionInterval(view, view);
                }
            }
        }
        showDetails();
    }

    /**
     * Rule details take precedence over package details. The text is replaced only when it
     * changed, so a refresh with identical content keeps the reader's scroll position.
     */
    private void showDetails() {
        RuleInfo rule = ruleTable.getSelectedObject();
        PackageRow row = packageTable.getSelectedObject();
        String text;
        if (rule != null) {
            text = RuleTexts.rule(rule);
        } else if (row != null) {
            text = packageDetails(row);
        } else {
            text = "";
        }
        if (!text.equals(details.getText())) {
            details.setText(text);
            details.setCaretPosition(0);
        }
    }

    /**
     * Builds plain text for one package. The closing hint depends on state: inactive rows get the
     * activation hint, and active rows without an installed copy are marked as coming from the
     * project. Issues from the last update report are appended whichever package is selected.
     */
    private String packageDetails(PackageRow row) {
        StringBuilder sb = new StringBuilder(row.key()).append('\n');
        sb.append(LorlaToBundle.message("report.trust", nz(row.trust()))).append('\n');
        sb.append(LorlaToBundle.message(row.active()
                ? "rules.details.active" : "rules.details.inactive")).append('\n');
        if (row.installedAt() != null) {
            sb.append(LorlaToBundle.message("rules.details.installedAt", row.installedAt())).append('\n');
        }
        if (row.location() != null) sb.append(LorlaToBundle.message("report.location", row.location())).append('\n');
        if (row.digest() != null) sb.append(LorlaToBundle.message("rules.details.digest", row.digest())).append('\n');
        if (!row.active()) {
            sb.append(LorlaToBundle.message("rules.details.notActiveHint")).append('\n');
        } else if (!row.installed()) {
            sb.append(LorlaToBundle.message("rules.details.fromProject")).append('\n');
        }
        if ("LOCAL_DRAFT".equals(row.trust())) {
            sb.append(LorlaToBundle.message("rules.localDraftNotice")).append('\n');
        }
        RulesStatus s = shown;
        ValidationReport last = s == null || s.lastUpdate == null ? null : s.lastUpdate.report;
        if (last != null && !last.issues.isEmpty()) {
            sb.append('\n').append(LorlaToBundle.message("rules.details.lastUpdateIssues")).append('\n');
            for (ValidationReport.Issue i : last.issues) sb.append("  - ").append(i).append('\n');
        }
        return sb.toString();
    }

    /**
     * Rebuilds the HTML status line from loading, the running operation, the engine failure, the
     * last load error and the shown status. Each message goes through FindingTexts.html before
     * being embedded; the not-loaded text appears only when nothing else explains an empty status.
     */
    private void render() {
        if (disposed) return;
        StringBuilder sb = new StringBuilder();
        if (loading) sb.append("<b>").append(FindingTexts.html(LorlaToBundle.message("rules.status.loading"))).append("</b><br>");
        if (operation != null) {
            sb.append("<b>").append(FindingTexts.html(LorlaToBundle.message("rules.status.running", operation))).append("</b><br>");
        }
        EngineService engine = EngineService.getInstance();
        if (engine.state() == EngineService.State.FAILED && engine.lastError() != null) {
            sb.append(FindingTexts.html(LorlaToBundle.message("status.engineFailed", engine.lastError()))).append("<br>");
        }
        String failure = error;
        if (failure != null) sb.append(FindingTexts.html(LorlaToBundle.message("rules.status.error", failure))).append("<br>");
        RulesStatus s = shown;
        if (s == null) {
            if (!loading && failure == null) sb.append(FindingTexts.html(LorlaToBundle.message("rules.status.notLoaded")));
        } else {
            String active = s.active.stream()
                    .map(p -> p.packageId + "@" + p.packageVersion + " (" + p.trust + ")")
                    .collect(Collectors.joining(", "));
            sb.append(FindingTexts.html(active.isEmpty()
                    ? LorlaToBundle.message("rules.status.noActive")
                    : LorlaToBundle.message("rules.status.active", active))).append("<br>");
            if (s.lastUpdate != null) {
                sb.append(FindingTexts.html(LorlaToBundle.message("rules.status.lastUpdate",
                        nz(s.lastUpdate.state), nz(s.lastUpdate.message),
                        s.lastUpdate.at == null ? "-" : shortTime(s.lastUpdate.at))));
                // A last update without a report counts as zero issues, and the issue count is
                // shown only when positive.
                int issues = s.lastUpdate.report == null ? 0 : s.lastUpdate.report.issues.size();
                if (issues > 0) {
                    sb.append(FindingTexts.html("   " + LorlaToBundle.message("rules.status.issues", String.valueOf(issues))));
                }
                sb.append("<br>");
            }
            sb.append(FindingTexts.html(LorlaToBundle.message("rules.status.counts",
                    String.valueOf(s.rules.size()), String.valueOf(s.history.size()))));
            if (s.active.stream().anyMatch(p -> "LOCAL_DRAFT".equals(p.trust))) {
                sb.append("<br>").append(FindingTexts.html(LorlaToBundle.message("rules.localDraftNotice")));
            }
        }
        status.setText("<html>" + sb + "</html>");
    }

    /**
     * True once a load has finished with either a status or an error and no other load is running.
     */
    boolean isLoaded() {
        return !loading && (shown != null || error != null);
    }

    /**
     * Selects the first row with this package id, whatever its version; since rows() lists active
     * packages first, an active copy is preferred. Does nothing when the id is absent.
     */
    void select(@NotNull String packageId) {
        List<PackageRow> rows = packageModel.getItems();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).packageId().equals(packageId)) {
                int view = packageTable.convertRowIndexToView(i);
                packageTable.getSelectionModel().setSelectionInterval(view, view);
                return;
            }
        }
    }

    /** Plain-text dump of the visible state. */
    @NotNull List<String> describe() {
        // Redrawn first so the status lines match the current fields; the HTML is converted back
        // to text with FindingTexts.plain and split into lines.
        render();
        List<String> lines = new ArrayList<>();
        for (String line : FindingTexts.plain(status.getText()).split("\n")) lines.add("status: " + line);
        lines.add(header("packages-columns:", packageModel));
        for (int r = 0; r < packageModel.getRowCount(); r++) lines.add(row("package:", packageModel, r));
        lines.add(header("rules-columns:", ruleModel));
        for (int r = 0; r < ruleModel.getRowCount(); r++) lines.add(row("rule:", ruleModel, r));
        for (String line : details.getText().split("\n")) {
            if (!line.isBlank()) lines.add("details: " + line);
        }
        StringBuilder toolbar = new StringBuilder("toolbar:");
        boolean first = true;
        // Separators are skipped; registered actions appear by their action id and panel-local
        // actions by their template text.
        for (AnAction a : toolbarGroup.getChildActionsOrStubs()) {
            if (a instanceof Separator) continue;
            String id = ActionManager.getInstance().getId(a);
            toolbar.append(first ? " " : ", ").append(id != null ? id : a.getTemplatePresentation().getText());
            first = false;
        }
        lines.add(toolbar.toString());
        return lines;
    }

    /**
     * Header names are read from the model, so after a locale change they reflect the new
     * language.
     */
    private static String header(String label, ListTableModel<?> model) {
        StringBuilder sb = new StringBuilder(label);
        for (int c = 0; c < model.getColumnCount(); c++) {
            sb.append(c == 0 ? " " : " | ").append(model.getColumnName(c));
        }
        return sb.toString();
    }

    /**
     * Values come from each column's valueOf, i.e. the same strings the table shows.
     */
    private static String row(String label, ListTableModel<?> model, int r) {
        StringBuilder sb = new StringBuilder(label);
        for (int c = 0; c < model.getColumnCount(); c++) {
            sb.append(c == 0 ? " " : " | ").append(model.getValueAt(r, c));
        }
        return sb.toString();
    }

    /**
     * After this, later() drops queued callbacks and render() returns at once; cancelling the
     * indicator ends a fetch still in flight.
     */
    @Override
    public void dispose() {
        disposed = true;
        ProgressIndicator indicator = loadIndicator;
        if (indicator != null) indicator.cancel();
    }

    // ------------------------------------------------------------------ actions

    private abstract class PanelAction extends DumbAwareAction {
        /**
         * Text and description are looked up lazily from the key and key + ".description", so they
         * follow locale changes.
         */
        PanelAction(String key, Icon icon) {
            super(() -> LorlaToBundle.message(key),
                    () -> LorlaToBundle.message(key + ".description"), icon);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // Updates run on the event thread because enabled() reads table selections and fields
            // that are written on that thread.
            return ActionUpdateThread.EDT;
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            e.getPresentation().setEnabled(!project.isDisposed() && enabled());
        }

        abstract boolean enabled();
    }

    private final class RefreshAction extends PanelAction {
        RefreshAction() {
            super("rules.action.refresh", AllIcons.Actions.Refresh);
        }

        @Override
        boolean enabled() {
            // Disabled during a load; reload() would otherwise only queue a follow-up.
            return !loading;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            reload();
        }
    }

    /**
     * Asks for a local folder, then whether the package is a local draft, then for imports whether
     * to activate it, and runs the matching RulesClient call. Cancelling any step aborts without
     * starting anything.
     */
    private final class PackageAction extends PanelAction {
        private final Kind kind;
        private final String key;

        PackageAction(Kind kind, String key, Icon icon) {
            super(key, icon);
            this.kind = kind;
            this.key = key;
        }

        @Override
        boolean enabled() {
            return operation == null;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            String title = LorlaToBundle.message(key);
            VirtualFile dir = FileChooser.chooseFile(
                    FileChooserDescriptorFactory.createSingleFolderDescriptor()
                            .withTitle(LorlaToBundle.message("rules.chooser.title"))
                            .withDescription(LorlaToBundle.message("rules.chooser.description")),
                    project, initialDirectory());
            // Only local folders pass, since the path is later taken with toNioPath.
            if (dir == null || !dir.isInLocalFileSystem()) return;

            int draft = Messages.showYesNoCancelDialog(project,
                    LorlaToBundle.message("rules.localDraft.question"), title,
                    LorlaToBundle.message("button.yes"), LorlaToBundle.message("button.no"),
                    LorlaToBundle.message("button.cancel"), Messages.getQuestionIcon());
            // Cancel and closing the dialog both return something other than YES or NO and stop
            // the action.
            if (draft != Messages.YES && draft != Messages.NO) return;
            boolean localDraft = draft == Messages.YES;
            boolean activate = false;
            if (kind == Kind.IMPORT) {
                int answer = Messages.showYesNoCancelDialog(project,
                        LorlaToBundle.message("rules.activate.question"), title,
                        LorlaToBundle.message("button.yes"), LorlaToBundle.message("button.no"),
                        LorlaToBundle.message("button.cancel"), Messages.getQuestionIcon());
                if (answer != Messages.YES && answer != Messages.NO) return;
                activate = answer == Messages.YES;
            }

            Path path = dir.toNioPath();
            boolean activateIt = activate;
            // The message key is derived from the kind, e.g. IMPORT gives
            // "rules.operation.import", with the folder name as the argument.
            String operationTitle = LorlaToBundle.message(
                    "rules.operation." + kind.name().toLowerCase(Locale.ROOT), dir.getName());
            // Only imports are marked as changing rules; validate and test publish no rules
            // update.
            runOperation(operationTitle, kind == Kind.IMPORT, indicator -> switch (kind) {
                case IMPORT -> RuleTexts.imported(RulesClient.importPackage(
                        service, path, localDraft, activateIt, indicator));
                case VALIDATE -> RuleTexts.report(RulesClient.validatePackage(service, path, localDraft, indicator));
                case TEST -> RuleTexts.report(RulesClient.testPackage(service, path, localDraft, indicator));
            });
        }
    }

    private final class ActivateAction extends PanelAction {
        ActivateAction() {
            super("rules.action.activate", AllIcons.Actions.Checked);
        }

        @Override
        boolean enabled() {
            PackageRow row = packageTable.getSelectedObject();
            // Requires an installed, inactive package and no running operation.
            return operation == null && row != null && row.installed() && !row.active();
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            PackageRow row = packageTable.getSelectedObject();
            // Rechecked here because the selection can change between the last update() and the
            // click.
            if (row == null || !row.installed()) return;
            runOperation(LorlaToBundle.message("rules.operation.activate", row.key()), true,
                    indicator -> RuleTexts.report(RulesClient.activate(
                            service, row.packageId(), row.packageVersion(),
                            RulesClient.ACTIVATE_REASON, indicator)));
        }
    }

    private final class RollbackAction extends PanelAction {
        RollbackAction() {
            super("rules.action.rollback", AllIcons.Actions.Rollback);
        }

        @Override
        boolean enabled() {
            // Needs a loaded status so there is something to roll back from.
            return operation == null && shown != null;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            String title = LorlaToBundle.message("rules.operation.rollback");
            if (Messages.showYesNoDialog(project,
                    LorlaToBundle.message("rules.rollback.question", project.getName()), title,
                    LorlaToBundle.message("button.yes"), LorlaToBundle.message("button.no"),
                    Messages.getQuestionIcon()) != Messages.YES) return;
            runOperation(title, true,
                    indicator -> RuleTexts.report(RulesClient.rollback(service, RulesClient.ROLLBACK_REASON, indicator)));
        }
    }

    /**
     * Starts the chooser in the project's .lorlato/bug2rule folder when it exists, otherwise the
     * base directory, or null when the service has none.
     */
    private @Nullable VirtualFile initialDirectory() {
        VirtualFile base = service.baseDir();
        VirtualFile drafts = base == null ? null : base.findFileByRelativePath(".lorlato/bug2rule");
        return drafts != null ? drafts : base;
    }

    /**
     * Sets operation before queueing, which disables the other operations until finished() clears
     * it on success, cancel or an escaped throwable. Only EngineException is caught inside run(),
     * so onSuccess still runs after that failure and shows an error dialog instead of the report.
     */
    private void runOperation(@NotNull String title, boolean changesRules, @NotNull Operation op) {
        operation = title;
        render();
        new Task.Backgroundable(project, title, true) {
            private String text;
            private String failure;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(true);
                try {
                    text = op.run(indicator);
                } catch (EngineException e) {
                    failure = e.getMessage();
                } finally {
                    // Published on success and failure alike.
                    if (changesRules) RulesClient.publishUpdated(project);
                }
            }

            @Override
            public void onSuccess() {
                finished();
                if (failure != null) Dialogs.error(project, failure, title);
                else RuleReportDialog.show(project, title, text == null ? "" : text);
            }

            @Override
            public void onCancel() {
                finished();
            }

            @Override
            public void onThrowable(@NotNull Throwable throwable) {
                // Any escaped exception must still clear the busy state.
                finished();
                super.onThrowable(throwable);
            }
        }.queue();
    }

    /**
     * Clears the busy state and redraws the status line, which re-enables the operation actions on
     * their next update.
     */
    private void finished() {
        operation = null;
        render();
    }

    /**
     * Shared placeholder for missing values in cells, details and status text.
     */
    private static String nz(@Nullable Object value) {
        return value == null ? "-" : value.toString();
    }
}
