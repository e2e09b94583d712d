package io.lorlato.intellij.rules;

import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.vfs.LocalFileSystem;

import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.settings.LorlaToSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client for the engine's {@code bug2rule/*} methods. It only builds the
 * requests and maps the results; it keeps no state.
 */
public final class Bug2RuleClient {

  /**
   * A lower-case letter or digit first, then 2 to 79 more of [a-z0-9-], so 3 to 80 characters in
   * all. "npe-42" matches; "ab" and "Npe-42" do not.
   */
  public static final Pattern CASE_ID = Pattern.compile("[a-z0-9][a-z0-9-]{2,79}");
  /**
   * An upper-case letter first, then one to six dash-separated groups of upper-case letters and
   * digits. "NPE-001" matches; "NPE" and "npe-001" do not.
   */
  public static final Pattern RULE_ID = Pattern.compile("[A-Z][A-Z0-9]*(-[A-Z0-9]+){1,6}");

  /** Rule files larger than this are not read into memory. */
  private static final long MAX_RULE_TEXT = 256L * 1024L;

  /** The template value that leaves the template choice to the engine. */
  public static final String AUTO = "auto";

  /** A rule template from the engine's template catalog. */
  public record Template(
      @NotNull String templateId,
      @NotNull String title,
      @NotNull String description,
      @NotNull String detectorId,
      @NotNull String detectorVersion,
      @NotNull String inputKind,
      @NotNull Map<String, Object> defaultParameters) {
  }

  /**
   * Developer-provided case input. The client assembles it into the
   * engine's incident case shape in snippet mode; {@code aiAllowed} is
   * always sent as {@code NEVER}.
   *
   * <p>{@code supportFiles} are {@code {path, content}} maps sent beside the
   * snippets; {@code severity}, {@code ruleTitle} and {@code referenceRuleId}
   * are sent only when set. The shorter constructor leaves them and
   * {@code history} unset.
   */
  public record Input(
      @NotNull String caseId,
      @NotNull String title,
      @Nullable String confirmedCause,
      @Nullable String requestedPattern,
      @Nullable String owner,
      boolean shareable,
      @NotNull String badCode,
      @NotNull String goodCode,
      @Nullable String counterExample,
      @NotNull String template,
      @NotNull String ruleId,
      @NotNull Map<String, Object> parameters,
      @Nullable String severity,
      @Nullable String ruleTitle,
      @Nullable String referenceRuleId,
      @NotNull List<Map<String, Object>> supportFiles,
      @Nullable String history) {

    /**
     * The shorter form leaves severity, rule title, reference rule and history null, and support
     * files empty.
     */
    public Input(String caseId, String title, String confirmedCause, String requestedPattern,
        String owner, boolean shareable, String badCode, String goodCode, String counterExample,
        String template, String ruleId, Map<String, Object> parameters) {
      this(caseId, title, confirmedCause, requestedPattern, owner, shareable, badCode, goodCode,
          counterExample, template, ruleId, parameters, null, null, null, List.of(), null);
    }
  }

  /**
   * The result of {@code bug2rule/context}: the code to select snippets from,
   * the selection range ({@code -1} when missing), support files and notes.
   */
  public record Context(
      @NotNull String code,
      int selectionStart,
      int selectionEnd,
      @NotNull List<Map<String, Object>> supportFiles,
      @NotNull List<String> notes) {
  }

  /**
   * The engine's proposal for a case, as returned by {@link #recommend}.
   *
   * <p>{@code decision} is the engine's coverage decision; see {@link #caught()}.
   */
  public record Suggestion(
      @NotNull String caseId,
      @NotNull String title,
      @NotNull String ruleId,
      @NotNull String ruleTitle,
      @NotNull String severity,
      /** The proposed template, or {@code null} when none was proposed. */
      @Nullable String template,
      @NotNull Map<String, Object> parameters,
      @NotNull String decision,
      boolean needsCounterExample,
      @Nullable String referenceRuleId,
      @NotNull List<String> notes) {

    /** The decision is {@code SUPPORTED} or {@code PARTIALLY_SUPPORTED}. */
    public boolean caught() {
      // A partial coverage also counts as caught.
      return "SUPPORTED".equals(decision) || "PARTIALLY_SUPPORTED".equals(decision);
    }
  }

