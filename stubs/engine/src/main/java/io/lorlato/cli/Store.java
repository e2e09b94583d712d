/* Stand-in for the review engine: the user store under $LORLATO_USER_HOME (default ~/.lorlato). */
package io.lorlato.cli;

import io.lorlato.api.RulesStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Layout: {@code packages/<packageId>/<version>/} (an installed copy) with
 * {@code packages/<packageId>/<version>.install.json}; {@code projects/<projectId>/activation.json}
 * (active packages, the earlier active sets for rollback, the last update); {@code feedback.jsonl}.
 */
public final class Store {

    /** An installed package copy. */
    public static class Installed {
        public String packageId;
        public String packageVersion;
        public String trust;
        public String installedAt;
        public String location;
        public String manifestDigest;
        public int ruleCount;
    }

    public static class Ref {
        public String packageId;
        public String packageVersion;

        public Ref() {
        }

        public Ref(String packageId, String packageVersion) {
            this.packageId = packageId;
            this.packageVersion = packageVersion;
        }

        public String key() {
            return packageId + "@" + packageVersion;
        }
    }

    /** A project's active packages and the sets they replaced, newest last. */
    public static class Activation {
        public List<Ref> active = new ArrayList<>();
        public List<List<Ref>> previous = new ArrayList<>();
        public RulesStatus.LastUpdate lastUpdate;
    }

    private final Path home;

    public Store(Path home) {
        this.home = home;
    }

    public static Store fromEnvironment() {
        String env = System.getenv("LORLATO_USER_HOME");
        return new Store(env != null && !env.isBlank() ? Path.of(env)
            : Path.of(System.getProperty("user.home"), ".lorlato"));
    }

    public Path home() {
        return home;
    }

    /** Copies a package folder into the store (replacing an earlier copy of the same version). */
    public synchronized Installed install(RulePackage pkg, String trust) throws IOException {
        Path target = home.resolve("packages").resolve(pkg.id()).resolve(pkg.version());
        if (!pkg.dir.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())) {
            delete(target);
            copy(pkg.dir, target);
        }
        Installed i = new Installed();
        i.packageId = pkg.id();
        i.packageVersion = pkg.version();
        i.trust = trust;
        i.installedAt = Instant.now().toString();
        i.location = target.toString();
        i.manifestDigest = pkg.digest;
        i.ruleCount = pkg.rules.size();
        RulePackage.json().writerWithDefaultPrettyPrinter()
            .writeValue(target.resolveSibling(pkg.version() + ".install.json").toFile(), i);
        return i;
    }

    /** Every installed copy, by package id and install time. */
    public synchronized List<Installed> installed() {
        List<Installed> out = new ArrayList<>();
        Path packages = home.resolve("packages");
        if (!Files.isDirectory(packages)) {
            return out;
        }
        try (Stream<Path> files = Files.walk(packages, 2)) {
            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".install.json")).toList()) {
                out.add(RulePackage.json().readValue(f.toFile(), Installed.class));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the package store " + packages + ": " + e, e);
        }
        out.sort(Comparator.comparing((Installed i) -> i.packageId).thenComparing(i -> i.installedAt));
        return out;
    }

    public Installed installed(String packageId, String version) {
        return installed().stream().filter(i -> i.packageId.equals(packageId) && i.packageVersion.equals(version))
            .findFirst().orElse(null);
    }

    /** The installed package, loaded from its copy; null when it is not installed. */
    public RulePackage load(String packageId, String version) throws IOException {
        Installed i = installed(packageId, version);
        return i == null ? null : RulePackage.load(Path.of(i.location), i.trust);
    }

    private Path activationFile(String projectId) {
        return home.resolve("projects").resolve(projectId).resolve("activation.json");
    }

    /** The project's activation; a project never changed has the built-in package active. */
    public synchronized Activation activation(String projectId, RulePackage builtin) {
        Path f = activationFile(projectId);
        try {
            if (Files.isRegularFile(f)) {
                return RulePackage.json().readValue(f.toFile(), Activation.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f + ": " + e, e);
        }
        Activation a = new Activation();
        a.active.add(new Ref(builtin.id(), builtin.version()));
        return a;
    }

    public synchronized void save(String projectId, Activation a) throws IOException {
        Path f = activationFile(projectId);
        Files.createDirectories(f.getParent());
        RulePackage.json().writerWithDefaultPrettyPrinter().writeValue(f.toFile(), a);
    }

    /** Appends one JSON line to a file of the store. */
    public synchronized void append(String file, Object record) throws IOException {
        Files.createDirectories(home);
        Files.writeString(home.resolve(file), RulePackage.json().writeValueAsString(record) + "\n",
            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void copy(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
