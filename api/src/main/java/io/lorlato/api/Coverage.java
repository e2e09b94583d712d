package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** What a review covered: file and rule counts plus the status of each file. */
public class Coverage {
    public int filesScanned;
    public int filesFailed;
    public int filesSkipped;
    public int filesExcluded;
    public int rulesExecuted;
    public int rulesSkipped;
    public List<FileCoverage> files = new ArrayList<>();

    public static class FileCoverage {
        public enum Status {SCANNED, FAILED, SKIPPED, EXCLUDED}

        public String path;
        public Status status;
    }
}
