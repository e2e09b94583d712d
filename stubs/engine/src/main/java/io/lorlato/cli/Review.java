/* Stand-in for the review engine: review/run over a project's files, or SVN BASE against the working copy. */
package io.lorlato.cli;

import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;

import io.lorlato.api.Coverage;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.EvidenceSource;
import io.lorlato.api.Finding;
import io.lorlato.api.ImpactHint;
import io.lorlato.api.Location;
import io.lorlato.api.ReviewError;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.TestHint;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.RpcException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** One review request. Paths in results are relative to the project root, with '/'. */
final class Review {
    private static final Set<String> BUILD_DIRS = Set.of("target", "build", "out", "node_modules");

    private final Engine engine;
    private final Engine.OpenProject project;
    private final ReviewRequest req;
    private final BooleanSupplier cancelled;
    private final String language;
    private final List<Engine.ActiveRule> rules;
    private final Map<String, String> buffers = new HashMap<>();
    private final Set<String> executed = new HashSet<>();
    /** Parsed working-copy sources, for impact hints. */
    private final Map<String, JavaSource> sources = new TreeMap<>();
    private final ReviewResult result = new ReviewResult();
    private List<String> allJava;

    Review(Engine engine, Engine.OpenProject project, ReviewRequest req, BooleanSupplier cancelled) {
        this.engine = engine;
        this.project = project;
        this.req = req;
        this.cancelled = cancelled;
        this.language = engine.language(req.locale);
        this.rules = engine.rules(project);
        req.buffers.forEach(b -> buffers.put(b.path, b.text));
    }

    ReviewResult run() {
        result.documentVersion = req.documentVersion;
        result.status = ReviewResult.Status.COMPLETE;
        result.analysisQuality = ReviewResult.AnalysisQuality.FULL;
        result.rules = ruleSet();
        if (req.mode == ReviewMode.SVN_BASE_TO_SNAPSHOT) {
            svn();
        } else {
            single();
        }
        result.findings.sort(order());
        merge(result.findings);
        result.resolvedFindings.sort(order());
        result.resolvedGroups = groups(result.resolvedFindings);
        result.rawFindingCount = result.findings.size();
        result.suppressedFindingCount = (int) result.findings.stream()
            .filter(f -> f.suppression != null && "ACTIVE".equals(f.suppression.status)).count();
        result.effectiveFindingCount = (int) result.findings.stream().filter(Review::shown).count();
        Coverage c = result.coverage;
        c.rulesExecuted = executed.size();
        c.rulesSkipped = (int) rules.stream().filter(a -> !a.enabled()).count();
        for (Coverage.FileCoverage fc : c.files) {
            switch (fc.status) {
                case SCANNED -> c.filesScanned++;
                case FAILED -> c.filesFailed++;
                case SKIPPED -> c.filesSkipped++;
                default -> c.filesExcluded++;
            }
        }
        if (c.filesFailed > 0 && result.status == ReviewResult.Status.COMPLETE) {
            result.status = ReviewResult.Status.PARTIAL;
        }
        if (result.status != ReviewResult.Status.COMPLETE) {
            result.analysisQuality = ReviewResult.AnalysisQuality.DEGRADED;
        }
        if (req.includeImpact) {
            hints();
        }
        return result;
    }

    static boolean shown(Finding f) {
        return f.effective && f.mergedInto == null;
    }

    // ------------------------------------------------------------------ files

    /** Source and test roots relative to the project root; the root itself when there are none. */
    static List<String> roots(ReviewRequest.ProjectDescriptor d) {
        List<String> roots = new ArrayList<>(d.sourceRoots);
        roots.addAll(d.testSourceRoots);
        return roots.isEmpty() ? List.of(".") : roots;
    }

    private String relative(Path p) {
        return project.root.relativize(p.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    private Path resolve(String path) {
        return project.root.resolve(path).normalize();
    }

    /** Candidate files below a directory, skipping hidden and build folders. */
    private List<String> walk(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile)
                .filter(p -> {
                    for (Path part : dir.relativize(p)) {
                        String name = part.toString();
                        if (name.startsWith(".") || BUILD_DIRS.contains(name)) {
                            return false;
                        }
                    }
                    return true;
                })
                .map(this::relative).filter(ReviewableFiles::isCandidate).toList();
        } catch (IOException e) {
            error("IO_ERROR", "cannot list " + dir + ": " + e.getMessage(), null);
            return List.of();
        }
    }

