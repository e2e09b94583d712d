package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The answer to {@code review/run}. */
public class ReviewResult {
    public enum Status {COMPLETE, PARTIAL, FAILED}

    public enum AnalysisQuality {FULL, DEGRADED}

    public Status status;
    public AnalysisQuality analysisQuality;
    /** Echo of the request's document version, when it had one. */
    public Long documentVersion;
    public Coverage coverage = new Coverage();
    public int rawFindingCount;
    public int effectiveFindingCount;
    public int suppressedFindingCount;
    public List<Finding> findings = new ArrayList<>();
    /** Change reviews: findings of the BASE side that the snapshot no longer has. */
    public List<Finding> resolvedFindings = new ArrayList<>();
    /** Indexes into {@link #resolvedFindings}, one group per resolved risk. */
    public List<List<Integer>> resolvedGroups = new ArrayList<>();
    public List<ReviewError> errors = new ArrayList<>();
    public List<TestHint> testHints = new ArrayList<>();
    public List<ImpactHint> impact = new ArrayList<>();
    public RuleSet rules;

    /** Whether "no risk found" may be stated: a complete, full-quality review without errors or findings. */
    public boolean noRiskStatementAllowed() {
        return status == Status.COMPLETE && analysisQuality == AnalysisQuality.FULL && errors.isEmpty()
            && (coverage == null || coverage.filesFailed == 0) && effectiveFindingCount == 0;
    }

    /** The rule set the review ran with. */
    public static class RuleSet {
        public List<PackageRef> packages = new ArrayList<>();
        public List<RuleRef> rules = new ArrayList<>();
    }

    public static class PackageRef {
        public String packageId;
        public String packageVersion;
        public String trust;
    }

    public static class RuleRef {
        public String id;
        public boolean enabled;
        /** Field name to the layer that last set it, e.g. {@code "enabled" -> "user"}. */
        public Map<String, String> changedBy;
    }
}