  /** One history entry as returned by {@code bug2rule/history}. */
  public record Commit(@NotNull String revision, @NotNull String author,
                       @NotNull String date, @NotNull String message,
                       @NotNull List<String> files) {
  }

  /** One change of a revision, with the code before and after (may be empty). */
  public record Change(@NotNull String label, @NotNull String kind,
                       @NotNull String before, @NotNull String after) {
  }

  /** The changes of one revision plus its support files and notes. */
  public record RevisionChanges(@NotNull List<Change> changes,
                                @NotNull List<Map<String, Object>> supportFiles,
                                @NotNull List<String> notes) {
  }

  /**
   * The outcome of one {@code bug2rule/generate} call. Any answer of the
   * engine, including {@code ok=false}, is returned here; a missing result
   * surfaces as {@link EngineException} instead.
   *
   * <p>File fields are resolved only when the call returned a draft
   * directory: {@code <draft>/rules/<RULE_ID>.json}, the draft's
   * {@code REVIEW-CHECKLIST.md}, and the rule text when it is small enough.
   */
  public record Generation(
      @NotNull String caseId,
      @NotNull String ruleId,
      boolean ok,
      @Nullable String message,
      @Nullable String state,
      @Nullable String decision,
      @NotNull List<String> messages,
      @NotNull List<String> developmentRequests,
      @Nullable ValidationReport caseReport,
      @Nullable Path draft,
      @Nullable Path ruleFile,
      @Nullable String ruleText,
      @Nullable Path checklist) {

    /** The call succeeded with state {@code GENERATED} and a draft directory. */
    public boolean generated() {
      // ok alone is not enough; the state must be GENERATED and a draft directory must be present.
      return ok && "GENERATED".equals(state) && draft != null;
    }
  }

  /** Outcome of a {@code bug2rule/validate} call. */
  public record Validation(@NotNull String caseId, boolean ok,
                           @Nullable String trust, @Nullable ValidationReport report) {
  }

  /**
   * Outcome of {@code bug2rule/save}. {@code activation} is the activation
   * report and {@code activateRequested} whether activation was requested.
   */
  public record Saved(@NotNull String caseId, boolean ok, @Nullable String message,
                      @Nullable String trust, @Nullable String packageId,
                      @Nullable String packageVersion, @Nullable String location,
                      @Nullable ValidationReport report,
                      @Nullable ValidationReport activation, boolean activateRequested) {
  }

  /**
   * The class holds only static members and is never instantiated.
   */
  private Bug2RuleClient() {
  }

  /** The system user name, or {@code intellij} when it is unset or blank. */
  @NotNull
  public static String actor() {
    String name = System.getProperty("user.name");
    // A blank user name is treated like an unset one.
    return name == null || name.isBlank() ? "intellij" : name;
  }

