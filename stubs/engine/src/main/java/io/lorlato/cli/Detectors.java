/* Stand-in for the review engine: the Java detectors that rules name. */
package io.lorlato.cli;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.InitializerDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.LiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.TypePatternExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.TextBlockLiteralExpr;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.WhileStmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * The detectors by id. A detector finds {@link Hit}s in a parsed file with the parameters of a
 * rule (merged over the detector's defaults); {@link #run} turns them into rule hits.
 */
public final class Detectors {

    /** One place a detector reports: offsets in the file's text, its 1-based line, the node and its evidence. */
    public static final class Hit {
        public final int start;
        public final int end;
        public final int line;
        public final Node node;
        public final Integer elementIndex;
        /** A second place (offsets) that explains the hit, e.g. the first read of a duplicate; may be null. */
        public final int[] related;
        public final String relatedLabel;
        /** Detector evidence; {@code symbolDisplay} is the exact text of [start, end). */
        public final Map<String, Object> evidence = new LinkedHashMap<>();

        Hit(JavaSource src, Node node, Integer elementIndex, Node related, String relatedLabel) {
            int[] span = src.span(node);
            this.start = span[0];
            this.end = span[1];
            this.line = src.line(start);
            this.node = node;
            this.elementIndex = elementIndex;
            this.related = related == null ? null : src.span(related);
            this.relatedLabel = relatedLabel;
            evidence.put("symbolDisplay", src.text.substring(start, end));
        }
    }

    /**
     * A detector: its id, version, parameter defaults, the allowed values of string and list parameters
     * (unlisted parameters take any value of the default's type), and the search.
     */
    public record Detector(String id, String version, Map<String, Object> defaults, Map<String, List<String>> allowed,
            BiFunction<JavaSource, Map<String, Object>, List<Hit>> find) {
    }

    private static final Map<String, Detector> ALL = new LinkedHashMap<>();

    static {
        Map<String, Object> array = new LinkedHashMap<>();
        array.put("minElements", 2);
        array.put("ignoreLiterals", true);
        array.put("referenceKinds", List.of("LOCAL_VARIABLE", "PARAMETER"));
        array.put("elementMode", "DIRECT_ONLY");
        for (Detector d : List.of(
                new Detector("java.array-duplicate-reference", "1.0.0", array,
                    Map.of("referenceKinds", List.of("LOCAL_VARIABLE", "PARAMETER", "FIELD"),
                        "elementMode", List.of("DIRECT_ONLY", "UNWRAP_CASTS")), Detectors::arrayDuplicateReference),
                new Detector("java.string-concat-in-loop", "1.0.0", Map.of("types", List.of("String")), Map.of(),
                    Detectors::stringConcatInLoop),
                new Detector("java.concatenated-command", "1.0.0", Map.of("methods", List.of("executeQuery",
                    "executeUpdate", "executeLargeUpdate", "execute", "prepareStatement", "prepareCall", "addBatch",
                    "createQuery", "createNativeQuery", "exec")), Map.of(), Detectors::concatenatedCommand))) {
            ALL.put(d.id(), d);
        }
    }

    private Detectors() {
    }

    public static Detector get(String id) {
        return ALL.get(id);
    }

    public static List<Detector> all() {
        return List.copyOf(ALL.values());
    }

    /** The rule's parameters over the detector defaults. */
    public static Map<String, Object> parameters(Detector d, RuleDef rule) {
        Map<String, Object> p = new LinkedHashMap<>(d.defaults());
        if (rule.parameters != null) {
            p.putAll(rule.parameters);
        }
        return p;
    }

    /** Problems with a rule's parameters for its detector; empty when they are fine. */
    public static List<String> check(Detector d, Map<String, Object> params) {
        List<String> out = new ArrayList<>();
        params.forEach((name, value) -> {
            Object def = d.defaults().get(name);
            List<String> allowed = d.allowed().get(name);
            if (!d.defaults().containsKey(name)) {
                out.add("unknown parameter " + name + " for detector " + d.id());
            } else if (value == null || (def instanceof Number) != (value instanceof Number)
                || (def instanceof Boolean) != (value instanceof Boolean)
                || (def instanceof List) != (value instanceof List)
                || (def instanceof String) != (value instanceof String)) {
                out.add("parameter " + name + " has the wrong type: " + value);
            } else if (allowed != null) {
                for (Object v : value instanceof List<?> l ? l : List.of(value)) {
                    if (!allowed.contains(String.valueOf(v))) {
                        out.add("parameter " + name + " does not allow " + v + " (allowed: " + allowed + ")");
                    }
                }
            }
        });
        return out;
    }

    /** Runs one rule's detector on a parsed file; an unknown detector finds nothing. */
    public static List<Hit> run(RuleDef rule, JavaSource src) {
        Detector d = rule.detector == null ? null : get(rule.detector.id);
        return d == null ? List.of() : d.find().apply(src, parameters(d, rule));
    }

    /** Parses {@code text} (a file, a member or statements, with the fields it reads) and runs the rule on it. */
    public static List<Hit> run(RuleDef rule, String path, String text, String fields) {
        return run(rule, JavaSource.parse(path, text, null, fields));
    }

    // ------------------------------------------------------------------ helpers

    private static Expression unwrap(Expression e) {
        while (e instanceof EnclosedExpr || e instanceof CastExpr) {
            e = e instanceof EnclosedExpr en ? en.getInner() : ((CastExpr) e).getExpression();
        }
        return e;
    }

    private static boolean before(Node a, Node b) {
        return a.getBegin().isPresent() && b.getBegin().isPresent() && a.getBegin().get().isBefore(b.getBegin().get());
    }

    /** The local variable declaration of {@code name} visible in {@code scope} before {@code use}, or null. */
    private static Node localDeclaration(Node scope, String name, Node use) {
        for (VariableDeclarator v : scope.findAll(VariableDeclarator.class)) {
            if (v.getNameAsString().equals(name) && !(v.getParentNode().orElse(null) instanceof FieldDeclaration)
                && before(v, use)) {
                return v;
            }
        }
        for (TypePatternExpr p : scope.findAll(TypePatternExpr.class)) {
            if (p.getNameAsString().equals(name) && before(p, use)) {
                return p;
            }
        }
        return null;
    }

    /** The declaration a simple name refers to: a parameter, a local variable, a field; null if unknown. */
    private static Node declaration(NameExpr n) {
        String name = n.getNameAsString();
        for (Node p = n.getParentNode().orElse(null); p != null; p = p.getParentNode().orElse(null)) {
            List<Parameter> params = p instanceof CallableDeclaration<?> c ? c.getParameters()
                : p instanceof LambdaExpr l ? l.getParameters() : List.of();
            for (Parameter param : params) {
                if (param.getNameAsString().equals(name)) {
                    return param;
                }
            }
            if (p instanceof CatchClause c && c.getParameter().getNameAsString().equals(name)) {
                return c.getParameter();
            }
            if (p instanceof CallableDeclaration<?> || p instanceof InitializerDeclaration || p instanceof LambdaExpr) {
                Node local = localDeclaration(p, name, n);
                if (local != null) {
                    return local;
                }
            }
            if (p instanceof TypeDeclaration<?> t && t.getFieldByName(name).isPresent()) {
                return t.getFieldByName(name).get().getVariables().stream()
                    .filter(v -> v.getNameAsString().equals(name)).findFirst().orElse(null);
            }
        }
        return null;
    }

    private static String kind(Node declaration) {
        if (declaration == null) {
            return "UNKNOWN";
        }
        if (declaration instanceof Parameter p) {
            return p.getParentNode().orElse(null) instanceof CatchClause ? "LOCAL_VARIABLE" : "PARAMETER";
        }
        return declaration.getParentNode().orElse(null) instanceof FieldDeclaration ? "FIELD" : "LOCAL_VARIABLE";
    }

    private static String type(Node declaration) {
        if (declaration instanceof Parameter p) {
            return p.getTypeAsString();
        }
        return declaration instanceof VariableDeclarator v ? v.getTypeAsString() : null;
    }

    private static int integer(Object o) {
        return o instanceof Number n ? n.intValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object o) {
        return o instanceof List<?> l ? (List<String>) l : List.of();
    }

    // ------------------------------------------------------------------ detectors

    /** An array initializer that reads the same local variable or parameter twice. */
    private static List<Hit> arrayDuplicateReference(JavaSource src, Map<String, Object> params) {
        List<Hit> hits = new ArrayList<>();
        boolean unwrap = "UNWRAP_CASTS".equals(params.get("elementMode"));
        List<String> kinds = strings(params.get("referenceKinds"));
        for (ArrayInitializerExpr init : src.unit.findAll(ArrayInitializerExpr.class)) {
            List<Expression> values = init.getValues();
            if (values.size() < integer(params.get("minElements"))) {
                continue;
            }
            Map<String, Integer> seen = new HashMap<>();
            for (int i = 0; i < values.size(); i++) {
                Expression e = unwrap ? unwrap(values.get(i)) : values.get(i);
                String key = null;
                String kind = null;
                if (e instanceof NameExpr n) {
                    kind = kind(declaration(n));
                    key = kinds.contains(kind) ? "name:" + n.getNameAsString() : null;
                } else if (e instanceof LiteralExpr && !Boolean.TRUE.equals(params.get("ignoreLiterals"))) {
                    kind = "LITERAL";
                    key = "literal:" + e;
                }
                if (key == null) {
                    continue;
                }
                Integer first = seen.putIfAbsent(key, i);
                if (first != null) {
                    Hit h = new Hit(src, e, i, values.get(first), "first read");
                    h.evidence.put("referenceKind", kind);
                    h.evidence.put("element", i + 1);
                    h.evidence.put("firstElement", first + 1);
                    h.evidence.put("firstLine", src.line(h.related[0]));
                    hits.add(h);
                }
            }
        }
        return hits;
    }

    /** A String variable declared outside a loop and extended with + inside it. */
    private static List<Hit> stringConcatInLoop(JavaSource src, Map<String, Object> params) {
        List<Hit> hits = new ArrayList<>();
        for (AssignExpr a : src.unit.findAll(AssignExpr.class)) {
            Node loop = loop(a);
            if (loop == null || !(a.getTarget() instanceof NameExpr target)) {
                continue;
            }
            boolean appends = a.getOperator() == AssignExpr.Operator.PLUS
                || (a.getOperator() == AssignExpr.Operator.ASSIGN && a.getValue() instanceof BinaryExpr b
                    && b.getOperator() == BinaryExpr.Operator.PLUS && leftmost(b) instanceof NameExpr l
                    && l.getNameAsString().equals(target.getNameAsString()));
            Node decl = appends ? declaration(target) : null;
            if (decl != null && strings(params.get("types")).contains(type(decl)) && !decl.isDescendantOf(loop)) {
                Hit h = new Hit(src, a, null, decl, "declared");
                h.evidence.put("symbol", target.getNameAsString());
                h.evidence.put("loop", loop.getClass().getSimpleName().replace("Stmt", "").toLowerCase());
                hits.add(h);
            }
        }
        return hits;
    }

    private static Node loop(Node n) {
        for (Node p = n.getParentNode().orElse(null); p != null; p = p.getParentNode().orElse(null)) {
            if (p instanceof ForStmt || p instanceof ForEachStmt || p instanceof WhileStmt || p instanceof DoStmt) {
                return p;
            }
            if (p instanceof CallableDeclaration<?> || p instanceof LambdaExpr) {
                return null;
            }
        }
        return null;
    }

    private static Expression leftmost(BinaryExpr b) {
        Expression e = b;
        while (e instanceof BinaryExpr x && x.getOperator() == BinaryExpr.Operator.PLUS) {
            e = x.getLeft();
        }
        return e;
    }

    /** SQL or a command line built by string concatenation and passed to an executing method. */
    private static List<Hit> concatenatedCommand(JavaSource src, Map<String, Object> params) {
        List<Hit> hits = new ArrayList<>();
        List<String> methods = strings(params.get("methods"));
        for (MethodCallExpr call : src.unit.findAll(MethodCallExpr.class)) {
            if (!methods.contains(call.getNameAsString()) || call.getArguments().isEmpty()) {
                continue;
            }
            Expression arg = unwrap(call.getArgument(0));
            if (arg instanceof BinaryExpr b && b.getOperator() == BinaryExpr.Operator.PLUS
                && hasString(b) && !b.findAll(Expression.class, e -> e instanceof NameExpr
                    || e instanceof MethodCallExpr).isEmpty()) {
                Hit h = new Hit(src, arg, null, null, null);
                h.evidence.put("method", call.getNameAsString());
                hits.add(h);
            }
        }
        return hits;
    }

    private static boolean hasString(BinaryExpr b) {
        return !b.findAll(Expression.class, e -> e instanceof StringLiteralExpr
            || e instanceof TextBlockLiteralExpr).isEmpty();
    }
}
