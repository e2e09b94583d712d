/* Stand-in for the IntelliJ Platform: the SDKs known to the IDE, by name. */
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.application.ApplicationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Starts with the running Java runtime, named by its specification version (e.g. "17"). */
public class ProjectJdkTable {
    private final List<Sdk> jdks = new CopyOnWriteArrayList<>();

    public ProjectJdkTable() {
        jdks.add(JavaSdk.getInstance().createJdk(System.getProperty("java.specification.version"),
                System.getProperty("java.home"), false));
    }

    public static @NotNull ProjectJdkTable getInstance() {
        return ApplicationManager.getApplication().getService(ProjectJdkTable.class);
    }

    public @Nullable Sdk findJdk(@NotNull String name) {
        return jdks.stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    public void addJdk(@NotNull Sdk sdk) {
        jdks.add(sdk);
    }
}
