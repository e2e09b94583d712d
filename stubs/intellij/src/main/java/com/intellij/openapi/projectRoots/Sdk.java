/* Stand-in for the IntelliJ Platform: a named SDK with its home directory. */
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Sdk {
    private final String name;
    private final String homePath;
    private final SdkTypeId type;

    public Sdk(@NotNull String name, @Nullable String homePath, @NotNull SdkTypeId type) {
        this.name = name;
        this.homePath = homePath;
        this.type = type;
    }

    public @NotNull String getName() {
        return name;
    }

    /** The home directory with '/' separators. */
    public @Nullable String getHomePath() {
        return homePath;
    }

    public @NotNull SdkTypeId getSdkType() {
        return type;
    }
}
