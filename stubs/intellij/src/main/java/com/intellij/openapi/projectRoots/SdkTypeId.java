/* Stand-in for the IntelliJ Platform: the type of an SDK. */
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;

public interface SdkTypeId {
    @NotNull String getName();
}
