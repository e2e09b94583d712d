/* Stand-in for the review engine's Bug2Rule part: Java code helpers (member completion, changed members). */
package io.lorlato.cli.bug2rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.NameExpr;

import io.lorlato.cli.JavaSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Parsing helpers over JavaParser, working on the original text by node ranges. */
final class JavaCode {

    /** The member around a selection: its dedented code, the selection inside it, a label. */
    record Member(String code, int start, int end, String label, Set<String> names, int firstLine, int lastLine) {
    }

    private JavaCode() {
    }

    /** The compilation unit of {@code text}, or null when it does not parse. */
    private static CompilationUnit parse(String text) {
        ParseResult<CompilationUnit> r = new JavaParser(new ParserConfiguration()
                .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)).parse(text);
        return r.isSuccessful() ? r.getResult().orElse(null) : null;
    }

    /** The innermost member around {@code [start, end)}, or null when the text does not parse or no member holds it. */
    static Member enclosing(String text, int start, int end) {
        CompilationUnit cu = parse(text);
        if (cu == null) {
            return null;
        }
        int[] lines = JavaSource.lineStarts(text);
        BodyDeclaration<?> best = null;
        for (BodyDeclaration<?> d : cu.findAll(BodyDeclaration.class)) {
            Range r = d.getRange().orElse(null);
            if (r == null || offset(lines, r.begin) > start || offset(lines, r.end) + 1 < end) {
                continue;
            }
            boolean type = d instanceof TypeDeclaration;
            boolean bestType = best instanceof TypeDeclaration;
            if (best == null || (bestType && !type) || (bestType == type && size(lines, d) < size(lines, best))) {
                best = d;
            }
        }
        if (best == null) {
            return null;
        }
        Range r = best.getRange().get();
        int from = lines[r.begin.line - 1];
        int to = r.end.line < lines.length ? lines[r.end.line] : text.length();
        String slice = text.substring(from, to);
        int indent = indent(slice);
        StringBuilder code = new StringBuilder();
        int s = -1;
        int e = -1;
        int pos = from;
        for (String line : slice.split("(?<=\n)", -1)) {
            int cut = Math.min(indent, lead(line));
            if (s < 0 && start < pos + line.length()) {
                s = code.length() + Math.max(0, start - pos - cut);
            }
            if (e < 0 && end <= pos + line.length()) {
                e = code.length() + Math.max(0, end - pos - cut);
            }
            code.append(line.substring(cut));
            pos += line.length();
        }
        Set<String> names = best.findAll(NameExpr.class).stream()
                .map(n -> n.getNameAsString()).collect(Collectors.toCollection(LinkedHashSet::new));
        return new Member(code.toString(), Math.max(s, 0), e < 0 ? code.length() : e, label(best), names,
                r.begin.line, r.end.line);
    }

    /** Field declarations of the file that {@code names} refer to, as a class skeleton; null when none. */
    static String referencedFields(String text, Set<String> names) {
        CompilationUnit cu = parse(text);
        if (cu == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        cu.getPackageDeclaration().ifPresent(p -> sb.append(p.toString().strip()).append('\n'));
        cu.getImports().forEach(i -> sb.append(i.toString().strip()).append('\n'));
        boolean any = false;
        for (TypeDeclaration<?> t : cu.findAll(TypeDeclaration.class)) {
            List<String> fields = new ArrayList<>();
            for (FieldDeclaration f : t.getFields()) {
                if (f.getVariables().stream().anyMatch(v -> names.contains(v.getNameAsString()))) {
                    fields.add("    " + f.toString().strip().replace("\n", "\n    "));
                }
            }
            if (!fields.isEmpty()) {
                any = true;
                sb.append("class ").append(t.getNameAsString()).append(" {\n")
                        .append(String.join("\n", fields)).append("\n}\n");
            }
        }
        return any ? sb.toString() : null;
    }

    /** The fields declared in the Java support files ({path, content}), without initializers, one per line. */
    static String supportFields(JsonNode supportFiles) {
        StringBuilder sb = new StringBuilder();
        for (JsonNode f : supportFiles) {
            CompilationUnit cu = parse(f.path("content").asText(""));
            for (FieldDeclaration d : cu == null ? List.<FieldDeclaration>of() : cu.findAll(FieldDeclaration.class)) {
                FieldDeclaration field = d.clone();
                field.removeComment();
                field.getVariables().forEach(VariableDeclarator::removeInitializer);
                sb.append("\n    ").append(field.toString().replace("\n", " "));
            }
        }
        return sb.toString();
    }

    /**
     * Members that differ between two versions of a file: {label, before, after}; an added or
     * removed member has an empty side. Null when either version does not parse.
     */
    static List<String[]> changedMembers(String before, String after) {
        Map<String, String> old = members(before);
        Map<String, String> now = members(after);
        if (old == null || now == null) {
            return null;
        }
        List<String[]> out = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>(old.keySet());
        keys.addAll(now.keySet());
        for (String k : keys) {
            String b = old.getOrDefault(k, "");
            String a = now.getOrDefault(k, "");
            if (!b.equals(a)) {
                out.add(new String[]{k, b, a});
            }
        }
        return out;
    }

    private static Map<String, String> members(String text) {
        if (text.isEmpty()) {
            return Map.of();
        }
        CompilationUnit cu = parse(text);
        if (cu == null) {
            return null;
        }
        int[] lines = JavaSource.lineStarts(text);
        Map<String, String> out = new LinkedHashMap<>();
        for (BodyDeclaration<?> d : cu.findAll(BodyDeclaration.class)) {
            Range r = d.getRange().orElse(null);
            if (r != null && !(d instanceof TypeDeclaration)) {
                int to = r.end.line < lines.length ? lines[r.end.line] : text.length();
                out.merge(label(d), dedent(text.substring(lines[r.begin.line - 1], to)), String::concat);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static String label(BodyDeclaration<?> d) {
        String owner = d.findAncestor(TypeDeclaration.class).map(t -> t.getNameAsString() + ".").orElse("");
        if (d instanceof CallableDeclaration<?> c) {
            return owner + c.getNameAsString() + "(" + c.getParameters().stream()
                    .map(p -> p.getType().asString()).collect(Collectors.joining(", ")) + ")";
        }
        if (d instanceof FieldDeclaration f) {
            return owner + f.getVariables().stream().map(VariableDeclarator::getNameAsString)
                    .collect(Collectors.joining(", "));
        }
        if (d instanceof TypeDeclaration<?> t) {
            return owner + t.getNameAsString();
        }
        return owner + "{initializer}";
    }

    private static String dedent(String text) {
        int indent = indent(text);
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("(?<=\n)", -1)) {
            sb.append(line.substring(Math.min(indent, lead(line))));
        }
        return sb.toString();
    }

    private static int indent(String text) {
        int min = Integer.MAX_VALUE;
        for (String line : text.split("\n")) {
            if (!line.isBlank()) {
                min = Math.min(min, lead(line));
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /** Spaces and tabs at the start of a line. */
    private static int lead(String line) {
        int i = 0;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
            i++;
        }
        return i;
    }

    private static int offset(int[] lines, Position p) {
        return lines[p.line - 1] + p.column - 1;
    }

    private static int size(int[] lines, Node n) {
        Range r = n.getRange().get();
        return offset(lines, r.end) - offset(lines, r.begin);
    }
}
