/* Stand-in for the review engine's Bug2Rule part: rule drafts generated from a case, validated and saved. */
package io.lorlato.cli.bug2rule;

import static io.lorlato.cli.PackageOps.issue;
import static io.lorlato.cli.bug2rule.Bug2RuleHandlers.pick;
import static io.lorlato.cli.bug2rule.Bug2RuleHandlers.result;
import static io.lorlato.cli.bug2rule.Bug2RuleHandlers.say;
import static io.lorlato.cli.bug2rule.Bug2RuleHandlers.text;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.api.protocol.RpcException;
import io.lorlato.cli.Detectors;
import io.lorlato.cli.Engine;
import io.lorlato.cli.JavaSource;
import io.lorlato.cli.PackageOps;
import io.lorlato.cli.RuleDef;
import io.lorlato.cli.RulePackage;
import io.lorlato.cli.Store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A case lives in {@code <store>/bug2rule/<caseId>/}: {@code case.json} (its state, rule id and
 * draft) and, once generated, {@code draft/} — a rule package {@code draft-<caseId>@0.1.0} with
 * {@code rules/<RULE_ID>.json}, fixtures and {@code REVIEW-CHECKLIST.md}.
 */
final class Drafts {

    private static final Pattern CASE_ID = Pattern.compile("[a-z0-9][a-z0-9-]{2,79}");
    private static final Pattern RULE_ID = Pattern.compile("[A-Z][A-Z0-9]*(-[A-Z0-9]+){1,6}");
    private static final String VERSION = "0.1.0";
    private static final String FILE = "Case.java";

    private final Engine engine;
    private final ObjectMapper json = ProtocolJson.mapper();

    Drafts(Engine engine) {
        this.engine = engine;
    }

    private static Path cases(Engine engine) {
        return engine.store().home().resolve("bug2rule");
    }

    /** Rule ids of the generated drafts in the store. */
    static List<String> draftRuleIds(Engine engine) {
        List<String> out = new ArrayList<>();
        try (Stream<Path> dirs = Files.isDirectory(cases(engine)) ? Files.list(cases(engine)) : Stream.empty()) {
            for (Path f : dirs.map(d -> d.resolve("case.json")).filter(Files::isRegularFile).toList()) {
                JsonNode c = ProtocolJson.mapper().readTree(f.toFile());
                if ("GENERATED".equals(c.path("state").asText())) {
                    out.add(c.path("ruleId").asText());
                }
            }
        } catch (IOException e) {
            System.err.println("cannot read the Bug2Rule cases: " + e);
        }
        return out;
    }

