package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Outcome of validating, testing, activating or rolling back a rule package. */
public class ValidationReport {
    /** The stage the check reached (or failed in). */
    public enum Stage {STRUCTURE, SCHEMA, SEMANTICS, TESTS, ACTIVATION, ROLLBACK}

    public boolean ok;
    public Stage stage;
    public List<Issue> issues = new ArrayList<>();
    public List<String> developmentRequests = new ArrayList<>();
    public List<RuleTestReport> testReports = new ArrayList<>();

    public static class Issue {
        public String code;
        public String message;
        public String path;

        @Override
        public String toString() {
            return code + ": " + message + (path == null ? "" : " (" + path + ")");
        }
    }
}