    private boolean underRoots(String path) {
        return roots(project.descriptor).stream().anyMatch(r -> r.equals(".") || path.startsWith(r + "/"));
    }

    private List<String> files() {
        Set<String> out = new TreeSet<>();
        if (!req.paths.isEmpty()) {
            for (String p : req.paths) {
                Path abs = resolve(p);
                if (ReviewableFiles.isCandidate(p) && (Files.isRegularFile(abs) || buffers.containsKey(p))) {
                    out.add(relative(abs));
                }
            }
            return new ArrayList<>(out);
        }
        for (String r : roots(project.descriptor)) {
            out.addAll(walk(resolve(r)));
        }
        buffers.keySet().stream().filter(p -> ReviewableFiles.isCandidate(p) && underRoots(p)).forEach(out::add);
        return new ArrayList<>(out);
    }

    private Charset charset(String path) {
        ReviewRequest.ProjectDescriptor d = project.descriptor;
        String name = d.encoding;
        if (d.encodingsByPath != null) {
            for (Map.Entry<String, String> e : d.encodingsByPath.entrySet()) {
                if (RuleDef.glob(e.getKey(), path)) {
                    name = e.getValue();
                    break;
                }
            }
        }
        try {
            return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** The buffer or disk text of a file, or null when it cannot be read. */
    private String text(String path) {
        String buffer = buffers.get(path);
        if (buffer != null) {
            return buffer;
        }
        try {
            return new String(Files.readAllBytes(resolve(path)), charset(path));
        } catch (IOException e) {
            return null;
        }
    }

    private void progress(int done, int total, String path) {
        if (cancelled.getAsBoolean()) {
            throw new RpcException(ErrorCode.CANCELLED, "review cancelled");
        }
        Messages.Progress p = new Messages.Progress();
        p.requestId = req.requestId;
        p.phase = "review";
        p.done = done;
        p.total = total;
        p.message = path;
        engine.notify("$/progress", p);
    }

    private void coverage(String path, Coverage.FileCoverage.Status status) {
        Coverage.FileCoverage fc = new Coverage.FileCoverage();
        fc.path = path;
        fc.status = status;
        result.coverage.files.add(fc);
    }

    private void error(String code, String message, String path) {
        ReviewError e = new ReviewError();
        e.code = code;
        e.message = message;
        e.path = path;
        result.errors.add(e);
    }

    // ------------------------------------------------------------------ modes

    private void single() {
        List<String> files = files();
        for (int i = 0; i < files.size(); i++) {
            String path = files.get(i);
            progress(i, files.size(), path);
            String text = text(path);
            if (text == null) {
                coverage(path, Coverage.FileCoverage.Status.FAILED);
                error("IO_ERROR", "cannot read the file", path);
                continue;
            }
            List<Finding> found = scan(path, text, null);
            if (found != null) {
                result.findings.addAll(found);
            }
        }
        progress(files.size(), files.size(), null);
    }

    /**
     * Reviews one text and records its coverage; null when it is not reviewable or does not parse.
     * {@code side} BASE marks the old side of a change review (no coverage, no sources kept).
     */
    private List<Finding> scan(String path, String text, String side) {
        boolean base = "BASE".equals(side);
        Coverage.FileCoverage.Status status = ReviewableFiles.isReviewable(path, text)
            ? Coverage.FileCoverage.Status.SCANNED : Coverage.FileCoverage.Status.SKIPPED;
        JavaSource src = null;
        if (status == Coverage.FileCoverage.Status.SCANNED && path.endsWith(".java")) {
            try {
                src = JavaSource.parse(path, text, project.descriptor.sourceLevel);
            } catch (IllegalArgumentException e) {
                status = Coverage.FileCoverage.Status.FAILED;
                if (!base) {
                    error("PARSE_ERROR", e.getMessage(), path);
                }
            }
        }
        if (!base) {
            coverage(path, status);
            if (src != null) {
                sources.put(path, src);
            }
        }
        return status != Coverage.FileCoverage.Status.SCANNED ? null : src == null ? List.of() : analyze(src, side);
    }

    private void svn() {
        List<Svn.Change> changes;
        try {
            changes = Svn.status(project.root);
        } catch (IllegalStateException e) {
            error("SVN_ERROR", Texts.get(language, "svnFailed", e.getMessage()), null);
            result.status = ReviewResult.Status.FAILED;
            return;
        }
        Map<String, Character> candidates = new TreeMap<>();
        for (Svn.Change c : changes) {
            if ("MARCD!~".indexOf(c.status()) >= 0 && ReviewableFiles.isCandidate(c.path()) && underRoots(c.path())) {
                candidates.put(c.path(), c.status());
            }
        }
        buffers.keySet().stream().filter(p -> ReviewableFiles.isCandidate(p) && underRoots(p))
            .forEach(p -> candidates.putIfAbsent(p, 'B'));
        int done = 0;
        for (Map.Entry<String, Character> e : candidates.entrySet()) {
            String path = e.getKey();
            char status = e.getValue();
            progress(done++, candidates.size(), path);
            String snapshot = status == 'D' || status == '!' ? null : text(path);
            String base = status == 'A' ? null : Svn.base(project.root, path, charset(path));
            if (status == 'B' && (base == null || base.equals(snapshot))) {
                continue;
            }
            List<Finding> now = snapshot == null ? List.of() : scan(path, snapshot, null);
            List<Finding> before = base == null ? List.of() : scan(path, base, "BASE");
            now = now == null ? List.of() : now;
            before = before == null ? List.of() : before;
            Set<String> beforeKeys = new HashSet<>();
            before.forEach(f -> beforeKeys.add(f.fingerprint));
            Set<String> nowKeys = new HashSet<>();
            now.forEach(f -> nowKeys.add(f.fingerprint));
            now.stream().filter(f -> !beforeKeys.contains(f.fingerprint)).forEach(result.findings::add);
            before.stream().filter(f -> !nowKeys.contains(f.fingerprint)).forEach(result.resolvedFindings::add);
        }
        progress(candidates.size(), candidates.size(), null);
    }

    // ------------------------------------------------------------------ findings

    private ReviewResult.RuleSet ruleSet() {
        ReviewResult.RuleSet set = new ReviewResult.RuleSet();
        Set<String> seen = new HashSet<>();
        for (Engine.ActiveRule a : rules) {
            if (seen.add(a.pkg().key())) {
                ReviewResult.PackageRef p = new ReviewResult.PackageRef();
                p.packageId = a.pkg().id();
                p.packageVersion = a.pkg().version();
                p.trust = a.pkg().trust;
                set.packages.add(p);
            }
            ReviewResult.RuleRef r = new ReviewResult.RuleRef();
            r.id = a.rule().id;
            r.enabled = a.enabled();
            Map<String, String> changed = new LinkedHashMap<>();
            a.sources().forEach((field, layer) -> {
                if (!"package".equals(layer)) {
                    changed.put(field, layer);
                }
            });
            r.changedBy = changed.isEmpty() ? null : changed;
            set.rules.add(r);
        }
        return set;
    }

    /** Runs every enabled rule in scope on a parsed file and applies the file's suppression comments. */
    private List<Finding> analyze(JavaSource src, String side) {
        List<Finding> out = new ArrayList<>();
        for (Engine.ActiveRule a : rules) {
            if (!a.enabled() || !a.rule().inScope(src.path) || a.rule().detector == null
                || Detectors.get(a.rule().detector.id) == null) {
                continue;
            }
            if (side == null) {
                executed.add(a.pkg().id() + "/" + a.rule().id);
            }
            Map<String, Integer> ordinals = new HashMap<>();
            for (Detectors.Hit h : Detectors.run(a.rule(), src)) {
                out.add(finding(a, src, h, ordinals, side));
            }
        }
        List<Suppression.Entry> entries = Suppression.parse(src);
        for (Finding f : out) {
            for (Suppression.Entry e : entries) {
                boolean applies = e.ruleIds().contains(f.ruleId) && (f.primaryLocation.range.startLine == e.target()
                    || (f.containerRange != null && f.containerRange.startLine == e.target()));
                if (applies) {
                    f.suppression = new Finding.Suppression();
                    f.suppression.kind = "INLINE";
                    f.suppression.status = e.expired() ? "EXPIRED" : "ACTIVE";
                    f.suppression.reason = e.reason();
                    f.suppression.source = src.path + ":" + e.line();
                    f.effective = e.expired();
                    break;
                }
            }
        }
        return out;
    }

    private Finding finding(Engine.ActiveRule a, JavaSource src, Detectors.Hit h, Map<String, Integer> ordinals,
            String side) {
        RuleDef rule = a.rule();
        Detectors.Detector d = Detectors.get(rule.detector.id);
        Finding f = new Finding();
        f.ruleId = rule.id;
        f.ruleVersion = rule.version;
        f.packageId = a.pkg().id();
        f.packageVersion = a.pkg().version();
        f.detectorId = d.id();
        f.detectorVersion = d.version();
        f.title = rule.title;
        f.severity = Engine.severity(a.severity());
        f.reviewPriority = rule.priority != null ? rule.priority
            : switch (String.valueOf(a.severity())) {
                case "ERROR" -> "P1";
                case "WARNING" -> "P2";
                default -> "P3";
            };
        f.priorityPolicy = rule.priority != null ? "RULE" : "SEVERITY";
        f.businessVerdict = "NEEDS_REVIEW";
        f.confidenceBand = Engine.band(rule.confidence);
        f.analysisQuality = ReviewResult.AnalysisQuality.FULL;
        f.path = src.path;
        f.evidence.putAll(h.evidence);
        RuleDef.Text t = rule.text(language);
        if (t != null) {
            f.message = new Finding.Message();
            f.message.summary = Texts.fill(t.summary, f.evidence);
            f.message.explanation = Texts.fill(t.explanation, f.evidence);
            f.message.suggestion = Texts.fill(t.suggestion, f.evidence);
        }
        f.primaryLocation = location(src, h.start, h.end, side, null);
        f.primaryLocation.elementIndex = h.elementIndex;
        f.primaryElementIndex = h.elementIndex;
        if (h.related != null) {
            f.relatedLocations.add(location(src, h.related[0], h.related[1], side, h.relatedLabel));
        }
        BodyDeclaration<?> container = JavaSource.container(h.node);
        if (container != null) {
            f.containerSignature = src.signature(container);
            f.containerRange = src.range(container);
        }
        String key = f.containerSignature + "|" + h.evidence.get("symbolDisplay");
        int ordinal = ordinals.merge(key, 1, Integer::sum);
        f.fingerprint = RulePackage.sha256(rule.id + "|" + src.path + "|" + key + "|" + ordinal).substring(0, 32);
        f.resultId = rule.id + ":" + f.fingerprint.substring(0, 12);
        EvidenceSource e = new EvidenceSource();
        e.kind = "RULE";
        e.ruleId = rule.id;
        e.summary = f.message == null ? rule.title : f.message.summary;
        f.evidenceSources.add(e);
        f.effective = true;
        return f;
    }

    private static Location location(JavaSource src, int start, int end, String side, String label) {
        Location l = new Location();
        l.path = src.path;
        l.range = src.range(start, end);
        l.side = side;
        l.label = label;
        return l;
    }

    /** By file, position, then package and rule order. */
    private Comparator<Finding> order() {
        Map<String, Integer> rank = new HashMap<>();
        for (Engine.ActiveRule a : rules) {
            rank.putIfAbsent(a.pkg().id() + "/" + a.rule().id, rank.size());
        }
        return Comparator.comparing((Finding f) -> f.path)
            .thenComparingInt(f -> f.primaryLocation.range.startOffset)
            .thenComparingInt(f -> f.primaryLocation.range.endOffset)
            .thenComparingInt(f -> rank.getOrDefault(f.packageId + "/" + f.ruleId, Integer.MAX_VALUE));
    }

    private static String rangeKey(Finding f) {
        return f.path + "|" + f.primaryLocation.range.startOffset + "|" + f.primaryLocation.range.endOffset;
    }

    /** Effective findings on the same range merge into the first one, which lists every source. */
    private static void merge(List<Finding> findings) {
        Map<String, Finding> shown = new HashMap<>();
        for (Finding f : findings) {
            if (!f.effective) {
                continue;
            }
            Finding first = shown.putIfAbsent(rangeKey(f), f);
            if (first != null) {
                f.mergedInto = first.resultId;
                first.evidenceSources.addAll(f.evidenceSources);
            }
        }
    }

    /** Indexes of resolved findings grouped by range: one group per resolved risk. */
    private static List<List<Integer>> groups(List<Finding> resolved) {
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < resolved.size(); i++) {
            groups.computeIfAbsent(rangeKey(resolved.get(i)), k -> new ArrayList<>()).add(i);
        }
        return new ArrayList<>(groups.values());
    }

    // ------------------------------------------------------------------ hints

    /** Every Java file of the project below its root (hidden and build folders skipped). */
    private List<String> allJava() {
        if (allJava == null) {
            allJava = walk(project.root).stream().filter(p -> p.endsWith(".java")).toList();
        }
        return allJava;
    }

    private void hints() {
        Map<String, ImpactHint> impact = new LinkedHashMap<>();
        Set<String> paths = new TreeSet<>();
        for (Finding f : result.findings) {
            if (!shown(f)) {
                continue;
            }
            paths.add(f.path);
            String member = member(f.containerSignature);
            if (member != null && member.contains("(") && !impact.containsKey(f.path + "|" + member)) {
                impact.put(f.path + "|" + member, callers(f.path, member));
            }
        }
        result.impact.addAll(impact.values());
        for (String path : paths) {
            String name = Path.of(path).getFileName().toString().replaceFirst("\\.java$", "");
            Set<String> names = Set.of(name + "Test.java", name + "Tests.java", "Test" + name + ".java", name + "IT.java");
            for (String test : allJava()) {
                if (!test.equals(path) && names.contains(Path.of(test).getFileName().toString())) {
                    TestHint h = new TestHint();
                    h.forPath = path;
                    h.testPath = test;
                    h.basis = "NAME_CONVENTION";
                    h.confidence = "MEDIUM";
                    h.note = "test class named after " + name;
                    result.testHints.add(h);
                }
            }
        }
    }

    /** The container signature up to the first '$' after '#': the member a finding sits in. */
    private static String member(String signature) {
        if (signature == null) {
            return null;
        }
        int hash = signature.indexOf('#');
        int dollar = hash < 0 ? -1 : signature.indexOf('$', hash + 1);
        return dollar > 0 ? signature.substring(0, dollar) : signature;
    }

    /** Calls of the member's method (or constructor) by name in the project's Java files. */
    private ImpactHint callers(String path, String member) {
        ImpactHint hint = new ImpactHint();
        hint.path = path;
        hint.member = member;
        String name = member.substring(member.indexOf('#') + 1, member.indexOf('('));
        String type = member.substring(0, member.indexOf('#'));
        String simpleType = type.substring(Math.max(type.lastIndexOf('.'), type.lastIndexOf('$')) + 1);
        boolean constructor = name.equals(simpleType);
        boolean privateMember = false;
        for (String file : allJava()) {
            JavaSource src = sources.computeIfAbsent(file, p -> {
                String text = text(p);
                try {
                    return text == null ? null : JavaSource.parse(p, text, project.descriptor.sourceLevel);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            });
            if (src == null) {
                continue;
            }
            if (file.equals(path)) {
                privateMember |= src.unit.findAll(MethodDeclaration.class, m -> m.isPrivate()
                    && member.equals(src.signature(m))).size() > 0;
            }
            List<com.github.javaparser.ast.Node> calls = new ArrayList<>();
            if (constructor) {
                calls.addAll(src.unit.findAll(ObjectCreationExpr.class, c -> c.getType().getNameAsString().equals(name)));
            } else {
                calls.addAll(src.unit.findAll(MethodCallExpr.class, c -> c.getNameAsString().equals(name)));
            }
            for (com.github.javaparser.ast.Node call : calls) {
                BodyDeclaration<?> container = JavaSource.container(call);
                String caller = container == null ? null : src.signature(container);
                if (!member.equals(member(caller))) {
                    ImpactHint.Caller c = new ImpactHint.Caller();
                    c.path = file;
                    c.line = src.line(src.span(call)[0]);
                    c.member = caller;
                    c.basis = "NAME_MATCH";
                    hint.callers.add(c);
                }
            }
        }
        if (!privateMember) {
            hint.unknowns.add("callers outside the project sources are not known");
        }
        return hint;
    }
}
