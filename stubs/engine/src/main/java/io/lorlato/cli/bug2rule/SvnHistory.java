/* Stand-in for the review engine's Bug2Rule part: SVN history and revision changes through the svn client. */
package io.lorlato.cli.bug2rule;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.protocol.RpcException;
import io.lorlato.cli.Svn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** {@code svn log -v --xml} of a working-copy path and the code of a revision's changes. */
final class SvnHistory {

    private static final int MAX_FILE = 256 * 1024;

    private SvnHistory() {
    }

    /** Up to {@code limit} log entries of {@code target}, newest first. */
    static List<Map<String, Object>> log(Path dir, Path target, int limit) {
        Document log = xml(svn(dir, "log", "-v", "--xml", "-r", "HEAD:1", "-l", String.valueOf(limit),
                target.toString()));
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Element e : elements(log.getDocumentElement(), "logentry")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("revision", e.getAttribute("revision"));
            m.put("author", text(e, "author"));
            m.put("date", text(e, "date"));
            m.put("message", text(e, "msg"));
            List<String> files = new ArrayList<>();
            for (Element p : elements(e, "path")) {
                files.add(p.getAttribute("action") + " " + p.getTextContent());
            }
            m.put("files", files);
            entries.add(m);
        }
        return entries;
    }

    /**
     * The changes of {@code revision} under {@code target} (all of the revision when none is under
     * it): per file the code before and after, narrowed to the changed members for Java files.
     */
    static Map<String, Object> revision(Path dir, Path target, String revision) {
        long rev;
        try {
            rev = Long.parseLong(revision.startsWith("r") ? revision.substring(1) : revision);
        } catch (NumberFormatException e) {
            throw new RpcException(ErrorCode.INVALID_PARAMS, "not a revision: " + revision);
        }
        Element info = first(xml(svn(dir, "info", "--xml", target.toString())).getDocumentElement(), "entry");
        String root = text(info, "root");
        String scope = text(info, "relative-url").replaceFirst("^\\^", "");
        Element entry = first(xml(svn(dir, "log", "-v", "--xml", "-r", String.valueOf(rev), root))
                .getDocumentElement(), "logentry");
        List<Element> paths = new ArrayList<>();
        for (Element p : elements(entry, "path")) {
            if (!"dir".equals(p.getAttribute("kind"))) {
                paths.add(p);
            }
        }
        boolean scoped = paths.stream().anyMatch(p -> under(p.getTextContent(), scope));
        List<Map<String, Object>> changes = new ArrayList<>();
        List<Map<String, Object>> support = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        notes.add("r" + rev + " by " + text(entry, "author") + " (" + text(entry, "date") + "): "
                + paths.size() + " changed file(s).");
        for (Element p : paths) {
            String path = p.getTextContent();
            String action = p.getAttribute("action");
            String before = action.equals("A") && p.getAttribute("copyfrom-path").isEmpty() ? ""
                    : cat(dir, root, p.getAttribute("copyfrom-path").isEmpty() ? path : p.getAttribute("copyfrom-path"),
                    p.getAttribute("copyfrom-rev").isEmpty() ? rev - 1 : Long.parseLong(p.getAttribute("copyfrom-rev")));
            String after = action.equals("D") ? "" : cat(dir, root, path, rev);
            if (before == null || after == null) {
                notes.add(path + ": skipped (binary or larger than " + MAX_FILE + " bytes).");
                continue;
            }
            if (scoped && !under(path, scope)) {
                support.add(Map.of("path", path, "content", after));
                continue;
            }
            String kind = switch (action) {
                case "A" -> "ADDED";
                case "D" -> "DELETED";
                case "R" -> "REPLACED";
                default -> "MODIFIED";
            };
            List<String[]> members = path.endsWith(".java") && !before.isEmpty() && !after.isEmpty()
                    ? JavaCode.changedMembers(before, after) : null;
            if (members == null || members.isEmpty()) {
                changes.add(change(path, kind, before, after));
                continue;
            }
            for (String[] m : members) {
                changes.add(change(path + " " + m[0], kind, m[1], m[2]));
            }
            support.add(Map.of("path", path, "content", after));
            notes.add(path + ": narrowed to the " + members.size() + " changed member(s).");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("changes", changes);
        out.put("supportFiles", support);
        out.put("notes", notes);
        return out;
    }

    private static Map<String, Object> change(String label, String kind, String before, String after) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("label", label);
        c.put("kind", kind);
        c.put("before", Map.of("code", before));
        c.put("after", Map.of("code", after));
        return c;
    }

    private static boolean under(String path, String scope) {
        return scope.isEmpty() || scope.equals("/") || path.equals(scope) || path.startsWith(scope + "/");
    }

    /** The text of {@code path} at {@code rev}, or null when it is binary or too large. */
    private static String cat(Path dir, String root, String path, long rev) {
        if (rev < 1) {
            return "";
        }
        String text = svn(dir, "cat", "-r", String.valueOf(rev), root + path + "@" + rev);
        return text.length() > MAX_FILE || text.indexOf('\0') >= 0 ? null : text;
    }

    private static String svn(Path dir, String... args) {
        Svn.Result r = Svn.run(dir, args);
        if (r.exitCode() == -1) {
            throw new RpcException(ErrorCode.INTERNAL_ERROR, r.err());
        }
        if (!r.ok()) {
            throw new RpcException(ErrorCode.INVALID_REQUEST, "svn " + args[0] + " failed: " + r.err());
        }
        return r.out();
    }

    private static Document xml(String text) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RpcException(ErrorCode.INTERNAL_ERROR, "unreadable svn output: " + e.getMessage());
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    private static Element first(Element parent, String tag) {
        List<Element> all = elements(parent, tag);
        if (all.isEmpty()) {
            throw new RpcException(ErrorCode.NOT_FOUND, "no svn " + tag);
        }
        return all.get(0);
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
