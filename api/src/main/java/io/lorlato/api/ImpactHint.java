/*
 * Plain data naming a changed member in a file, its known callers with file, line, calling member
 * and match basis, and free-text unknowns.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Known callers of a changed member. */
public class ImpactHint {
    public String path;
    public String member;
    public List<Caller> callers = new ArrayList<>();
    public List<String> unknowns = new ArrayList<>();

    public static class Caller {
        public String path;
        public int line;
        public String member;
        public String basis;
    }
}
