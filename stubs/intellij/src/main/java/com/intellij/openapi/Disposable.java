/* Stand-in for the IntelliJ Platform: something released through Disposer. */
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