    Messages.GenericResult generate(JsonNode p) throws IOException {
        String projectId = text(p, "projectId");
        engine.project(projectId);
        String lang = engine.language(text(p, "locale"));
        JsonNode c = p.path("case");
        JsonNode source = c.path("source");
        String caseId = text(c, "caseId");
        String title = text(c, "title");
        String ruleId = text(p, "ruleId");
        String bad = source.path("badCode").asText("");
        String good = source.path("goodCode").asText("");
        List<String> counters = new ArrayList<>();
        source.path("counterExamples").forEach(x -> counters.add(x.asText()));
        String fields = JavaCode.supportFields(source.path("supportFiles"));
        Map<String, Object> parameters = new LinkedHashMap<>();
        p.path("parameters").properties().forEach(e -> parameters.put(e.getKey(), json.convertValue(e.getValue(), Object.class)));

        ValidationReport report = new ValidationReport();
        report.stage = ValidationReport.Stage.SCHEMA;
        if (caseId == null || !CASE_ID.matcher(caseId).matches()) {
            issue(report, "CASE_FIELD", "caseId must be 3 to 80 of a-z, 0-9 and '-': " + caseId, "case.caseId");
        }
        if (title == null || title.isBlank()) {
            issue(report, "CASE_FIELD", "the case needs a title", "case.title");
        }
        if (bad.isBlank() || good.isBlank()) {
            issue(report, "CASE_FIELD", "the case needs the faulty and the correct code", "case.source");
        }
        if (ruleId == null || !RULE_ID.matcher(ruleId).matches()) {
            issue(report, "RULE_FIELD", "ruleId must look like SR-TEAM-NAME-001: " + ruleId, "ruleId");
        }
        String templateId = text(p, "template");
        boolean auto = templateId == null || "auto".equals(templateId);
        Bug2RuleHandlers.Template template = Bug2RuleHandlers.TEMPLATES.stream()
                .filter(t -> t.id().equals(templateId)).findFirst().orElse(null);
        if (!auto && template == null) {
            issue(report, "UNKNOWN_TEMPLATE", "no template " + templateId, "template");
        }
        if (template != null) {
            Detectors.check(template.detector(), template.rule(ruleId, parameters).parameters)
                    .forEach(x -> issue(report, "INVALID_PARAMETER", x, "parameters"));
        }
        Bug2RuleHandlers.Probe probe = null;
        if (report.issues.isEmpty()) {
            try {
                probe = auto ? Bug2RuleHandlers.bestProbe(bad, good, counters, fields)
                        : Bug2RuleHandlers.probe(template, parameters, bad, good, counters, fields);
            } catch (IllegalArgumentException e) {
                issue(report, "NOT_JAVA", "the code does not parse as Java: " + e.getMessage(), "case.source");
            }
        }
        if (!report.issues.isEmpty()) {
            return result(false, "invalid case", Map.of("report", report));
        }

        Path dir = cases(engine).resolve(caseId);
        Path draft = dir.resolve("draft");
        Store.delete(draft);
        Files.createDirectories(dir);
        ObjectNode record = json.createObjectNode().put("ruleId", ruleId);
        List<String> messages = new ArrayList<>();
        List<String> requests = new ArrayList<>();
        Map<String, Object> data = new LinkedHashMap<>(Map.of("messages", messages, "developmentRequests", requests));
        if (probe == null || !probe.catches()) {
            unsupported(lang, c, template, probe, bad, fields, messages, requests);
            write(dir.resolve("case.json"), record.put("state", "UNSUPPORTED"));
            data.put("state", "UNSUPPORTED");
            data.put("decision", "UNSUPPORTED");
            return result(false, "no rule generated for " + caseId, data);
        }
        Bug2RuleHandlers.Template t = probe.template();
        String decision = probe.decision();
        RuleDef rule = t.rule(ruleId, probe.parameters());
        rule.title = text(p, "ruleTitle") != null ? text(p, "ruleTitle") : pick(lang, t.title());
        rule.severity = text(p, "severity") != null ? text(p, "severity") : "WARNING";
        rule.confidence = "SUPPORTED".equals(decision) ? "HIGH" : "MEDIUM";
        rule.status = "DRAFT";
        rule.scope.include.add("**/*.java");
        String[] langs = {"en", "zh", "ja"};
        for (int i = 0; i < langs.length; i++) {
            RuleDef.Text text = new RuleDef.Text();
            text.summary = t.summary()[i];
            text.explanation = t.explanation()[i] + " (Bug2Rule " + caseId + ": " + title.strip() + ")";
            text.suggestion = t.suggestion()[i];
            rule.message.put(langs[i], text);
        }
        Files.createDirectories(draft.resolve("rules"));
        write(draft.resolve("rules").resolve(ruleId + ".json"), rule);
        RulePackage.Manifest m = new RulePackage.Manifest();
        m.packageId = "draft-" + caseId;
        m.packageVersion = VERSION;
        m.rules = List.of(ruleId);
        write(draft.resolve("manifest.json"), m);

        List<String> fixtures = new ArrayList<>();
        fixtures.add(fixture(draft, caseId + "-bad", ruleId, "POSITIVE", "faulty code of the case", bad, fields, probe.bad()));
        fixtures.add(fixture(draft, caseId + "-good", ruleId, "NEGATIVE", "correct code of the case", good, fields, List.of()));
        for (int i = 0; i < counters.size(); i++) {
            fixtures.add(fixture(draft, caseId + "-counter-" + (i + 1), ruleId, "COUNTER_EXAMPLE",
                    "counter-example " + (i + 1) + " of the case", counters.get(i), fields, List.of()));
        }
        messages.add(say(lang, "The rule reports the faulty code (%d finding(s)) with template %s.",
                "规则使用模板 %2$s 报告了缺陷代码（%1$d 处）。", "ルールはテンプレート %2$s で不具合コードを報告します（%1$d 件）。",
                probe.bad().size(), t.id()));
        if (!probe.good().isEmpty()) {
            messages.add(say(lang, "It also reports the correct code (%d finding(s)): its NEGATIVE fixture fails until the parameters are narrowed.",
                    "它也报告了正确代码（%d 处）：在收窄参数之前 NEGATIVE 夹具会失败。",
                    "正しいコードも報告します（%d 件）。パラメーターを絞るまで NEGATIVE フィクスチャは失敗します。", probe.good().size()));
        }
        for (int i = 0; i < counters.size(); i++) {
            if (!probe.counters().get(i).isEmpty()) {
                messages.add(say(lang, "It reports counter-example %d: that fixture fails until the parameters are narrowed.",
                        "它报告了反例 %d：在收窄参数之前该夹具会失败。", "反例 %d を報告します。パラメーターを絞るまでそのフィクスチャは失敗します。", i + 1));
            }
        }
        if (!"SUPPORTED".equals(decision)) {
            requests.add("Detector " + t.detectorId() + ": tell the faulty code of case " + caseId
                    + " from its correct code and counter-examples.");
        }
        Files.writeString(draft.resolve("REVIEW-CHECKLIST.md"),
                checklist(lang, p, rule, t, decision, fixtures), StandardCharsets.UTF_8);
        write(dir.resolve("case.json"), record.put("state", "GENERATED").put("draft", draft.toString()));
        data.put("state", "GENERATED");
        data.put("decision", decision);
        data.put("draft", draft.toString());
        return result(true, "draft generated for " + caseId, data);
    }

