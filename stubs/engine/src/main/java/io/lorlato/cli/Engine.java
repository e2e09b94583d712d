/* Stand-in for the review engine: the server context (store, open projects, rule packages) and its methods. */
package io.lorlato.cli;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.RuleInfo;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.Finding;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.api.protocol.RpcException;
import io.lorlato.cli.bug2rule.Bug2RuleHandlers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** One running engine: serves JSON-RPC on a stream pair until {@code exit} or the end of input. */
public final class Engine {
    public static final String VERSION = "1.0.0-standin";
    public static final String PROTOCOL = "1.0";
    private static final int KEPT_REVIEWS = 50;
    private static final long WATCH_MS = 300;

    /** A project opened by {@code project/open}. */
    public static final class OpenProject {
        public final String projectId;
        public final Path root;
        public final ReviewRequest.ProjectDescriptor descriptor;
        final boolean watchRules;
        volatile String yaml;
        volatile Map<String, JsonNode> overrides = Map.of();

        OpenProject(String projectId, Path root, ReviewRequest.ProjectDescriptor descriptor, boolean watchRules) {
            this.projectId = projectId;
            this.root = root;
            this.descriptor = descriptor;
            this.watchRules = watchRules;
        }

        Path yamlPath() {
            return root.resolve(".lorlato").resolve("project.yaml");
        }
    }

    /** A rule of an active package with its effective settings and where each comes from. */
    public record ActiveRule(RulePackage pkg, RuleDef rule, boolean enabled, String severity,
            Map<String, String> sources) {
    }

