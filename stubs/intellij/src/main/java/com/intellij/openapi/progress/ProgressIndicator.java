/* Stand-in for the IntelliJ Platform: progress and cancellation of one operation. */
package com.intellij.openapi.progress;

import org.jetbrains.annotations.Nullable;

public interface ProgressIndicator {
    void cancel();

    boolean isCanceled();

    void setText2(@Nullable String text);

    void setFraction(double fraction);

    double getFraction();

    void setIndeterminate(boolean indeterminate);

    boolean isIndeterminate();
}
