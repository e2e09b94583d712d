package io.lorlato.api.protocol;

import io.lorlato.api.ReviewRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Params and results of the protocol methods other than {@code review/run}. */
public final class Messages {

    private Messages() {
    }

    /** {@code initialize} params. */
    public static class InitializeParams {
        public String protocolVersion;
        public String clientName;
        public String clientVersion;
        public String locale;
    }

    public static class InitializeResult {
        public String engineVersion;
        public String protocolVersion;
    }

    /** Params of the methods that only name a project. */
    public static class ProjectRef {
        public String projectId;

        public ProjectRef() {
        }

        public ProjectRef(String projectId) {
            this.projectId = projectId;
        }
    }

    /** {@code project/open} params. */
    public static class ProjectOpenParams {
        public String projectId;
        public String root;
        public ReviewRequest.ProjectDescriptor project;
        /** Watch the rule files and send {@code rules/changed}. */
        public boolean watchRules;
        public boolean trusted;
    }

    public static class ProjectOpenResult {
        public List<String> warnings = new ArrayList<>();
    }

    /** {@code rules/changed} notification. */
    public static class RulesChanged {
        public String projectId;
        public List<String> affectedRuleIds = new ArrayList<>();
        public String reason;
    }

    /** {@code $/progress} notification for the review with {@code requestId}. */
    public static class Progress {
        public String requestId;
        public String phase;
        public int done;
        public int total;
        public String message;
    }

    /** {@code report/render} params: renders the review with {@code requestId}. */
    public static class ReportRenderParams {
        public String projectId;
        public String requestId;
        public String projectName;
        public String locale;
    }

    public static class ReportRenderResult {
        public String html;
        /** PASSED, FINDINGS or INCOMPLETE. */
        public String verdict;
        public String digest;
    }

    /** {@code feedback/record} params. */
    public static class FeedbackParams {
        public String projectId;
        public String fingerprint;
        public String ruleId;
        public String ruleVersion;
        public String path;
        public String classification;
        public String author;
    }

    /** {@code suppression/inlineText} params; the result's {@code data.text} is the comment. */
    public static class InlineSuppressionParams {
        public String ruleId;
        public String reason;
        /** Expiry date {@code yyyy-MM-dd}, or null. */
        public String until;
    }

    /** {@code rules/activate} and {@code rules/rollback} params. */
    public static class ActivateParams {
        public String projectId;
        public String packageId;
        public String packageVersion;
        public String reason;
    }

    /** {@code rules/validate}, {@code rules/test} and {@code rules/import} params. */
    public static class RulePackageParams {
        public String projectId;
        public String path;
        public boolean localDraft;
        public boolean activate;
    }

    /** {@code bug2rule/validate} and {@code bug2rule/save} params. */
    public static class Bug2RuleStepParams {
        public String projectId;
        public String caseId;
        public String actor;
        public boolean activate;
    }

    /** Result of methods without a typed answer: a verdict, a message and free-form data. */
    public static class GenericResult {
        public boolean ok;
        public String message;
        public Map<String, Object> data = new LinkedHashMap<>();
    }
}
