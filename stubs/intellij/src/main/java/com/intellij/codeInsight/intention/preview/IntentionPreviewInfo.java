/* Stand-in for the IntelliJ Platform: what a quick fix preview shows; EMPTY shows nothing. */
package com.intellij.codeInsight.intention.preview;

public class IntentionPreviewInfo {
    public static final IntentionPreviewInfo EMPTY = new IntentionPreviewInfo();

    protected IntentionPreviewInfo() {}
}