    private final Store store;
    private final RulePackage builtin = RulePackage.builtin();
    private final Map<String, OpenProject> projects = new ConcurrentHashMap<>();
    private final Map<String, ReviewResult> reviews = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ReviewResult> eldest) {
            return size() > KEPT_REVIEWS;
        }
    };
    private volatile String language;
    private JsonRpcConnection connection;

    public Engine(Store store, String locale) {
        this.store = store;
        this.language = Texts.language(locale);
    }

    public Store store() {
        return store;
    }

    /** en, zh or ja: the requested tag when given, else the engine's locale. */
    public String language(String requestedTag) {
        return requestedTag == null || requestedTag.isBlank() ? language : Texts.language(requestedTag);
    }

    void notify(String method, Object params) {
        connection.notify(method, params);
    }

    public OpenProject project(String projectId) {
        OpenProject p = projectId == null ? null : projects.get(projectId);
        if (p == null) {
            throw new RpcException(ErrorCode.NOT_FOUND, "project not open: " + projectId);
        }
        return p;
    }

    /** Serves until exit or the end of the input. */
    public void serve(InputStream in, OutputStream out) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        connection = new JsonRpcConnection(in, out);
        register(connection);
        Bug2RuleHandlers.register(connection, this);
        connection.onNotification("exit", params -> System.exit(0));
        connection.onError(t -> done.countDown());
        Thread watcher = new Thread(this::watch, "project.yaml watcher");
        watcher.setDaemon(true);
        watcher.start();
        connection.start();
        done.await();
    }

    private <T> T params(JsonNode node, Class<T> type) throws IOException {
        T value = node == null || node.isNull() ? null : ProtocolJson.mapper().treeToValue(node, type);
        if (value == null) {
            throw new RpcException(ErrorCode.INVALID_PARAMS, "params missing");
        }
        return value;
    }

    private void register(JsonRpcConnection c) {
        c.onRequest("initialize", (params, cancelled) -> {
            Messages.InitializeParams p = params(params, Messages.InitializeParams.class);
            if (p.locale != null) {
                language = Texts.language(p.locale);
            }
            Messages.InitializeResult r = new Messages.InitializeResult();
            r.engineVersion = VERSION;
            r.protocolVersion = PROTOCOL;
            return r;
        });
        c.onRequest("shutdown", (params, cancelled) -> {
            projects.clear();
            return generic(true, "shutting down");
        });
        c.onRequest("project/open", (params, cancelled) -> open(params(params, Messages.ProjectOpenParams.class)));
        c.onRequest("project/close", (params, cancelled) -> {
            Messages.ProjectRef p = params(params, Messages.ProjectRef.class);
            return generic(projects.remove(p.projectId) != null, "closed " + p.projectId);
        });
        c.onRequest("review/run", (params, cancelled) -> {
            ReviewRequest req = params(params, ReviewRequest.class);
            OpenProject project = project(req.projectId);
            if (project.watchRules) {
                refreshYaml(project);
            }
            ReviewResult result = new Review(this, project, req, cancelled).run();
            synchronized (reviews) {
                reviews.put(String.valueOf(req.requestId), result);
            }
            return result;
        });
        c.onRequest("report/render", (params, cancelled) -> {
            Messages.ReportRenderParams p = params(params, Messages.ReportRenderParams.class);
            ReviewResult r;
            synchronized (reviews) {
                r = reviews.get(String.valueOf(p.requestId));
            }
            if (r == null) {
                throw new RpcException(ErrorCode.NOT_FOUND, "no review with request id " + p.requestId);
            }
            return Report.render(r, p, language(p.locale));
        });
        c.onRequest("rules/status", (params, cancelled) -> status(params(params, Messages.ProjectRef.class).projectId));
        c.onRequest("rules/validate", (params, cancelled) -> {
            Messages.RulePackageParams p = params(params, Messages.RulePackageParams.class);
            return check(p.projectId, Path.of(p.path), p.localDraft, false).report();
        });
        c.onRequest("rules/test", (params, cancelled) -> {
            Messages.RulePackageParams p = params(params, Messages.RulePackageParams.class);
            return check(p.projectId, Path.of(p.path), p.localDraft, true).report();
        });
        c.onRequest("rules/import", (params, cancelled) -> {
            Messages.RulePackageParams p = params(params, Messages.RulePackageParams.class);
            return importPackage(p.projectId, Path.of(p.path), p.localDraft, p.activate, "imported from " + p.path);
        });
        c.onRequest("rules/activate", (params, cancelled) -> {
            Messages.ActivateParams p = params(params, Messages.ActivateParams.class);
            return activate(p.projectId, p.packageId, p.packageVersion, p.reason);
        });
        c.onRequest("rules/rollback", (params, cancelled) -> {
            Messages.ActivateParams p = params(params, Messages.ActivateParams.class);
            return rollback(p.projectId, p.reason);
        });
        c.onRequest("feedback/record", (params, cancelled) -> {
            Messages.FeedbackParams p = params(params, Messages.FeedbackParams.class);
            project(p.projectId);
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("at", Instant.now().toString());
            record.putAll(ProtocolJson.mapper().convertValue(p, new TypeReference<Map<String, Object>>() { }));
            store.append("feedback.jsonl", record);
            return generic(true, "feedback recorded: " + p.classification + " for " + p.ruleId);
        });
        c.onRequest("suppression/inlineText", (params, cancelled) ->
            inlineText(params(params, Messages.InlineSuppressionParams.class)));
    }

    public static Messages.GenericResult generic(boolean ok, String message) {
        Messages.GenericResult r = new Messages.GenericResult();
        r.ok = ok;
        r.message = message;
        return r;
    }

    // ------------------------------------------------------------------ projects

    private Messages.ProjectOpenResult open(Messages.ProjectOpenParams p) {
        ReviewRequest.ProjectDescriptor d = p.project;
        if (p.projectId == null || p.root == null || d == null) {
            throw new RpcException(ErrorCode.INVALID_PARAMS, "projectId, root and project are required");
        }
        Path root = Path.of(p.root).toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            throw new RpcException(ErrorCode.INVALID_PARAMS, "project root is not a directory: " + root);
        }
        OpenProject project = new OpenProject(p.projectId, root, d, p.watchRules);
        Messages.ProjectOpenResult result = new Messages.ProjectOpenResult();
        for (String r : Review.roots(d)) {
            if (!Files.isDirectory(root.resolve(r))) {
                result.warnings.add("source root does not exist: " + r);
            }
        }
        String warning = readYaml(project);
        if (warning != null) {
            result.warnings.add(warning);
        }
        projects.put(p.projectId, project);
        return result;
    }

    /** Reads project.yaml into the project; returns a warning when it cannot be read. */
    private String readYaml(OpenProject p) {
        Path f = p.yamlPath();
        Map<String, JsonNode> overrides = new LinkedHashMap<>();
        String warning = null;
        try {
            p.yaml = Files.isRegularFile(f) ? Files.readString(f) : null;
            JsonNode node = p.yaml == null ? null : new YAMLMapper().readTree(p.yaml);
            node = node == null ? null : node.get("ruleOverrides");
            if (node != null && node.isObject()) {
                node.properties().forEach(e -> overrides.put(e.getKey(), e.getValue()));
            }
        } catch (IOException e) {
            warning = "cannot read " + f + ": " + String.valueOf(e.getMessage()).split("\n")[0];
        }
        p.overrides = overrides;
        return warning;
    }

    /** Polls project.yaml of watched projects and sends rules/changed when it appears, changes or goes. */
    private void watch() {
        while (true) {
            try {
                Thread.sleep(WATCH_MS);
            } catch (InterruptedException e) {
                return;
            }
            for (OpenProject p : projects.values()) {
                if (p.watchRules) {
                    refreshYaml(p);
                }
            }
        }
    }

    /** Rereads a changed project.yaml and sends rules/changed; also run before each review, so none misses an edit. */
    private synchronized void refreshYaml(OpenProject p) {
        String before = p.yaml;
        String now;
        try {
            now = Files.isRegularFile(p.yamlPath()) ? Files.readString(p.yamlPath()) : null;
        } catch (IOException e) {
            return;
        }
        if (java.util.Objects.equals(before, now)) {
            return;
        }
        Map<String, JsonNode> old = p.overrides;
        String warning = readYaml(p);
        Set<String> affected = new TreeSet<>();
        Set<String> ids = new TreeSet<>(old.keySet());
        ids.addAll(p.overrides.keySet());
        for (String id : ids) {
            if (!java.util.Objects.equals(old.get(id), p.overrides.get(id))) {
                affected.add(id);
            }
        }
        String reason = ".lorlato/project.yaml " + (before == null ? "created" : now == null ? "deleted" : "changed")
            + (warning == null ? "" : " (" + warning + ")");
        rulesChanged(p.projectId, affected, reason);
    }

    private void rulesChanged(String projectId, Collection<String> ruleIds, String reason) {
        Messages.RulesChanged change = new Messages.RulesChanged();
        change.projectId = projectId;
        change.affectedRuleIds = new ArrayList<>(ruleIds);
        change.reason = reason;
        notify("rules/changed", change);
    }

    // ------------------------------------------------------------------ rule sets

    /** The project's active packages in activation order; a package missing from the store is skipped. */
    public List<RulePackage> activePackages(String projectId) {
        List<RulePackage> out = new ArrayList<>();
        for (Store.Ref ref : store.activation(projectId, builtin).active) {
            try {
                RulePackage pkg = ref.key().equals(builtin.key()) ? builtin : store.load(ref.packageId, ref.packageVersion);
                if (pkg != null) {
                    out.add(pkg);
                } else {
                    System.err.println("active package " + ref.key() + " is not installed; skipped");
                }
            } catch (IOException e) {
                System.err.println("cannot load package " + ref.key() + ": " + e);
            }
        }
        return out;
    }

    /** The rules of the active packages with the project overrides and the IDE's disabled groups applied. */
    public List<ActiveRule> rules(OpenProject p) {
        List<String> off = p.descriptor.disabledRuleGroups == null ? List.of() : p.descriptor.disabledRuleGroups;
        List<ActiveRule> out = new ArrayList<>();
        for (RulePackage pkg : activePackages(p.projectId)) {
            for (RuleDef rule : pkg.rules) {
                boolean enabled = rule.enabled;
                String severity = rule.severity;
                Map<String, String> sources = new LinkedHashMap<>();
                sources.put("enabled", "package");
                sources.put("severity", "package");
                JsonNode o = rule.protectedRule ? null : p.overrides.get(rule.id);
                if (o != null && o.has("enabled")) {
                    enabled = o.get("enabled").asBoolean();
                    sources.put("enabled", "project");
                }
                if (o != null && o.hasNonNull("severity")) {
                    severity = o.get("severity").asText();
                    sources.put("severity", "project");
                }
                if (off.contains(rule.group)) {
                    enabled = false;
                    sources.put("enabled", "user");
                }
                out.add(new ActiveRule(pkg, rule, enabled, severity, sources));
            }
        }
        return out;
    }

    private Map<String, String> takenRuleIds(String projectId, String exceptPackageId) {
        Map<String, String> taken = new LinkedHashMap<>();
        for (RulePackage pkg : activePackages(projectId)) {
            if (!pkg.id().equals(exceptPackageId)) {
                pkg.rules.forEach(r -> taken.put(r.id, pkg.key()));
            }
        }
        return taken;
    }

    /** Validates (and with {@code tests} tests) a package folder against the project's active packages. */
    public PackageOps.Checked check(String projectId, Path dir, boolean localDraft, boolean tests) {
        project(projectId);
        JsonNode manifest = null;
        try {
            manifest = RulePackage.json().readTree(dir.resolve("manifest.json").toFile());
        } catch (IOException | RuntimeException ignored) {
            // reported by the check itself
        }
        String id = manifest == null ? null : manifest.path("packageId").asText(null);
        return PackageOps.check(dir, localDraft ? RulePackage.LOCAL_DRAFT : RulePackage.IMPORTED, tests,
            takenRuleIds(projectId, id));
    }

    /** rules/import: validate with tests, install a copy, activate when asked. */
    public Messages.GenericResult importPackage(String projectId, Path dir, boolean localDraft, boolean activate,
            String reason) {
        String trust = localDraft ? RulePackage.LOCAL_DRAFT : RulePackage.IMPORTED;
        PackageOps.Checked checked = check(projectId, dir, localDraft, true);
        Messages.GenericResult r = generic(false, null);
        r.data.put("trust", trust);
        r.data.put("report", checked.report());
        if (!checked.report().ok) {
            r.message = "package rejected at stage " + checked.report().stage;
            return r;
        }
        RulePackage pkg = checked.pkg();
        try {
            Store.Installed installed = store.install(pkg, trust);
            r.data.put("packageId", pkg.id());
            r.data.put("packageVersion", pkg.version());
            r.data.put("location", installed.location);
            r.ok = true;
            r.message = "installed " + pkg.key() + " as " + trust;
        } catch (IOException e) {
            r.message = "cannot install " + pkg.key() + ": " + e.getMessage();
            return r;
        }
        if (activate) {
            ValidationReport a = activate(projectId, pkg.id(), pkg.version(), reason);
            r.data.put("activation", a);
            r.ok = a.ok;
            r.message += a.ok ? " and activated" : ", activation rejected";
        }
        return r;
    }

    public synchronized ValidationReport activate(String projectId, String packageId, String version, String reason) {
        project(projectId);
        ValidationReport report = new ValidationReport();
        report.stage = ValidationReport.Stage.ACTIVATION;
        Store.Activation a = store.activation(projectId, builtin);
        RulePackage pkg = null;
        try {
            pkg = builtin.id().equals(packageId) && builtin.version().equals(version) ? builtin
                : packageId == null || version == null ? null : store.load(packageId, version);
        } catch (IOException e) {
            PackageOps.issue(report, "UNREADABLE", e.getMessage(), null);
        }
        if (pkg == null && report.issues.isEmpty()) {
            PackageOps.issue(report, "NOT_INSTALLED", "package " + packageId + "@" + version + " is not installed", null);
        }
        if (pkg != null) {
            Map<String, String> taken = takenRuleIds(projectId, packageId);
            for (RuleDef rule : pkg.rules) {
                if (taken.containsKey(rule.id)) {
                    PackageOps.issue(report, "RULE_ID_CONFLICT", "rule id " + rule.id
                        + " is already provided by the active package " + taken.get(rule.id), null);
                }
            }
        }
        report.ok = report.issues.isEmpty();
        String key = packageId + "@" + version;
        if (!report.ok) {
            update(projectId, a, "REJECTED", "activation of " + key + " rejected", report);
            return report;
        }
        List<Store.Ref> next = new ArrayList<>();
        a.active.stream().filter(r -> !r.packageId.equals(packageId)).forEach(next::add);
        next.add(new Store.Ref(packageId, version));
        if (keys(next).equals(keys(a.active))) {
            rulesChanged(projectId, pkg.rules.stream().map(r -> r.id).toList(), "re-activated " + key);
            return report;
        }
        List<RulePackage> before = activePackages(projectId);
        a.previous.add(a.active);
        a.active = next;
        update(projectId, a, "ACTIVATED", "activated " + key + (reason == null ? "" : ": " + reason), report);
        rulesChanged(projectId, changedRules(before, activePackages(projectId)), "activated " + key);
        return report;
    }

    public synchronized ValidationReport rollback(String projectId, String reason) {
        project(projectId);
        ValidationReport report = new ValidationReport();
        report.stage = ValidationReport.Stage.ROLLBACK;
        Store.Activation a = store.activation(projectId, builtin);
        if (a.previous.isEmpty()) {
            PackageOps.issue(report, "NOTHING_TO_ROLL_BACK", "no earlier activation to return to", null);
            update(projectId, a, "REJECTED", "rollback rejected", report);
            return report;
        }
        report.ok = true;
        List<RulePackage> before = activePackages(projectId);
        a.active = a.previous.remove(a.previous.size() - 1);
        update(projectId, a, "ROLLED_BACK", "rolled back to " + keys(a.active) + (reason == null ? "" : ": " + reason),
            report);
        rulesChanged(projectId, changedRules(before, activePackages(projectId)), "rolled back");
        return report;
    }

    private void update(String projectId, Store.Activation a, String state, String message, ValidationReport report) {
        RulesStatus.LastUpdate u = new RulesStatus.LastUpdate();
        u.state = state;
        u.message = message;
        u.at = Instant.now().toString();
        u.report = report;
        a.lastUpdate = u;
        try {
            store.save(projectId, a);
        } catch (IOException e) {
            throw new RpcException(ErrorCode.INTERNAL_ERROR, "cannot save the activation: " + e.getMessage());
        }
    }

    private static List<String> keys(List<Store.Ref> refs) {
        return refs.stream().map(Store.Ref::key).toList();
    }

    /** Rule ids of packages that were added or removed between two active sets. */
    private static Set<String> changedRules(List<RulePackage> before, List<RulePackage> after) {
        Set<String> beforeKeys = new LinkedHashSet<>(before.stream().map(RulePackage::key).toList());
        Set<String> afterKeys = new LinkedHashSet<>(after.stream().map(RulePackage::key).toList());
        Set<String> ids = new TreeSet<>();
        before.stream().filter(p -> !afterKeys.contains(p.key())).forEach(p -> p.rules.forEach(r -> ids.add(r.id)));
        after.stream().filter(p -> !beforeKeys.contains(p.key())).forEach(p -> p.rules.forEach(r -> ids.add(r.id)));
        return ids;
    }

    private RulesStatus status(String projectId) {
        OpenProject p = project(projectId);
        RulesStatus s = new RulesStatus();
        s.projectId = projectId;
        List<Store.Installed> installed = store.installed();
        for (RulePackage pkg : activePackages(projectId)) {
            RulesStatus.PackageInfo info = new RulesStatus.PackageInfo();
            info.packageId = pkg.id();
            info.packageVersion = pkg.version();
            info.trust = pkg.trust;
            info.ruleCount = pkg.rules.size();
            info.manifestDigest = pkg.digest;
            installed.stream().filter(i -> i.packageId.equals(pkg.id()) && i.packageVersion.equals(pkg.version()))
                .findFirst().ifPresent(i -> {
                    info.installedAt = i.installedAt;
                    info.location = i.location;
                });
            s.active.add(info);
        }
        for (Store.Installed i : installed) {
            RulesStatus.PackageInfo info = new RulesStatus.PackageInfo();
            info.packageId = i.packageId;
            info.packageVersion = i.packageVersion;
            info.trust = i.trust;
            info.ruleCount = i.ruleCount;
            info.installedAt = i.installedAt;
            info.location = i.location;
            info.manifestDigest = i.manifestDigest;
            s.history.add(info);
        }
        for (ActiveRule a : rules(p)) {
            RuleInfo r = new RuleInfo();
            r.id = a.rule().id;
            r.ruleVersion = a.rule().version;
            r.title = a.rule().title;
            r.status = a.rule().status;
            r.enabled = a.rule().enabled;
            r.effectiveEnabled = a.enabled();
            r.severity = severity(a.rule().severity);
            r.effectiveSeverity = severity(a.severity());
            r.confidenceBand = band(a.rule().confidence);
            r.detectorId = a.rule().detector == null ? null : a.rule().detector.id;
            Detectors.Detector d = r.detectorId == null ? null : Detectors.get(r.detectorId);
            r.detectorVersion = d != null ? d.version() : a.rule().detector == null ? null : a.rule().detector.version;
            r.packageId = a.pkg().id();
            r.packageVersion = a.pkg().version();
            r.sourceFile = a.pkg().dir == null ? "builtin:rules/" + r.id + ".json"
                : a.pkg().dir.resolve("rules").resolve(r.id + ".json").toString();
            r.scopeInclude = a.rule().scope.include;
            r.scopeExclude = a.rule().scope.exclude;
            r.valueSources = a.sources();
            r.protectedRule = a.rule().protectedRule;
            s.rules.add(r);
        }
        s.lastUpdate = store.activation(projectId, builtin).lastUpdate;
        return s;
    }

    static Severity severity(String s) {
        try {
            return s == null ? null : Severity.valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Finding.ConfidenceBand band(String s) {
        try {
            return s == null ? null : Finding.ConfidenceBand.valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ suppressions

    private Messages.GenericResult inlineText(Messages.InlineSuppressionParams p) {
        if (p.ruleId == null || !p.ruleId.matches("[A-Za-z0-9_.-]+") || p.reason == null || p.reason.isBlank()) {
            throw new RpcException(ErrorCode.INVALID_PARAMS, "a rule id and a reason are required");
        }
        if (p.until != null) {
            try {
                LocalDate.parse(p.until);
            } catch (DateTimeParseException e) {
                throw new RpcException(ErrorCode.INVALID_PARAMS, "until must be yyyy-MM-dd: " + p.until);
            }
        }
        Messages.GenericResult r = generic(true, "suppression comment for " + p.ruleId);
        r.data.put("text", Suppression.comment(p.ruleId, p.reason, p.until));
        return r;
    }
}
