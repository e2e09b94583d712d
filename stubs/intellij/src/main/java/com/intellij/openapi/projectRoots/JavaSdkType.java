/* Stand-in for the IntelliJ Platform: marks SDK types that are Java SDKs. */
package com.intellij.openapi.projectRoots;

public interface JavaSdkType {
}
