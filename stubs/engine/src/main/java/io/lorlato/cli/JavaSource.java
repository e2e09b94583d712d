/* Stand-in for the review engine: one parsed Java source text with offset/line helpers. */
package io.lorlato.cli;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.InitializerDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.ObjectCreationExpr;

import io.lorlato.api.SourceRange;

import java.util.ArrayList;
import java.util.List;

/**
 * A Java text parsed with JavaParser. Whole compilation units parse as they are; a bare member or
 * statement list (a Bug2Rule snippet) is wrapped in a class (and method) on the first line, with
 * the fields it reads from its support files declared in that class after it, and every offset is
 * reported against the original text.
 */
public final class JavaSource {
    private static final String[][] WRAPPERS = {{"", "", ""},
        {"class __Snippet__ {", "", "\n}"},
        {"class __Snippet__ { void __snippet__() {", "\n}", "\n}"}};

    public final String path;
    public final String text;
    public final CompilationUnit unit;
    /** The text as parsed: a snippet with its wrapper and fields. */
    public final String parsed;
    private final int shift;
    private final int[] parsedLines;
    private final int[] lines;

    private JavaSource(String path, String text, CompilationUnit unit, String parsed, int shift) {
        this.path = path;
        this.text = text;
        this.unit = unit;
        this.parsed = parsed;
        this.shift = shift;
        this.parsedLines = lineStarts(parsed);
        this.lines = lineStarts(text);
    }

    /** Parses {@code text}; throws IllegalArgumentException with the parser's problem when it is no Java. */
    public static JavaSource parse(String path, String text, String sourceLevel) {
        return parse(path, text, sourceLevel, "");
    }

    /** Parses {@code text}, a snippet with {@code fields} (field declarations) in its wrapping class. */
    public static JavaSource parse(String path, String text, String sourceLevel, String fields) {
        ParserConfiguration config = new ParserConfiguration().setLanguageLevel(level(sourceLevel));
        String problem = null;
        for (String[] w : WRAPPERS) {
            String parsed = w[0] + text + w[1] + (w[0].isEmpty() ? "" : fields) + w[2];
            ParseResult<CompilationUnit> r = new JavaParser(config).parse(parsed);
            if (r.isSuccessful() && r.getResult().isPresent()) {
                return new JavaSource(path, text, r.getResult().get(), parsed, w[0].length());
            }
            if (problem == null) {
                problem = r.getProblems().isEmpty() ? "cannot parse" : r.getProblem(0).getVerboseMessage();
            }
        }
        throw new IllegalArgumentException(problem);
    }

    private static ParserConfiguration.LanguageLevel level(String sourceLevel) {
        try {
            String v = sourceLevel == null ? "17" : sourceLevel.startsWith("1.") ? sourceLevel.substring(2) : sourceLevel;
            int n = Math.min(Integer.parseInt(v), 21);
            return ParserConfiguration.LanguageLevel.valueOf("JAVA_" + (n < 5 ? "1_" + n : n));
        } catch (IllegalArgumentException e) {
            return ParserConfiguration.LanguageLevel.JAVA_17;
        }
    }

    /** Offsets where lines start; a line ends at \n, \r\n or \r, as for JavaParser. */
    public static int[] lineStarts(String s) {
        List<Integer> starts = new ArrayList<>(List.of(0));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 >= s.length() || s.charAt(i + 1) != '\n'))) {
                starts.add(i + 1);
            }
        }
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }

    private int offset(Position p) {
        return Math.max(0, parsedLines[Math.min(p.line, parsedLines.length) - 1] + p.column - 1 - shift);
    }

    /** Start (inclusive) and end (exclusive) offset of a node in the original text. */
    public int[] span(Node n) {
        var r = n.getRange().orElseThrow();
        return new int[] {offset(r.begin), Math.min(text.length(), offset(r.end) + 1)};
    }

    /** 1-based line of an offset. */
    public int line(int offset) {
        int lo = 0;
        int hi = lines.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lines[mid] <= offset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo + 1;
    }

    public SourceRange range(int start, int end) {
        SourceRange r = new SourceRange();
        r.startOffset = start;
        r.endOffset = end;
        r.startLine = line(start);
        r.startColumn = start - lines[r.startLine - 1] + 1;
        r.endLine = line(end);
        r.endColumn = end - lines[r.endLine - 1] + 1;
        return r;
    }

    public SourceRange range(Node n) {
        int[] s = span(n);
        return range(s[0], s[1]);
    }

    /** The text of a 1-based line without its line break. */
    public String lineText(int line) {
        int start = lines[line - 1];
        int end = line < lines.length ? lines[line] : text.length();
        return text.substring(start, end).replaceAll("[\r\n]+$", "");
    }

    public int lineCount() {
        return lines.length;
    }

    /** The enclosing member (method, constructor, field, initializer) of a node, or null. */
    public static BodyDeclaration<?> container(Node n) {
        for (Node p = n.getParentNode().orElse(null); p != null; p = p.getParentNode().orElse(null)) {
            if (p instanceof CallableDeclaration<?> || p instanceof FieldDeclaration
                || p instanceof InitializerDeclaration) {
                return (BodyDeclaration<?>) p;
            }
        }
        return null;
    }

    /** {@code pkg.Outer$Inner#name(Type,Type)} of a member; anonymous classes add {@code $1}-style parts after it. */
    public String signature(BodyDeclaration<?> member) {
        StringBuilder types = new StringBuilder();
        Node outer = member;
        for (Node p = member.getParentNode().orElse(null); p != null; p = p.getParentNode().orElse(null)) {
            if (p instanceof TypeDeclaration<?> t && !"__Snippet__".equals(t.getNameAsString())) {
                types.insert(0, types.isEmpty() ? t.getNameAsString() : t.getNameAsString() + "$");
            } else if (p instanceof ObjectCreationExpr) {
                BodyDeclaration<?> enclosing = container(p);
                if (enclosing != null) {
                    return signature(enclosing) + "$1#" + name(member);
                }
            }
            outer = p;
        }
        String pkg = outer instanceof CompilationUnit cu
            ? cu.getPackageDeclaration().map(d -> d.getNameAsString() + ".").orElse("") : "";
        return pkg + types + "#" + name(member);
    }

    private static String name(BodyDeclaration<?> member) {
        if (member instanceof CallableDeclaration<?> c) {
            StringBuilder sb = new StringBuilder(c.getNameAsString()).append('(');
            for (Parameter p : c.getParameters()) {
                sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ",").append(p.getTypeAsString())
                    .append(p.isVarArgs() ? "..." : "");
            }
            return sb.append(')').toString();
        }
        if (member instanceof FieldDeclaration f) {
            return f.getVariables().stream().map(VariableDeclarator::getNameAsString)
                .reduce((a, b) -> a + "," + b).orElse("");
        }
        return ((InitializerDeclaration) member).isStatic() ? "<clinit>" : "<init>";
    }
}
