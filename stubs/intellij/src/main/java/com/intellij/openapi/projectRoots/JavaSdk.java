/* Stand-in for the IntelliJ Platform: the Java SDK type. */
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;

public final class JavaSdk implements SdkTypeId, JavaSdkType {
    private static final JavaSdk INSTANCE = new JavaSdk();

    private JavaSdk() {}

    public static @NotNull JavaSdk getInstance() {
        return INSTANCE;
    }

    /**
     * isJre is ignored, unlike in the platform.
     */
    public @NotNull Sdk createJdk(@NotNull String name, @NotNull String home, boolean isJre) {
        return new Sdk(name, home.replace('\\', '/'), this);
    }
}
