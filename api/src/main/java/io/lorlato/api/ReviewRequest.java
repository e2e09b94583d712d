package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The params of {@code review/run}. Empty {@code paths} reviews the whole project. */
public class ReviewRequest {
    public String protocolVersion;
    public String requestId;
    public String projectId;
    public ReviewMode mode;
    public String locale;
    public List<String> paths = new ArrayList<>();
    public boolean includeUnsavedBuffers;
    public boolean includeImpact;
    /** Editor contents that replace the files on disk. */
    public List<BufferSnapshot> buffers = new ArrayList<>();
    /** Echoed in the result so the caller can match it to the content it sent. */
    public Long documentVersion;

    public static class BufferSnapshot {
        public String path;
        public String text;
        public long stamp;

        public BufferSnapshot() {
        }

        public BufferSnapshot(String path, String text, long stamp) {
            this.path = path;
            this.text = text;
            this.stamp = stamp;
        }
    }

    /** The project as the IDE sees it; paths are absolute or relative to {@code root}. */
    public static class ProjectDescriptor {
        public String root;
        public String origin;
        public String encoding;
        /** Longest path first; unset when every root uses {@link #encoding}. */
        public Map<String, String> encodingsByPath;
        public String sourceLevel;
        public List<String> sourceRoots = new ArrayList<>();
        public List<String> testSourceRoots = new ArrayList<>();
        public List<String> classpath = new ArrayList<>();
        public String jdkHome;
        /** Rule groups switched off in the IDE; unset when none is. */
        public List<String> disabledRuleGroups;
    }
}
