package io.lorlato.intellij.engine;

import io.lorlato.intellij.LorlaToBundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds the Java runtime the engine is launched with. */
public final class JavaLocator {

    /** The lowest Java feature release the engine is launched on. */
    public static final int MIN_FEATURE = 17;

    /**
     * The optional "1." prefix lets old-style versions parse too: JAVA_VERSION="1.8.0_392" gives
     * group 2 = 8, and JAVA_VERSION="17.0.2" gives 17.
     */
    private static final Pattern RELEASE = Pattern.compile("JAVA_VERSION=\"(1\\.)?(\\d+)");

    private static final boolean WINDOWS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).startsWith("windows");

    private JavaLocator() {
    }

    /** A located {@code java} launcher. */
    public record Located(@NotNull Path executable, @NotNull String source, int feature) {
        /** A one-line description, for the log. */
        @NotNull
        public String describe() {
            // A feature of 0 means the version is unknown, so it is left out of the text.
            return executable + " (" + source + (feature > 0 ? ", Java " + feature : "") + ")";
        }
    }

    /**
     * Locates a runtime, in order: the configured path, the IDE's own runtime when it is recent
     * enough, then {@code JAVA_HOME}.
     *
     * @throws EngineException when {@code configured} is set but does not point at a usable
     *         runtime, or when no usable runtime is found at all.
     */
    @NotNull
    public static Located locate(@Nullable String configured) throws EngineException {
        if (configured != null && !configured.isBlank()) {
            return configuredRuntime(configured.trim());
        }
        // The IDE's runtime is used only when it is at least MIN_FEATURE; otherwise the search
        // falls through to JAVA_HOME.
        if (Runtime.version().feature() >= MIN_FEATURE) {
            var javaBin = launcher(Path.of(System.getProperty("java.home")));
            if (Files.isRegularFile(javaBin)) {
                return new Located(javaBin, "IDE runtime", Runtime.version().feature());
            }
        }
        var env = System.getenv("JAVA_HOME");
        if (env != null && !env.isBlank()) {
            try {
                var home = Path.of(env.trim());
                var javaBin = launcher(home);
                var feature = version(home);
                // Unlike a configured path, a JAVA_HOME whose version cannot be read (0) is
                // rejected here.
                if (Files.isRegularFile(javaBin) && feature >= MIN_FEATURE) {
                    return new Located(javaBin, "JAVA_HOME", feature);
                }
            } catch (InvalidPathException ignored) {
                // A malformed JAVA_HOME is simply not usable.
            }
        }
        throw new EngineException(LorlaToBundle.message("engine.error.noJava",
                String.valueOf(MIN_FEATURE)));
    }

    /**
     * The user named a runtime: a {@code JAVA_HOME} directory or the {@code java} launcher itself.
     */
    private static Located configuredRuntime(String configured) throws EngineException {
        Path p;
        try {
            p = Path.of(configured);
        } catch (InvalidPathException e) {
            throw new EngineException(
                    LorlaToBundle.message("engine.error.javaNotFound", configured));
        }
        Path home;
        Path javaBin;
        if (Files.isDirectory(p)) {
            home = p;
            javaBin = launcher(p);
        } else if (Files.isRegularFile(p)) {
            javaBin = p;
            // The launcher sits at <home>/bin/java, so the home is its grandparent. Making the
            // path absolute first gives a bare "java" a parent; a path too short to have one
            // leaves home null.
            var bin = p.toAbsolutePath().getParent();
            home = (bin == null) ? null : bin.getParent();
        } else {
            throw new EngineException(
                    LorlaToBundle.message("engine.error.javaNotFound", configured));
        }
        if (!Files.isRegularFile(javaBin)) {
            throw new EngineException(
                    LorlaToBundle.message("engine.error.javaNotFound", configured));
        }
        // An unknown version (0) is accepted. Only a known version below MIN_FEATURE rejects the
        // configured runtime.
        var feature = (home == null) ? 0 : version(home);
        if (feature > 0 && feature < MIN_FEATURE) {
            throw new EngineException(LorlaToBundle.message("engine.error.javaTooOld",
                    configured, String.valueOf(feature), String.valueOf(MIN_FEATURE)));
        }
        return new Located(javaBin, "settings", feature);
    }

    static Path launcher(Path home) {
        return home.resolve("bin").resolve(WINDOWS ? "java.exe" : "java");
    }

    /** The feature release of a runtime, or {@code 0} when it cannot be determined. */
    static int version(Path home) {
        try {
            // Both sides are normalized so that equivalent spellings of the same directory still
            // match.
            if (home.toAbsolutePath().normalize().equals(
                    Path.of(System.getProperty("java.home")).toAbsolutePath().normalize())) {
                // The IDE's own runtime: its version is known without reading a file.
                return Runtime.version().feature();
            }
            var release = home.resolve("release");
            if (!Files.isRegularFile(release)) {
                return 0;
            }
            // ISO-8859-1 maps every byte to a character, so reading the file never fails on bytes
            // that are not valid text.
            var m = RELEASE.matcher(Files.readString(release, StandardCharsets.ISO_8859_1));
            return m.find() ? Integer.parseInt(m.group(2)) : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
