/* Stand-in for the IntelliJ Platform: progress and cancellation of one operation. */
package com.intellij.openapi.progress;

import org.jetbrains.annotations.Nullable;

public interface ProgressIndicator {
    void cancel();

    boolean isCanceled();

    /** Throws ProcessCanceledException once cancelled. */
    void checkCanceled();

    void setText(@Nullable String text);

    @Nullable String getText();

    void setText2(@Nullable String text);

    @Nullable String getText2();

    void setFraction(double fraction);

    double getFraction();

    void setIndeterminate(boolean indeterminate);

    boolean isIndeterminate();
}