    /** Reasons and development requests for a case no detector covers. */
    private static void unsupported(String lang, JsonNode c, Bug2RuleHandlers.Template template,
            Bug2RuleHandlers.Probe probe, String bad, String fields, List<String> messages, List<String> requests) {
        if (template == null) {
            messages.add(say(lang, "No template's detector tells the faulty code from the correct code.",
                    "没有任何模板的检测器能区分缺陷代码与正确代码。", "不具合コードと正しいコードを区別できる検出器を持つテンプレートはありません。"));
        } else if (probe != null && probe.bad().isEmpty()) {
            messages.add(say(lang, "Template %s (detector %s) reports nothing in the faulty code.",
                    "模板 %s（检测器 %s）在缺陷代码中未报告任何问题。", "テンプレート %s（検出器 %s）は不具合コードで何も報告しません。",
                    template.id(), template.detectorId()));
        } else {
            messages.add(say(lang, "Template %s (detector %s) reports the correct code as often as the faulty code.",
                    "模板 %s（检测器 %s）对正确代码的报告不少于缺陷代码。", "テンプレート %s（検出器 %s）は正しいコードも不具合コードと同じだけ報告します。",
                    template.id(), template.detectorId()));
        }
        List<String> silent = new ArrayList<>();
        for (Detectors.Detector d : Detectors.all()) {
            RuleDef probeRule = new RuleDef();
            probeRule.detector = new RuleDef.DetectorRef();
            probeRule.detector.id = d.id();
            if (Detectors.run(probeRule, "Bad.java", bad, fields).isEmpty()) {
                silent.add(d.id());
            } else if (Bug2RuleHandlers.TEMPLATES.stream().noneMatch(t -> t.detectorId().equals(d.id()))) {
                messages.add(say(lang, "Detector %s reports the faulty code, but no template offers it.",
                        "检测器 %s 报告了缺陷代码，但没有模板提供它。", "検出器 %s は不具合コードを報告しますが、それを使うテンプレートがありません。", d.id()));
                requests.add("Template for detector " + d.id() + " (case " + text(c, "caseId") + ").");
            }
        }
        if (!silent.isEmpty()) {
            messages.add(say(lang, "None of the detectors %s reports the faulty code.", "检测器 %s 均未报告缺陷代码。",
                    "検出器 %s はいずれも不具合コードを報告しません。", silent));
        }
        String pattern = text(c, "requestedPattern");
        if (pattern != null) {
            messages.add(say(lang, "No detector covers the requested pattern \"%s\".", "没有检测器覆盖所请求的模式“%s”。",
                    "要求されたパターン「%s」に対応する検出器はありません。", pattern));
        }
        String what = pattern != null ? pattern : text(c, "confirmedCause") != null ? text(c, "confirmedCause") : text(c, "title");
        requests.add("New detector for \"" + what + "\": it must report the faulty code of case " + text(c, "caseId")
                + " and not its correct code.");
    }

