/*
 * Plain data for one rule result as it travels over the protocol: which rule, package and detector
 * produced it, its message, severity and confidence, where it points, the evidence behind it, and
 * how suppression and merging bear on it. It has no behavior; callers fill and read the public
 * fields directly.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One rule result. Shown when {@code effective} and not {@code mergedInto} another finding. */
public class Finding {
    public enum ConfidenceBand {HIGH, MEDIUM, LOW}

    public String resultId;
    public String fingerprint;
    public String ruleId;
    public String ruleVersion;
    public String packageId;
    public String packageVersion;
    public String detectorId;
    public String detectorVersion;
    public String title;
    public Message message;
    public Severity severity;
    public String reviewPriority;
    public String priorityPolicy;
    public String businessVerdict;
    public ConfidenceBand confidenceBand;
    public ReviewResult.AnalysisQuality analysisQuality;
    public String path;
    public Location primaryLocation;
    public Integer primaryElementIndex;
    /**
     * Collections start empty rather than null; under ProtocolJson's mapper a JSON null leaves
     * them at this default.
     */
    public List<Location> relatedLocations = new ArrayList<>();
    public String containerSignature;
    public SourceRange containerRange;
    /**
     * LinkedHashMap keeps the evidence keys in insertion order when serialized.
     */
    public Map<String, Object> evidence = new LinkedHashMap<>();
    public List<EvidenceSource> evidenceSources = new ArrayList<>();
    public Suppression suppression;
    public boolean effective;
    public String mergedInto;

    public static class Message {
        public String summary;
        public String explanation;
        public String suggestion;
    }

    public static class Suppression {
        public String kind;
        public String status;
        public String reason;
        public String source;
    }
}
