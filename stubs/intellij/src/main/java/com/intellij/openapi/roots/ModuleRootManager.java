/* Stand-in for the IntelliJ Platform: source roots, SDK, libraries and language level of a module. */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.pom.java.LanguageLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootType;

/** Roots are kept as URLs ({@code file://...}, {@code jar://...!/}); only existing ones are returned. */
public class ModuleRootManager {
    private record SourceFolder(String url, JavaSourceRootType type) {}

    private final Module module;
    private final List<SourceFolder> sourceFolders = new CopyOnWriteArrayList<>();
    private final List<String> libraryRoots = new CopyOnWriteArrayList<>();
    private volatile String sdkName;
    private volatile LanguageLevel languageLevel;

    public ModuleRootManager(@NotNull Module module) {
        this.module = module;
    }

    public static @NotNull ModuleRootManager getInstance(@NotNull Module module) {
        return module.getService(ModuleRootManager.class);
    }

    public @NotNull List<VirtualFile> getSourceRoots(@NotNull JavaSourceRootType type) {
        return resolve(sourceFolders.stream().filter(f -> f.type() == type).map(SourceFolder::url).toList());
    }

    /** The module's own SDK, or the project SDK when it inherits it. */
    public @Nullable Sdk getSdk() {
        String name = sdkName;
        return name == null ? ProjectRootManager.getInstance(module.getProject()).getProjectSdk()
                : ProjectJdkTable.getInstance().findJdk(name);
    }

    /**
     * These adders and setSdkName change roots directly and leave ProjectRootManager's
     * modification count alone, whereas the platform changes roots through a modifiable root model
     * whose commit announces the change.
     */
    public void addSourceFolder(@NotNull String url, @NotNull JavaSourceRootType type) {
        sourceFolders.add(new SourceFolder(url, type));
    }

    public void addLibraryRoot(@NotNull String url) {
        libraryRoots.add(url);
    }

    public @NotNull List<VirtualFile> getLibraryRoots() {
        return resolve(libraryRoots);
    }

    /** Null inherits the project SDK. */
    public void setSdkName(@Nullable String name) {
        sdkName = name;
    }

    public @Nullable LanguageLevel getLanguageLevel() {
        return languageLevel;
    }

    /** Null uses the project's level. */
    public void setLanguageLevel(@Nullable LanguageLevel level) {
        languageLevel = level;
    }

    private static List<VirtualFile> resolve(List<String> urls) {
        VirtualFileManager vfs = VirtualFileManager.getInstance();
        return new ArrayList<>(urls.stream().map(vfs::findFileByUrl).filter(Objects::nonNull).toList());
    }
}
