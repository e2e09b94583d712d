package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A rule of an active package with its declared and effective settings. */
public class RuleInfo {
    public String id;
    public String ruleVersion;
    public String title;
    public String status;
    public boolean enabled;
    public boolean effectiveEnabled;
    public Severity severity;
    public Severity effectiveSeverity;
    public Finding.ConfidenceBand confidenceBand;
    public String detectorId;
    public String detectorVersion;
    public String packageId;
    public String packageVersion;
    public String sourceFile;
    public List<String> scopeInclude = new ArrayList<>();
    public List<String> scopeExclude = new ArrayList<>();
    /** Field name to the configuration layer its effective value comes from. */
    public Map<String, String> valueSources = new LinkedHashMap<>();
    public boolean protectedRule;
}
