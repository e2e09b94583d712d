/* Stand-in for the IntelliJ Platform: the type of an SDK. */
package com.intellij.openapi.projectRoots;

public interface SdkTypeId {
}
