package io.lorlato.intellij.review;

import com.intellij.openapi.module.LanguageLevelUtil;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.roots.LanguageLevelProjectExtension;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.util.PathUtil;

import io.lorlato.api.ReviewRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootType;

/**
 * Describes the open project for the engine's project model: source and test roots, the
 * system-dependent JDK home, dependency and output roots for the classpath, the highest source
 * level of the Java modules, and per-root encodings that deviate from the project default. The
 * origin of the returned descriptor is {@code "intellij"}.
 */
public final class ProjectModels {

    /** The {@code ReviewRequest.ProjectDescriptor#origin} value for projects read from the IDE model. */
    public static final String ORIGIN = "intellij";

    private ProjectModels() {
    }

    /**
     * Builds the descriptor for {@code project} (absolute root {@code baseDir}).
     *
     * @param warnings receives notes about anything the descriptor could not carry — currently
     *                 source roots outside the project directory, which are omitted.
     */
    @NotNull
    public static ReviewRequest.ProjectDescriptor describe(@NotNull Project project,
                                                 @NotNull VirtualFile baseDir,
                                                 @NotNull List<String> warnings) {
        var d = new ReviewRequest.ProjectDescriptor();
        d.root = rootPath(baseDir);
        d.origin = ORIGIN;
        var encodings = EncodingProjectManager.getInstance(project);
        var projectCharset = encodings.getDefaultCharset();
        d.encoding = projectCharset.name();

        // Insertion-ordered sets drop roots or libraries shared by several modules while keeping
        // the first-seen module order.
        var sources = new LinkedHashSet<String>();
        var tests = new LinkedHashSet<String>();
        var classpath = new LinkedHashSet<String>();
        var encodingRules = new LinkedHashMap<String, String>();
        LanguageLevel highest = null;

        for (var module : ModuleManager.getInstance(project).getModules()) {
            var roots = ModuleRootManager.getInstance(module);
            var moduleSources = roots.getSourceRoots(JavaSourceRootType.SOURCE);
            var moduleTests = roots.getSourceRoots(JavaSourceRootType.TEST_SOURCE);

            // Whether any of the module's source roots lies inside the project directory.
            var inside = false;
            // "|=" does not short-circuit. addRoot therefore runs for every root, so all inside
            // roots are added and every outside root is warned about.
            for (var root : moduleSources) {
                inside |= addRoot(baseDir, root, sources, encodings, projectCharset,
                        encodingRules, warnings, module);
            }
            for (var root : moduleTests) {
                inside |= addRoot(baseDir, root, tests, encodings, projectCharset,
                        encodingRules, warnings, module);
            }
            var hasJavaRoots = !moduleSources.isEmpty() || !moduleTests.isEmpty();

            // Only modules with Java source roots decide the highest language level.
            if (hasJavaRoots) {
                var level = LanguageLevelUtil.getEffectiveLanguageLevel(module);
                // isAtLeast also replaces on a tie, which does not change the result: the highest
                // level wins.
                if (highest == null || level.isAtLeast(highest)) {
                    highest = level;
                }
            }

            // This module's library roots, without the JDK, its own sources and other modules.
            for (var root : OrderEnumerator.orderEntries(module).withoutSdk().withoutModuleSourceEntries().withoutDepModules().classes().getRoots()) {
                var path = localPath(root);
                if (path != null) {
                    classpath.add(path);
                }
            }
            // getOutputRoots(true) includes test output as well, so types from a module that is
            // not analysed can still be resolved.
            if (hasJavaRoots && !inside) {
                // None of the module's sources are reviewed, so its compiled output goes on the
                // classpath instead.
                var output = CompilerModuleExtension.getInstance(module);
                if (output != null) {
                    for (var root : output.getOutputRoots(true)) {
                        var path = localPath(root);
                        if (path != null) {
                            classpath.add(path);
                        }
                    }
                }
            }
        }

        // A project whose modules have no Java source roots leaves highest null until this point.
        if (highest == null) {
            // No module with Java sources: fall back to the project-level language level.
            highest = LanguageLevelProjectExtension.getInstance(project).getLanguageLevel();
        }

        d.sourceLevel = sourceLevel(highest);
        d.sourceRoots = new ArrayList<>(sources);
        d.testSourceRoots = new ArrayList<>(tests);
        d.classpath = new ArrayList<>(classpath);
        // encodingsByPath stays unset when every root uses the project charset.
        if (!encodingRules.isEmpty()) {
            // Longest path first.
            var sorted = new LinkedHashMap<String, String>();
            encodingRules.entrySet().stream()
                    .sorted(Comparator.<Map.Entry<String, String>>comparingInt(
                            e -> e.getKey().length()).reversed())
                    .forEach(e -> sorted.put(e.getKey(), e.getValue()));
            d.encodingsByPath = sorted;
        }
        d.jdkHome = jdkHome(project);
        return d;
    }