    /**
     * Writes one fixture folder: the code as {@code Case.java} (a snippet as parsed with the {@code fields}
     * it reads, when there are any) and the findings it must give.
     */
    private String fixture(Path draft, String id, String ruleId, String kind, String description, String code,
            String fields, List<Detectors.Hit> hits) throws IOException {
        Path dir = draft.resolve("fixtures").resolve(id);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(FILE), fields.isEmpty() ? code : JavaSource.parse(FILE, code, null, fields).parsed,
                StandardCharsets.UTF_8);
        PackageOps.Fixture f = new PackageOps.Fixture();
        f.ruleId = ruleId;
        f.kind = kind;
        f.description = description;
        for (Detectors.Hit h : hits) {
            PackageOps.Expected e = new PackageOps.Expected();
            e.path = FILE;
            e.line = h.line;
            e.symbol = String.valueOf(h.evidence.get("symbolDisplay"));
            f.expected.add(e);
        }
        write(dir.resolve("fixture.json"), f);
        return "- `fixtures/" + id + "` (" + kind + "): " + (f.expected.isEmpty() ? "-"
                : String.join(", ", f.expected.stream().map(e -> e.path + ":" + e.line + " " + e.symbol).toList()));
    }

    private String checklist(String lang, JsonNode p, RuleDef rule, Bug2RuleHandlers.Template t, String decision,
            List<String> fixtures) throws IOException {
        JsonNode c = p.path("case");
        JsonNode privacy = c.path("privacy");
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(say(lang, "Review checklist", "审查清单", "レビューチェックリスト")).append(": ")
                .append(rule.id).append("\n\n");
        line(sb, say(lang, "Case", "案例", "ケース"), text(c, "caseId") + " - " + text(c, "title"));
        line(sb, say(lang, "Confirmed cause", "已确认原因", "確認済みの原因"), text(c, "confirmedCause"));
        line(sb, say(lang, "Requested pattern", "请求的模式", "要求されたパターン"), text(c, "requestedPattern"));
        line(sb, say(lang, "History", "历史", "履歴"), text(c, "history"));
        line(sb, say(lang, "Owner", "负责人", "担当者"), text(c, "owner"));
        line(sb, say(lang, "Privacy", "隐私", "プライバシー"), privacy.path("classification").asText() + ", shareable="
                + privacy.path("shareable").asBoolean() + ", AI " + privacy.path("aiAllowed").asText());
        line(sb, say(lang, "Decision", "结论", "判定"), decision);
        line(sb, say(lang, "Template", "模板", "テンプレート"), t.id() + " (" + t.detectorId() + "@" + rule.detector.version + ")");
        line(sb, say(lang, "Rule", "规则", "ルール"), "`rules/" + rule.id + ".json` " + rule.title + ", " + rule.severity
                + ", " + json.writeValueAsString(rule.parameters));
        line(sb, say(lang, "Reference rule", "参考规则", "参照ルール"), text(p, "referenceRuleId"));
        line(sb, say(lang, "Generated by", "生成者", "生成者"), text(p, "actor") + ", " + Instant.now());
        JsonNode support = c.path("source").path("supportFiles");
        if (!support.isEmpty()) {
            List<String> paths = new ArrayList<>();
            support.forEach(s -> paths.add(s.path("path").asText()));
            line(sb, say(lang, "Support files (not in the package)", "辅助文件（不在包中）", "補助ファイル（パッケージ外）"),
                    String.join(", ", paths));
        }
        sb.append("\n## ").append(say(lang, "Fixtures", "测试夹具", "フィクスチャ")).append("\n\n");
        fixtures.forEach(f -> sb.append(f).append('\n'));
        sb.append("\n## ").append(say(lang, "Before saving", "保存之前", "保存する前に")).append("\n\n");
        for (String item : List.of(
                say(lang, "The faulty-code fixture expects exactly the incident's line(s).", "缺陷代码夹具恰好期望事故所在的行。",
                        "不具合コードのフィクスチャが障害の行だけを期待している。"),
                say(lang, "The correct code and every counter-example stay silent.", "正确代码和所有反例均不报告。",
                        "正しいコードとすべての反例で何も報告されない。"),
                say(lang, "The parameters are no wider than the incident needs.", "参数范围不超过事故所需。",
                        "パラメーターが障害に必要な範囲より広くない。"),
                say(lang, "The message tells a reviewer what is wrong and what to check.", "提示信息向审查者说明了问题和检查方法。",
                        "メッセージがレビュー担当者に問題と確認点を伝えている。"),
                say(lang, "The case holds no code its classification does not allow to keep.", "案例中不含其分类不允许保存的代码。",
                        "ケースに分類上保存できないコードが含まれていない。"),
                say(lang, "Validate passes at the TESTS stage before Save.", "保存之前验证在 TESTS 阶段通过。",
                        "保存の前に検証が TESTS 段階で合格している。"))) {
            sb.append("- [ ] ").append(item).append('\n');
        }
        return sb.toString();
    }

    private void write(Path file, Object value) throws IOException {
        json.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), value);
    }

    private static void line(StringBuilder sb, String label, String value) {
        if (value != null && !value.isBlank()) {
            sb.append("- ").append(label).append(": ").append(value.strip().replace("\n", " ")).append('\n');
        }
    }

    Messages.GenericResult validate(Messages.Bug2RuleStepParams s) throws IOException {
        Path draft = generated(s.caseId);
        PackageOps.Checked checked = engine.check(s.projectId, draft, true, true);
        boolean ok = checked.report().ok;
        return result(ok, (ok ? "draft validated for " : "draft failed validation for ") + s.caseId,
                Map.of("trust", RulePackage.LOCAL_DRAFT, "report", checked.report()));
    }

    Messages.GenericResult save(Messages.Bug2RuleStepParams s) throws IOException {
        return engine.importPackage(s.projectId, generated(s.caseId), true, s.activate,
                "Bug2Rule case " + s.caseId + " saved by " + s.actor);
    }

    /** The draft folder of a generated case; INVALID_REQUEST when the case has none. */
    private Path generated(String caseId) throws IOException {
        Path file = caseId == null || !CASE_ID.matcher(caseId).matches() ? null
                : cases(engine).resolve(caseId).resolve("case.json");
        JsonNode c = file != null && Files.isRegularFile(file) ? json.readTree(file.toFile()) : null;
        if (c == null || !"GENERATED".equals(c.path("state").asText())
                || !Files.isDirectory(Path.of(c.path("draft").asText()))) {
            throw new RpcException(ErrorCode.INVALID_REQUEST, "case " + caseId + " has no generated draft"
                    + (c == null ? "" : " (state " + c.path("state").asText() + ")") + "; run bug2rule/generate first");
        }
        return Path.of(c.path("draft").asText());
    }
}
