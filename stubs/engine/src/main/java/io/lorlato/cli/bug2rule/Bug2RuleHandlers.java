/* Stand-in for the review engine's Bug2Rule part: the bug2rule/* JSON-RPC methods. */
package io.lorlato.cli.bug2rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.javaparser.ast.body.CallableDeclaration;

import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.cli.Detectors;
import io.lorlato.cli.Engine;
import io.lorlato.cli.JavaSource;
import io.lorlato.cli.RuleDef;
import io.lorlato.cli.RulePackage;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@code bug2rule/templates}, {@code context}, {@code recommend}, {@code history} and
 * {@code revision} here; {@code generate}, {@code validate} and {@code save} in {@link Drafts}.
 */
public final class Bug2RuleHandlers {

    /** A rule template: a detector with texts for the rules made from it (en, zh, ja). */
    record Template(String id, String detectorId, String inputKind, String group, String word,
                    String[] title, String[] description, String[] summary, String[] explanation,
                    String[] suggestion) {

        Detectors.Detector detector() {
            return Detectors.get(detectorId);
        }

        /** A rule of this template with the detector defaults overridden by {@code parameters}. */
        RuleDef rule(String id, Map<String, Object> parameters) {
            RuleDef r = new RuleDef();
            r.id = id;
            r.version = "0.1.0";
            r.group = group;
            r.detector = new RuleDef.DetectorRef();
            r.detector.id = detectorId;
            r.detector.version = detector().version();
            r.parameters = new LinkedHashMap<>(detector().defaults());
            r.parameters.putAll(parameters);
            return r;
        }
    }

    static final List<Template> TEMPLATES = List.of(new Template("ARRAY_DUPLICATE_REFERENCE",
            "java.array-duplicate-reference", "JAVA_AST", "GENERAL", "ARRAY",
            new String[]{"Array initializer reads the same variable twice", "数组初始化器重复读取同一变量",
                "配列初期化子が同じ変数を二度読み取る"},
            new String[]{"Reports an array initializer whose elements read the same local variable or parameter"
                    + " twice, a copy-and-paste slip where another value was meant.",
                "报告数组初始化器中两个元素读取同一局部变量或参数的情况，通常是复制粘贴时漏改了值。",
                "配列初期化子の要素が同じローカル変数や引数を二度読み取る箇所を報告します。コピー＆ペースト時に値の書き換えを忘れた典型例です。"},
            new String[]{"Element {element} repeats {symbolDisplay}, already read by element {firstElement}",
                "第 {element} 个元素重复读取 {symbolDisplay}，第 {firstElement} 个元素已读取过",
                "要素 {element} が {symbolDisplay} を繰り返しています（要素 {firstElement} で読み取り済み）"},
            new String[]{"The array initializer reads {symbolDisplay} twice; the incident behind this rule was such a slip.",
                "数组初始化器两次读取 {symbolDisplay}；本规则来源的事故正是这样的疏漏。",
                "配列初期化子が {symbolDisplay} を二度読み取っています。このルールの元になった障害もこの誤りでした。"},
            new String[]{"Check which value element {element} should hold.", "请检查第 {element} 个元素应该是哪个值。",
                "要素 {element} に入れるべき値を確認してください。"}));

    private Bug2RuleHandlers() {
    }

    public static void register(JsonRpcConnection connection, Engine engine) {
        connection.onRequest("bug2rule/templates", (p, c) -> templates(engine.language(text(p, "locale"))));
        connection.onRequest("bug2rule/context", (p, c) -> context(engine, p));
        connection.onRequest("bug2rule/recommend", (p, c) -> recommend(engine, p));
        connection.onRequest("bug2rule/history", (p, c) -> {
            Path root = engine.project(text(p, "projectId")).root;
            return result(true, null, Map.of("entries", SvnHistory.log(root, target(root, text(p, "path")),
                    p.path("limit").asInt(200))));
        });
        connection.onRequest("bug2rule/revision", (p, c) -> {
            Path root = engine.project(text(p, "projectId")).root;
            return result(true, null, Map.of("revision",
                    SvnHistory.revision(root, target(root, text(p, "path")), text(p, "revision"))));
        });
        Drafts drafts = new Drafts(engine);
        connection.onRequest("bug2rule/generate", (p, c) -> drafts.generate(p));
        connection.onRequest("bug2rule/validate", (p, c) -> drafts.validate(step(p)));
        connection.onRequest("bug2rule/save", (p, c) -> drafts.save(step(p)));
    }

