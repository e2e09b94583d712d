/*
 * Plain data answering rules/status for one project: the active packages, installed copies in
 * history, each rule with its settings, and the last update attempt.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** The answer to {@code rules/status}. */
public class RulesStatus {
    public String projectId;
    public List<PackageInfo> active = new ArrayList<>();
    /** Installed package copies. */
    public List<PackageInfo> history = new ArrayList<>();
    public List<RuleInfo> rules = new ArrayList<>();
    public LastUpdate lastUpdate;

    public static class PackageInfo {
        public String packageId;
        public String packageVersion;
        public String trust;
        public int ruleCount;
        public String installedAt;
        public String location;
        public String manifestDigest;
    }

    public static class LastUpdate {
        public String state;
        public String message;
        /** ISO-8601 time. */
        public String at;
        /**
         * The validation report of the last update, giving the stage it reached and the issues it
         * found.
         */
        public ValidationReport report;
    }
}
