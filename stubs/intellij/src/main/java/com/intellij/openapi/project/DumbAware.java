/* Stand-in for the IntelliJ Platform: marks code that may run while indices are built. */
package com.intellij.openapi.project;

public interface DumbAware {
}
