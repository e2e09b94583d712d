/* Stand-in for the IntelliJ Platform: a progress indicator that only records its state. */
package com.intellij.openapi.progress;

import org.jetbrains.annotations.Nullable;

/**
 * Lacks checkCanceled, so callers poll isCanceled and throw ProcessCanceledException themselves.
 */
public class EmptyProgressIndicator implements ProgressIndicator {
    private volatile boolean canceled;
    private volatile double fraction;
    private volatile boolean indeterminate = true;

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setText2(@Nullable String text) {}

    @Override
    public void setFraction(double fraction) {
        this.fraction = fraction;
    }

    @Override
    public double getFraction() {
        return fraction;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    @Override
    public boolean isIndeterminate() {
        return indeterminate;
    }
}