  /**
   * Pre-fill text for a template's parameter box: one {@code name=value}
   * line per scalar default. Null, collection, map and array defaults are
   * left out.
   */
  @NotNull
  public static String parametersText(@NotNull Map<String, Object> defaults) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> e : defaults.entrySet()) {
      Object v = e.getValue();
      // Only scalars are written, since each default has to fit on one name=value line.
      if (v == null || v instanceof Iterable<?> || v instanceof Map || v.getClass().isArray()) {
        continue;
      }
      sb.append(e.getKey()).append('=').append(v).append('\n');
    }
    return sb.toString();
  }

  /**
   * Lines of {@code name=value} → parameter map; numbers/booleans typed,
   * comma-separated values become lists, everything else a string. Empty
   * lines and lines starting with {@code #} are skipped. Throws
   * {@link IllegalArgumentException} naming a malformed line.
   */
  @NotNull
  public static Map<String, Object> parseParameters(@NotNull String text) {
    Map<String, Object> out = new LinkedHashMap<>();
    // \R splits on any line break, so CRLF and LF input parse the same.
    for (String raw : text.split("\\R")) {
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      int eq = line.indexOf('=');
      // A line with no '=' or with nothing before it is rejected. The exception message is the
      // trimmed line itself.
      if (eq <= 0 || line.substring(0, eq).isBlank()) {
        throw new IllegalArgumentException(line);
      }
      String name = line.substring(0, eq).trim();
      String value = line.substring(eq + 1).trim();
      // At most 18 digits always fit in a long, so parseLong cannot overflow here. A 19-digit
      // value, or one with a leading "+", falls through and is kept as text (or as a list if it
      // has commas).
      if (value.matches("-?\\d{1,18}")) {
        long n = Long.parseLong(value);
        // The (Object) cast keeps this conditional from widening the int branch to long; without
        // it every value in int range would be stored as a Long. With it, "42" becomes Integer 42
        // and "3000000000" becomes Long 3000000000.
        out.put(name, n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (Object) (int) n : n);
      } else if (value.equals("true") || value.equals("false")) {
        out.put(name, Boolean.parseBoolean(value));
      } else if (value.contains(",")) {
        // List items stay strings and are trimmed around each comma: "a, b ,c" gives [a, b, c] and
        // "1,2" gives ["1", "2"]. Trailing empty items are dropped by split, so "a,b," gives [a,
        // b]. A leading comma keeps an empty first item.
        out.put(name, new ArrayList<>(List.of(value.split("\\s*,\\s*"))));
      } else {
        out.put(name, value);
      }
    }
    return out;
  }

  /** The {@code bug2rule/generate} params for a case. */
  @NotNull
  public static Map<String, Object> generateParams(@NotNull String projectId,
                                                   @NotNull Input input,
                                                   @NotNull String actor) {
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("projectId", projectId);
    params.put("template", input.template());
    // The rule id is trimmed but the template is sent as given.
    params.put("ruleId", input.ruleId().trim());
    params.put("actor", actor);
    params.put("locale", locale());
    putIfSet(params, "severity", input.severity());
    putIfSet(params, "ruleTitle", input.ruleTitle());
    putIfSet(params, "referenceRuleId", input.referenceRuleId());
    // The parameters are copied so that later changes to the caller's map do not alter these
    // params.
    params.put("parameters", new LinkedHashMap<>(input.parameters()));
    params.put("case", incidentCase(input));
    return params;
  }

  /** The engine's incident case for an {@link Input}, in snippet mode. */
  @NotNull
  static Map<String, Object> incidentCase(@NotNull Input input) {
    Map<String, Object> source = new LinkedHashMap<>();
    source.put("mode", "SNIPPETS");
    source.put("badCode", input.badCode());
    source.put("goodCode", input.goodCode());
    // A blank counter-example is left out. A non-blank one is sent untrimmed as a one-element
    // list.
    if (input.counterExample() != null && !input.counterExample().isBlank()) {
      source.put("counterExamples", List.of(input.counterExample()));
    }
    if (!input.supportFiles().isEmpty()) {
      List<Map<String, Object>> files = new ArrayList<>();
      for (Map<String, Object> f : input.supportFiles()) {
        Map<String, Object> m = new LinkedHashMap<>();
        // String.valueOf turns a missing path or content into the text "null".
        m.put("path", String.valueOf(f.get("path")));
        m.put("content", String.valueOf(f.get("content")));
        files.add(m);
      }
      source.put("supportFiles", files);
    }
    Map<String, Object> privacy = new LinkedHashMap<>();
    // Shareable cases are classified as sanitized examples, all others as internal; AI use is
    // never allowed either way.
    privacy.put("classification", input.shareable() ? "SANITIZED_EXAMPLE" : "INTERNAL");
    privacy.put("aiAllowed", "NEVER");
    privacy.put("shareable", input.shareable());

    Map<String, Object> incident = new LinkedHashMap<>();
    // Text fields go through putIfSet, so they are trimmed and left out when blank, even the
    // not-null caseId and title.
    incident.put("caseFormatVersion", "1.0");
    putIfSet(incident, "caseId", input.caseId());
    putIfSet(incident, "title", input.title());
    putIfSet(incident, "history", input.history());
    putIfSet(incident, "confirmedCause", input.confirmedCause());
    putIfSet(incident, "requestedPattern", input.requestedPattern());
    putIfSet(incident, "owner", input.owner());
    incident.put("source", source);
    incident.put("privacy", privacy);
    return incident;
  }

  /** The effective locale tag, {@code en} when it has no language. */
  @NotNull
  static String locale() {
    Locale l = LorlaToSettings.effectiveLocaleSafe();
    // A locale with no language, such as the root locale, becomes "en". Otherwise the full tag is
    // used, for example "de-DE".
    return l.getLanguage().isEmpty() ? "en" : l.toLanguageTag();
  }

  /**
   * {@code bug2rule/context} for a file's text and selection. Throws
   * {@link EngineException} when the bridge yields no result.
   */
  @NotNull
  public static Context context(
      @NotNull ProjectReviewService service, @NotNull String path,
      @NotNull String text, int start, int end, @Nullable ProgressIndicator indicator
  ) throws EngineException {
    Messages.GenericResult r = RulesClient.call(service, "bug2rule/context", id -> {
      Map<String, Object> p = new LinkedHashMap<>();
      p.put("projectId", id);
      p.put("path", path);
      p.put("text", text);
      p.put("selectionStart", start);
      p.put("selectionEnd", end);
      p.put("locale", locale());
      return p;
    }, Messages.GenericResult.class, indicator);
    if (r == null) {
      throw new EngineException(
          LorlaToBundle.message("rules.error.noResult", "bug2rule/context"));
    }
    // Missing code becomes "". A missing or non-numeric selection bound becomes -1, and fractional
    // numbers are truncated.
    return new Context(String.valueOf(r.data.getOrDefault("code", "")),
        num(r.data.get("selectionStart")), num(r.data.get("selectionEnd")),
        maps(r.data.get("supportFiles")), strings(r.data.get("notes")));
  }

  /**
   * {@code bug2rule/recommend} — the engine's proposal for a case. Throws
   * {@link EngineException} when the result carries no suggestion.
   */
  @NotNull
  public static Suggestion recommend(
      @NotNull ProjectReviewService service, @NotNull Input code,
      @NotNull Map<String, Object> origin, @Nullable ProgressIndicator indicator
  ) throws EngineException {
    Messages.GenericResult r = RulesClient.call(service, "bug2rule/recommend", id -> {
      Map<String, Object> p = new LinkedHashMap<>();
      p.put("projectId", id);
      p.put("case", incidentCase(code));
      p.put("origin", origin);
      p.put("locale", locale());
      return p;
    }, Messages.GenericResult.class, indicator);
    // The pattern binds the suggestion map to s. When it is missing, the engine's report, or else
    // its message, goes into the error text.
    if (r == null || !(r.data.get("suggestion") instanceof Map<?, ?> s)) {
      String why = r == null ? "bug2rule/recommend"
          : String.valueOf(r.data.getOrDefault("report", r.message));
      throw new EngineException(LorlaToBundle.message("rules.error.noResult", why));
    }
    Map<String, Object> parameters = new LinkedHashMap<>();
    if (s.get("parameters") instanceof Map<?, ?> m) {
      // Keys are converted to strings so the map fits Map<String, Object>.
      m.forEach((k, v) -> parameters.put(String.valueOf(k), v));
    }
    return new Suggestion(text(s.get("caseId")), text(s.get("title")),
        text(s.get("ruleId")), text(s.get("ruleTitle")),
        s.get("severity") == null ? "WARNING" : text(s.get("severity")),
        string(s.get("template")), parameters, text(s.get("decision")),
        Boolean.TRUE.equals(s.get("needsCounterExample")),
        string(s.get("referenceRuleId")), strings(s.get("notes")));
  }

  /**
   * {@code bug2rule/history} — up to 200 entries for an optional path; empty
   * when the bridge yields no result.
   */
  @NotNull
  public static List<Commit> history(
      @NotNull ProjectReviewService service, @Nullable String path,
      @Nullable ProgressIndicator indicator
  ) throws EngineException {
    Messages.GenericResult r = RulesClient.call(service, "bug2rule/history", id -> {
      Map<String, Object> p = new LinkedHashMap<>();
      p.put("projectId", id);
      // A null path is sent as the empty string. Results are capped at 200 entries.
      p.put("path", path == null ? "" : path);
      p.put("limit", 200);
      return p;
    }, Messages.GenericResult.class, indicator);
    List<Commit> out = new ArrayList<>();
    // A null result yields an empty list instead of an error.
    for (Map<String, Object> e : r == null ? List.<Map<String, Object>>of() : maps(r.data.get("entries"))) {
      out.add(new Commit(text(e.get("revision")), text(e.get("author")), text(e.get("date")),
          text(e.get("message")), strings(e.get("files"))));
    }
    return out;
  }

  /**
   * {@code bug2rule/revision} — the changes of one revision of a path plus
   * its support files; empty when the bridge yields no result.
   */
  @NotNull
  public static RevisionChanges revision(
      @NotNull ProjectReviewService service, @NotNull String path,
      @NotNull String revision, @Nullable ProgressIndicator indicator
  ) throws EngineException {
    Messages.GenericResult r = RulesClient.call(service, "bug2rule/revision", id -> {
      Map<String, Object> p = new LinkedHashMap<>();
      p.put("projectId", id);
      p.put("path", path);
      p.put("revision", revision);
      p.put("locale", locale());
      return p;
    }, Messages.GenericResult.class, indicator);
    // A missing result or revision object becomes an empty map, so every list in the result is
    // empty rather than null.
    Map<?, ?> rev = r != null && r.data.get("revision") instanceof Map<?, ?> m ? m : Map.of();
    List<Change> changes = new ArrayList<>();
    for (Map<String, Object> c : maps(rev.get("changes"))) {
      changes.add(new Change(text(c.get("label")), text(c.get("kind")),
          code(c.get("before")), code(c.get("after"))));
    }
    return new RevisionChanges(changes, maps(rev.get("supportFiles")), strings(rev.get("notes")));
  }

  private static String code(Object slice) {
    // A slice that is not an object, including null, yields empty code.
    return slice instanceof Map<?, ?> m ? text(m.get("code")) : "";
  }

  /**
   * text maps null to "" for not-null fields; string below keeps null for nullable ones.
   */
  private static String text(@Nullable Object value) {
    return value == null ? "" : value.toString();
  }

  /**
   * -1 stands for a missing or non-numeric value.
   */
  private static int num(@Nullable Object value) {
    return value instanceof Number n ? n.intValue() : -1;
  }

  /** The map elements of a list value; anything else is skipped. */
  @NotNull
  private static List<Map<String, Object>> maps(@Nullable Object value) {
    List<Map<String, Object>> out = new ArrayList<>();
    if (value instanceof Iterable<?> items) {
      for (Object o : items) {
        if (o instanceof Map) {
          @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
          out.add(m);
        }
      }
    }
    return out;
  }

  private static void putIfSet(Map<String, Object> target, String field, @Nullable String value) {
    if (value != null && !value.isBlank()) {
      target.put(field, value.trim());
    }
  }

  /**
   * {@code bug2rule/templates} — the template catalog with locale-aware
   * titles; empty when the bridge yields no result.
   */
  @NotNull
  public static List<Template> templates(
      @NotNull ProjectReviewService service, @Nullable ProgressIndicator indicator
  ) throws EngineException {
    JsonNode catalog = RulesClient.call(service, "bug2rule/templates", id -> {
      Map<String, Object> p = new LinkedHashMap<>();
      p.put("projectId", id);
      p.put("locale", locale());
      return p;
    }, JsonNode.class, indicator);
    List<Template> out = new ArrayList<>();
    if (catalog != null) {
      for (JsonNode t : catalog) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        // A missing defaultParameters node yields no properties, so defaults stays empty.
        for (Map.Entry<String, JsonNode> e : t.path("defaultParameters").properties()) {
          defaults.put(e.getKey(), ProtocolJson.mapper().convertValue(e.getValue(), Object.class));
        }
        out.add(new Template(
            t.path("templateId").asText(""),
            t.path("label").asText(t.path("title").asText("")),
            t.path("description").asText(""),
            t.path("detectorId").asText(""),
            t.path("detectorVersion").asText(""),
            t.path("inputKind").asText(""),
            defaults));
      }
    }
    return out;
  }

  /**
   * {@code bug2rule/generate} — generates a rule draft for a case and
   * locates the draft's rule file and checklist. Throws
   * {@link EngineException} when the bridge yields no result.
   */
  @NotNull
  public static Generation generate(
      @NotNull ProjectReviewService service, @NotNull Input input,
      @NotNull String actor, @Nullable ProgressIndicator indicator
  ) throws EngineException {
    Messages.GenericResult r = RulesClient.call(service, "bug2rule/generate",
        id -> generateParams(id, input, actor), Messages.GenericResult.class, indicator);
    if (r == null) {
      throw new EngineException(
          LorlaToBundle.message("rules.error.noResult", "bug2rule/generate"));
    }
    // Both ids are trimmed the same way as in generateParams, so the rule file name below matches
    // the rule id the engine received.
    String caseId = input.caseId().trim();
    String ruleId = input.ruleId().trim();
    Path draft = path(r.data.get("draft"));
    Path ruleFile = null;
    String ruleText = null;
    Path checklist = null;
    if (draft != null) {
      Path rule = draft.resolve("rules").resolve(ruleId + ".json");
      if (Files.isRegularFile(rule)) {
        ruleFile = rule;
        // ruleFile is set even when this returns null, which happens for files over MAX_RULE_TEXT
        // or on a read error.
        ruleText = readText(rule);
      }
      Path list = draft.resolve("REVIEW-CHECKLIST.md");
      if (Files.isRegularFile(list)) {
        checklist = list;
      }
      // Refresh the found files so the IDE's virtual file system sees them.
      for (Path p : new Path[]{ruleFile, checklist}) {
        if (p != null) {
          // Files written by the engine are not visible to the IDE until its virtual file system
          // is refreshed.
          LocalFileSystem.getInstance().refreshAndFindFileByNioFile(p);
        }
      }
    }
    // ok=false is not an error here; the engine's answer is returned as is for the caller to show.
    return new Generation(caseId, ruleId, r.ok, r.message, string(r.data.get("state")),
        string(r.data.get("decision")), strings(r.data.get("messages")),
        strings(r.data.get("developmentRequests")),
        RulesClient.toReport(r.data.get("report")),
        draft, ruleFile, ruleText, checklist);
  }

  /**
   * {@code bug2rule/validate} — validates a case without activating it.
   * Throws {@link EngineException} when the bridge yields no result.
   */
  @NotNull
  public static Validation validate(
      @NotNull ProjectReviewService service, @NotNull String caseId,
      @NotNull String actor, @Nullable ProgressIndicator indicator
  ) throws EngineException {
    Messages.GenericResult r = RulesClient.call(service, "bug2rule/validate",
        id -> step(id, caseId, actor, false), Messages.GenericResult.class, indicator);
    if (r == null) {
      throw new EngineException(
          LorlaToBundle.message("rules.error.noResult", "bug2rule/validate"));
    }
    return new Validation(caseId, r.ok, string(r.data.get("trust")), RulesClient.toReport(r.data.get("report")));
  }

  /**
   * {@code bug2rule/save} — saves a case, and activates it too when
   * {@code activate} is true. Throws {@link EngineException} when the bridge
   * yields no result.
   */
  @NotNull
  public static Saved save(
      @NotNull ProjectReviewService service, @NotNull String caseId,
      @NotNull String actor, boolean activate, @Nullable ProgressIndicator indicator
  ) throws EngineException {
    Messages.GenericResult r = RulesClient.call(service, "bug2rule/save",
        id -> step(id, caseId, actor, activate), Messages.GenericResult.class, indicator);
    if (r == null) {
      throw new EngineException(
          LorlaToBundle.message("rules.error.noResult", "bug2rule/save"));
    }
    // activateRequested echoes the argument, not anything the engine reported.
    return new Saved(caseId, r.ok, r.message, string(r.data.get("trust")),
        string(r.data.get("packageId")), string(r.data.get("packageVersion")),
        string(r.data.get("location")), RulesClient.toReport(r.data.get("report")),
        RulesClient.toReport(r.data.get("activation")), activate);
  }

  private static Messages.Bug2RuleStepParams step(
      String projectId, String caseId, String actor, boolean activate
  ) {
    Messages.Bug2RuleStepParams p = new Messages.Bug2RuleStepParams();
    p.projectId = projectId;
    p.caseId = caseId;
    p.actor = actor;
    p.activate = activate;
    return p;
  }

  @Nullable
  private static String string(@Nullable Object value) {
    return value == null ? null : value.toString();
  }

  @NotNull
  private static List<String> strings(@Nullable Object value) {
    List<String> out = new ArrayList<>();
    if (value instanceof Iterable<?> items) {
      for (Object item : items) {
        out.add(String.valueOf(item));
      }
    } else if (value != null) {
      out.add(value.toString());
    }
    return out;
  }

  @Nullable
  private static Path path(@Nullable Object value) {
    // A blank or unparsable path means no draft, instead of an exception.
    if (value == null || value.toString().isBlank()) {
      return null;
    }
    try {
      return Path.of(value.toString());
    } catch (InvalidPathException e) {
      return null;
    }
  }

  @Nullable
  private static String readText(Path file) {
    try {
      // The limit is 256 * 1024 = 262144 bytes. A file of exactly that size is still read.
      if (Files.size(file) > MAX_RULE_TEXT) {
        return null;
      }
      return Files.readString(file, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }
}