    /** Adds a source root relative to the project, plus an encodingsByPath rule if it deviates. */
    private static boolean addRoot(VirtualFile baseDir, VirtualFile root, Set<String> out,
                          EncodingProjectManager encodings, Charset projectCharset,
                          Map<String, String> encodingRules, List<String> warnings,
                          com.intellij.openapi.module.Module module) {
        var rel = relativePath(baseDir, root);
        if (rel == null) {
            // A root outside the project directory is left out and reported.
            warnings.add("source root outside the project directory is not analysed: "
                    + root.getPresentableUrl() + " (module " + module.getName() + ")");
            return false;
        }
        out.add(rel);

        // A root whose charset differs from the project default gets its own rule.
        var charset = encodings.getEncoding(root, true);
        // Only a differing charset adds a rule. A root seen twice overwrites its own rule with the
        // same value.
        if (charset != null && !charset.equals(projectCharset)) {
            encodingRules.put(rel.equals(".") ? "**" : rel + "/**", charset.name());
        }
        return true;
    }

    /** The review engine's {@code source} value for a language level: {@code 1.8}, {@code 17}. */
    @NotNull
    static String sourceLevel(@NotNull LanguageLevel level) {
        var feature = level.feature();
        // Releases up to 8 use the old form: feature 8 gives "1.8", 11 gives "11".
        return feature <= 8 ? "1." + feature : Integer.toString(feature);
    }

    /** The forward-slash path of {@code file} relative to {@code baseDir}, or null outside it. */
    @Nullable
    public static String relativePath(@NotNull VirtualFile baseDir, @NotNull VirtualFile file) {
        if (file.equals(baseDir)) {
            return ".";
        }
        // Strict ancestry excludes baseDir itself, which is handled above; anything outside yields
        // null.
        if (!VfsUtilCore.isAncestor(baseDir, file, true)) {
            return null;
        }
        var rel = VfsUtilCore.getRelativePath(file, baseDir, '/');
        // An empty relative path is treated as not inside.
        return rel == null || rel.isEmpty() ? null : rel;
    }

    /** The project root path in system-dependent form. */
    @NotNull
    public static String rootPath(@NotNull VirtualFile baseDir) {
        return FileUtil.toSystemDependentName(baseDir.getPath());
    }

    /** The local filesystem path an entry of the IDE model maps to, or null for virtual roots. */
    @Nullable
    private static String localPath(VirtualFile root) {
        var path = PathUtil.getLocalPath(root);
        // Roots without a local path are skipped instead of adding empty classpath entries.
        return path == null || path.isEmpty() ? null : FileUtil.toSystemDependentName(path);
    }

    /** The home of a Java SDK: the project SDK when it is one, else any module's Java SDK. */
    @Nullable
    private static String jdkHome(Project project) {
        var sdk = ProjectRootManager.getInstance(project).getProjectSdk();
        // When the project SDK is missing or not a Java SDK, the first module with a Java SDK is
        // used, in module order.
        if (!isJava(sdk)) {
            sdk = null;
            for (var module : ModuleManager.getInstance(project).getModules()) {
                var moduleSdk = ModuleRootManager.getInstance(module).getSdk();
                if (isJava(moduleSdk)) {
                    sdk = moduleSdk;
                    break;
                }
            }
        }
        // Null when no Java SDK is found or the SDK has no home path.
        return sdk == null || sdk.getHomePath() == null
                ? null : FileUtil.toSystemDependentName(sdk.getHomePath());
    }

    private static boolean isJava(@Nullable Sdk sdk) {
        return sdk != null && (sdk.getSdkType() instanceof JavaSdkType);
    }
}
