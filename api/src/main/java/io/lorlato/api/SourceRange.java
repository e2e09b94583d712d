package io.lorlato.api;

/** A text range: 1-based lines and columns, 0-based character offsets (end exclusive). */
public class SourceRange {
    public int startLine;
    public int startColumn;
    public int endLine;
    public int endColumn;
    public int startOffset;
    public int endOffset;

    @Override
    public String toString() {
        return "[" + startLine + ":" + startColumn + "-" + endLine + ":" + endColumn + "]";
    }
}
