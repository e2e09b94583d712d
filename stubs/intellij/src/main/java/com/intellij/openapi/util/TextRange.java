/* Stand-in for the IntelliJ Platform: a [start, end) range of offsets. */
package com.intellij.openapi.util;

public class TextRange {
    private final int start;
    private final int end;

    public TextRange(int startOffset, int endOffset) {
        this.start = startOffset;
        this.end = endOffset;
    }

    public int getStartOffset() {
        return start;
    }

    public int getEndOffset() {
        return end;
    }
}
