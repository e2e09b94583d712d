/*
 * Plain data for one rule's fixture run: an overall passed flag, a tally per outcome, and one
 * CaseResult per case with its kind, status, message and listed differences.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Test results of one rule against its fixtures. */
public class RuleTestReport {
    public String ruleId;
    public String ruleVersion;
    public boolean passed;
    public int passedCount;
    public int failedCount;
    public int skippedCount;
    public int errorCount;
    public List<CaseResult> cases = new ArrayList<>();

    public static class CaseResult {
        public String id;
        public String kind;
        public String status;
        public String message;
        public List<String> differences = new ArrayList<>();
    }
}
