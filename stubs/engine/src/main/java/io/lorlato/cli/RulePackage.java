/* Stand-in for the review engine: a rule package (manifest.json + rules/*.json + fixtures/). */
package io.lorlato.cli;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.api.protocol.ProtocolJson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * A loaded rule package. On disk: {@code manifest.json}, {@code rules/<RULE_ID>.json} and
 * {@code fixtures/<fixtureId>/} (a {@code fixture.json} plus Java files). The built-in package is
 * read from the engine's resources.
 */
public final class RulePackage {
    public static final String BUILTIN = "BUILTIN";
    public static final String LOCAL_DRAFT = "LOCAL_DRAFT";
    public static final String IMPORTED = "IMPORTED";
    private static final String BUILTIN_RESOURCES = "/io/lorlato/cli/builtin/";

    public static class Manifest {
        public String formatVersion = "1.0";
        public String packageId;
        public String packageVersion;
        /** Rule ids, in order; required for the built-in package, optional on disk. */
        public List<String> rules = new ArrayList<>();
    }

    public final Manifest manifest;
    public final List<RuleDef> rules;
    /** Package folder, or null for the built-in package. */
    public final Path dir;
    public final String trust;
    /** SHA-256 of manifest.json. */
    public final String digest;

    RulePackage(Manifest manifest, List<RuleDef> rules, Path dir, String trust, String digest) {
        this.manifest = manifest;
        this.rules = rules;
        this.dir = dir;
        this.trust = trust;
        this.digest = digest;
    }

    public String id() {
        return manifest.packageId;
    }

    public String version() {
        return manifest.packageVersion;
    }

    public String key() {
        return id() + "@" + version();
    }

    static ObjectMapper json() {
        return ProtocolJson.mapper();
    }

    /** The built-in package from the engine's resources. */
    public static RulePackage builtin() {
        try {
            String text = resource("manifest.json");
            Manifest m = json().readValue(text, Manifest.class);
            List<RuleDef> rules = new ArrayList<>();
            for (String id : m.rules) {
                rules.add(json().readValue(resource("rules/" + id + ".json"), RuleDef.class));
            }
            return new RulePackage(m, rules, null, BUILTIN, sha256(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = RulePackage.class.getResourceAsStream(BUILTIN_RESOURCES + name)) {
            if (in == null) {
                throw new IOException("missing engine resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Reads a package folder; throws IOException (or a Jackson exception) when a file is unreadable. */
    public static RulePackage load(Path dir, String trust) throws IOException {
        String text = Files.readString(dir.resolve("manifest.json"));
        Manifest m = json().readValue(text, Manifest.class);
        List<RuleDef> rules = new ArrayList<>();
        for (Path f : ruleFiles(dir)) {
            rules.add(json().readValue(f.toFile(), RuleDef.class));
        }
        return new RulePackage(m, rules, dir, trust, sha256(text));
    }

    /** {@code rules/*.json} of a package folder, sorted by name. */
    static List<Path> ruleFiles(Path dir) throws IOException {
        Path rules = dir.resolve("rules");
        if (!Files.isDirectory(rules)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(rules)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
        }
    }

    public static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
