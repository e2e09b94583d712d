/* Stand-in for the review engine: the engine's own texts in English, Chinese and Japanese. */
package io.lorlato.cli;

import java.util.Map;

final class Texts {
    private static final Map<String, Map<String, String>> TEXTS = Map.of(
        "en", Map.ofEntries(
            Map.entry("title", "LorlaTo review report"),
            Map.entry("project", "Project"),
            Map.entry("request", "Review"),
            Map.entry("engine", "Engine"),
            Map.entry("status", "Status"),
            Map.entry("quality", "Analysis quality"),
            Map.entry("coverage", "Coverage"),
            Map.entry("coverageText", "{0} files scanned, {1} failed, {2} skipped; {3} rules executed, {4} skipped"),
            Map.entry("counts", "{0} findings shown, {1} suppressed, {2} raw"),
            Map.entry("verdict", "Verdict"),
            Map.entry("PASSED", "Passed: no risk found"),
            Map.entry("FINDINGS", "Findings to review"),
            Map.entry("INCOMPLETE", "Incomplete review: no statement about risks"),
            Map.entry("findings", "Findings"),
            Map.entry("resolved", "Resolved by the change"),
            Map.entry("errors", "Errors"),
            Map.entry("packages", "Rule packages"),
            Map.entry("severity", "Severity"),
            Map.entry("priority", "Priority"),
            Map.entry("rule", "Rule"),
            Map.entry("location", "Location"),
            Map.entry("message", "Message"),
            Map.entry("none", "None."),
            Map.entry("svnFailed", "SVN change review not possible: {0}")),
        "zh", Map.ofEntries(
            Map.entry("title", "LorlaTo 审查报告"),
            Map.entry("project", "项目"),
            Map.entry("request", "审查"),
            Map.entry("engine", "引擎"),
            Map.entry("status", "状态"),
            Map.entry("quality", "分析质量"),
            Map.entry("coverage", "覆盖范围"),
            Map.entry("coverageText", "已扫描 {0} 个文件，失败 {1} 个，跳过 {2} 个；执行 {3} 条规则，跳过 {4} 条"),
            Map.entry("counts", "显示 {0} 个问题，已抑制 {1} 个，原始 {2} 个"),
            Map.entry("verdict", "结论"),
            Map.entry("PASSED", "通过：未发现风险"),
            Map.entry("FINDINGS", "存在需要审查的问题"),
            Map.entry("INCOMPLETE", "审查不完整：无法对风险作出结论"),
            Map.entry("findings", "问题"),
            Map.entry("resolved", "本次变更已解决"),
            Map.entry("errors", "错误"),
            Map.entry("packages", "规则包"),
            Map.entry("severity", "严重程度"),
            Map.entry("priority", "优先级"),
            Map.entry("rule", "规则"),
            Map.entry("location", "位置"),
            Map.entry("message", "说明"),
            Map.entry("none", "无。"),
            Map.entry("svnFailed", "无法进行 SVN 变更审查：{0}")),
        "ja", Map.ofEntries(
            Map.entry("title", "LorlaTo レビューレポート"),
            Map.entry("project", "プロジェクト"),
            Map.entry("request", "レビュー"),
            Map.entry("engine", "エンジン"),
            Map.entry("status", "状態"),
            Map.entry("quality", "解析品質"),
            Map.entry("coverage", "カバレッジ"),
            Map.entry("coverageText", "{0} ファイルを走査、{1} 件失敗、{2} 件スキップ。{3} ルールを実行、{4} 件スキップ"),
            Map.entry("counts", "表示 {0} 件、抑制 {1} 件、検出総数 {2} 件"),
            Map.entry("verdict", "判定"),
            Map.entry("PASSED", "合格：リスクは見つかりませんでした"),
            Map.entry("FINDINGS", "確認が必要な指摘があります"),
            Map.entry("INCOMPLETE", "不完全なレビュー：リスクについては判断できません"),
            Map.entry("findings", "指摘"),
            Map.entry("resolved", "変更で解消された指摘"),
            Map.entry("errors", "エラー"),
            Map.entry("packages", "ルールパッケージ"),
            Map.entry("severity", "重大度"),
            Map.entry("priority", "優先度"),
            Map.entry("rule", "ルール"),
            Map.entry("location", "場所"),
            Map.entry("message", "メッセージ"),
            Map.entry("none", "なし。"),
            Map.entry("svnFailed", "SVN 変更レビューを実行できません：{0}")));

    private Texts() {
    }

    /** en, zh or ja for a language tag such as zh-CN; anything else is en. */
    static String language(String tag) {
        String lang = tag == null ? "en" : tag.toLowerCase().split("[-_]")[0];
        return TEXTS.containsKey(lang) ? lang : "en";
    }

    static String get(String language, String key, Object... args) {
        String text = TEXTS.get(language(language)).getOrDefault(key, key);
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /** Fills {name} placeholders from a map. */
    static String fill(String template, Map<String, Object> values) {
        if (template == null) {
            return null;
        }
        String out = template;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return out;
    }
}