    private static List<Map<String, Object>> templates(String lang) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Template t : TEMPLATES) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("templateId", t.id());
            m.put("title", pick(lang, t.title()));
            m.put("description", pick(lang, t.description()));
            m.put("detectorId", t.detectorId());
            m.put("detectorVersion", t.detector().version());
            m.put("inputKind", t.inputKind());
            m.put("defaultParameters", t.detector().defaults());
            out.add(m);
        }
        return out;
    }

    /** The selection completed to its enclosing member alone, with the fields it reads as a support file. */
    private static Messages.GenericResult context(Engine engine, JsonNode p) {
        String lang = engine.language(text(p, "locale"));
        String text = text(p, "text");
        int start = p.path("selectionStart").asInt(-1);
        int end = p.path("selectionEnd").asInt(-1);
        Path file = Path.of(text(p, "path"));
        Path root = engine.project(text(p, "projectId")).root;
        String rel = (file.isAbsolute() && file.startsWith(root) ? root.relativize(file) : file).toString();
        boolean selected = start >= 0 && start <= end && end <= text.length();
        JavaCode.Member m = selected ? JavaCode.enclosing(text, start, end) : null;
        Map<String, Object> data = new LinkedHashMap<>();
        List<Map<String, Object>> support = new ArrayList<>();
        if (m == null) {
            data.put("code", selected ? text.substring(start, end) : text);
            data.put("selectionStart", selected ? 0 : -1);
            data.put("selectionEnd", selected ? end - start : -1);
            data.put("notes", List.of(say(lang, "No enclosing member found in %s; the code is taken as selected.",
                    "在 %s 中找不到包含选区的成员；按所选内容使用代码。", "%s で選択範囲を含むメンバーが見つからないため、選択したコードをそのまま使います。", rel)));
        } else {
            data.put("code", m.code());
            data.put("selectionStart", m.start());
            data.put("selectionEnd", m.end());
            List<String> notes = new ArrayList<>(List.of(say(lang, "The selection was completed to %s (%s, lines %d-%d).",
                    "选区已补全为 %s（%s，第 %d-%d 行）。", "選択範囲を %s に補完しました（%s、%d-%d 行）。",
                    m.label(), rel, m.firstLine(), m.lastLine())));
            String fields = JavaCode.referencedFields(text, m.names());
            if (fields != null) {
                support.add(Map.of("path", rel, "content", fields));
                notes.add(say(lang, "The fields it reads come along as a support file.", "其读取的字段作为辅助文件一并提供。",
                        "読み取るフィールドは補助ファイルとして添付しました。"));
            }
            data.put("notes", notes);
        }
        data.put("supportFiles", support);
        return result(true, null, data);
    }

    /** What the detectors of a template report on the faulty, correct and counter-example code. */
    record Probe(Template template, Map<String, Object> parameters, List<Detectors.Hit> bad,
                 List<Detectors.Hit> good, List<List<Detectors.Hit>> counters, String badMember) {

        /** The rule separates the faulty code from the correct one. */
        boolean catches() {
            return bad.size() > good.size();
        }

        String decision() {
            return !catches() ? "UNSUPPORTED"
                    : good.isEmpty() && counters.stream().allMatch(List::isEmpty) ? "SUPPORTED" : "PARTIALLY_SUPPORTED";
        }
    }

    /**
     * Runs a template's detector with {@code parameters}, each code with the {@code fields} of its support
     * files; throws IllegalArgumentException for code that is no Java.
     */
    static Probe probe(Template t, Map<String, Object> parameters, String bad, String good, List<String> counters,
            String fields) {
        RuleDef rule = t.rule("PROBE-1", parameters);
        List<Detectors.Hit> badHits = Detectors.run(rule, "Bad.java", bad, fields);
        List<List<Detectors.Hit>> counterHits = new ArrayList<>();
        for (String c : counters) {
            counterHits.add(Detectors.run(rule, "Counter.java", c, fields));
        }
        Object member = badHits.isEmpty() ? null : JavaSource.container(badHits.get(0).node);
        return new Probe(t, rule.parameters, badHits, Detectors.run(rule, "Good.java", good, fields), counterHits,
                member instanceof CallableDeclaration<?> c ? c.getNameAsString() : null);
    }

    /**
     * The template that tells the faulty from the correct code: tried with the detector defaults,
     * then with every list parameter widened to all its allowed values. Null when none does.
     */
    static Probe bestProbe(String bad, String good, List<String> counters, String fields) {
        for (Template t : TEMPLATES) {
            Map<String, Object> wide = new LinkedHashMap<>();
            t.detector().allowed().forEach((name, values) -> {
                if (t.detector().defaults().get(name) instanceof List) {
                    wide.put(name, values);
                }
            });
            for (Map<String, Object> params : List.of(Map.<String, Object>of(), wide)) {
                Probe p = probe(t, params, bad, good, counters, fields);
                if (p.catches()) {
                    return p;
                }
            }
        }
        return null;
    }

    private static Messages.GenericResult recommend(Engine engine, JsonNode p) {
        String lang = engine.language(text(p, "locale"));
        String projectId = text(p, "projectId");
        engine.project(projectId);
        JsonNode source = p.path("case").path("source");
        String bad = source.path("badCode").asText("");
        String good = source.path("goodCode").asText("");
        List<String> counters = new ArrayList<>();
        source.path("counterExamples").forEach(c -> counters.add(c.asText()));
        List<String> notes = new ArrayList<>();
        JsonNode origin = p.path("origin");
        if (origin.hasNonNull("revision")) {
            notes.add(say(lang, "From SVN r%s by %s: %s", "来自 SVN r%s（%s）：%s", "SVN r%s（%s）より: %s",
                    text(origin, "revision"), text(origin, "author"), String.valueOf(text(origin, "message")).strip()));
        } else if (origin.hasNonNull("path")) {
            notes.add(say(lang, "From %s, line %s.", "来自 %s 第 %s 行。", "%s の %s 行目より。",
                    text(origin, "path"), origin.path("line").asText("?")));
        }
        Probe probe;
        try {
            probe = bestProbe(bad, good, counters, JavaCode.supportFields(source.path("supportFiles")));
        } catch (IllegalArgumentException e) {
            Messages.GenericResult r = result(false, "the code is not Java: " + e.getMessage(), Map.of());
            r.data.put("report", r.message);
            return r;
        }
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Map<String, Object> s = new LinkedHashMap<>();
        Set<String> taken = takenRuleIds(engine, projectId);
        if (probe == null) {
            s.put("caseId", "bug-" + stamp);
            s.put("title", say(lang, "Faulty code without a matching template", "没有匹配模板的缺陷代码", "対応するテンプレートのない不具合コード"));
            s.put("ruleId", freeRuleId("SR-TEAM-CUSTOM-", taken));
            s.put("ruleTitle", "");
            s.put("severity", "WARNING");
            s.put("parameters", Map.of());
            s.put("decision", "UNSUPPORTED");
            notes.add(say(lang, "No template's detector reports the faulty code and not the correct code: the case needs a new detector.",
                    "没有任何模板的检测器能报告缺陷代码而不报告正确代码：此案例需要新的检测器。",
                    "不具合コードを報告し正しいコードを報告しない検出器を持つテンプレートはありません。新しい検出器が必要です。"));
        } else {
            Template t = probe.template();
            Detectors.Hit first = probe.bad().get(0);
            Map<String, Object> ev = first.evidence;
            String member = probe.badMember() == null ? "" : probe.badMember();
            String slug = member.length() > 40 ? member.substring(0, 40) : member;
            s.put("caseId", (t.word() + "-" + slug + "-").toLowerCase().replaceAll("[^a-z0-9-]+", "-")
                    .replaceAll("-+", "-") + stamp);
            s.put("title", say(lang, "%s: element %s repeats %s", "%s：第 %s 个元素重复 %s", "%s: 要素 %s が %s を繰り返す",
                    member.isEmpty() ? "code" : member + "()", ev.get("element"), ev.get("symbolDisplay")));
            s.put("ruleId", freeRuleId("SR-TEAM-" + t.word() + "-", taken));
            s.put("ruleTitle", pick(lang, t.title()));
            s.put("severity", "WARNING");
            s.put("template", t.id());
            s.put("parameters", probe.parameters());
            s.put("decision", probe.decision());
            notes.add(say(lang, "Faulty code, line %6$s: element %1$s of the array initializer reads %2$s (%3$s) again, already read by element %4$s (line %5$s).",
                    "缺陷代码第 %6$s 行：数组初始化器第 %1$s 个元素再次读取 %2$s（%3$s），第 %4$s 个元素已读取过（第 %5$s 行）。",
                    "不具合コード %6$s 行目: 配列初期化子の要素 %1$s が %2$s（%3$s）を再び読み取っています（要素 %4$s、%5$s 行目で読み取り済み）。",
                    ev.get("element"), ev.get("symbolDisplay"), ev.get("referenceKind"), ev.get("firstElement"), ev.get("firstLine"),
                    first.line));
            notes.add(probe.good().isEmpty()
                    ? say(lang, "Correct code: the detector reports nothing.", "正确代码：检测器未报告任何问题。", "正しいコード: 検出器は何も報告しません。")
                    : say(lang, "Correct code: the detector still reports %d place(s); only partly supported.",
                    "正确代码：检测器仍报告 %d 处；仅部分支持。", "正しいコード: 検出器はまだ %d 箇所を報告します。部分的な対応です。", probe.good().size()));
            notes.add(say(lang, "Template %s (detector %s@%s) tells them apart.", "模板 %s（检测器 %s@%s）可以区分二者。",
                    "テンプレート %s（検出器 %s@%s）で両者を区別できます。", t.id(), t.detectorId(), t.detector().version()));
            for (RulePackage pkg : engine.activePackages(projectId)) {
                for (RuleDef r : pkg.rules) {
                    if (!s.containsKey("referenceRuleId") && r.detector != null && t.detectorId().equals(r.detector.id)) {
                        s.put("referenceRuleId", r.id);
                        notes.add(say(lang, "The active rule %s (%s) uses the same detector; the new rule is a team variant of it.",
                                "已启用的规则 %s（%s）使用同一检测器；新规则是其团队变体。",
                                "有効なルール %s（%s）が同じ検出器を使っています。新しいルールはそのチーム版です。", r.id, pkg.key()));
                    }
                }
            }
        }
        s.put("needsCounterExample", counters.isEmpty());
        if (counters.isEmpty()) {
            notes.add(say(lang, "Add a counter-example: similar code the rule must not report.", "请添加反例：规则不应报告的相似代码。",
                    "反例を追加してください: ルールが報告してはならない似たコードです。"));
        }
        s.put("notes", notes);
        return result(true, null, Map.of("suggestion", s));
    }

    /** Rule ids of the project's active packages and of the drafts in the store. */
    static Set<String> takenRuleIds(Engine engine, String projectId) {
        Set<String> taken = new LinkedHashSet<>();
        engine.activePackages(projectId).forEach(pkg -> pkg.rules.forEach(r -> taken.add(r.id)));
        taken.addAll(Drafts.draftRuleIds(engine));
        return taken;
    }

    private static String freeRuleId(String prefix, Set<String> taken) {
        int n = 1;
        while (taken.contains(prefix + String.format("%03d", n))) {
            n++;
        }
        return prefix + String.format("%03d", n);
    }

    private static Path target(Path root, String path) {
        return path == null || path.isBlank() ? root : root.resolve(path);
    }

    private static Messages.Bug2RuleStepParams step(JsonNode p) throws Exception {
        return ProtocolJson.mapper().treeToValue(p, Messages.Bug2RuleStepParams.class);
    }

    static Messages.GenericResult result(boolean ok, String message, Map<String, Object> data) {
        Messages.GenericResult r = Engine.generic(ok, message);
        r.data.putAll(data);
        return r;
    }

    /** A text field, or null when absent. */
    static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    static String pick(String lang, String[] texts) {
        return "zh".equals(lang) ? texts[1] : "ja".equals(lang) ? texts[2] : texts[0];
    }

    /** The format for the language (en, zh, ja) filled with {@code args}. */
    static String say(String lang, String en, String zh, String ja, Object... args) {
        return String.format(pick(lang, new String[]{en, zh, ja}), args);
    }
}
