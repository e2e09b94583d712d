/* Stand-in for the IntelliJ Platform: thrown when a cancelled operation stops. */
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
    public ProcessCanceledException() {
        super("cancelled");
    }
}
