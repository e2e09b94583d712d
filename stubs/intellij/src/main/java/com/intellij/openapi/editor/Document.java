/* Stand-in for the IntelliJ Platform: editable text with lines and a modification stamp. */
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * Text kept as an immutable String, so readers always see one whole version. Every change takes
 * a new stamp from one global counter and notifies this document's listeners, then those of
 * {@code EditorFactory.getEventMulticaster()}. Lines end at '\n'.
 */
public class Document {
    private static final AtomicLong STAMPS = new AtomicLong();

    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String text;
    private volatile long stamp = STAMPS.incrementAndGet();
    private int[] lineStarts;

    public Document(@NotNull CharSequence text) {
        // Text is taken as given; the platform rejects '\r' in document text, while here a '\r'
        // stays in the text and only '\n' ends a line.
        this.text = text.toString();
    }

    public @NotNull String getText() {
        return text;
    }

    public @NotNull String getText(@NotNull TextRange range) {
        return text.substring(range.getStartOffset(), range.getEndOffset());
    }

    public @NotNull CharSequence getImmutableCharSequence() {
        return text;
    }

    public int getTextLength() {
        return text.length();
    }

    public long getModificationStamp() {
        return stamp;
    }

    public synchronized int getLineCount() {
        return lineStarts().length;
    }

    public synchronized int getLineNumber(int offset) {
        int[] starts = lineStarts();
        int line = java.util.Arrays.binarySearch(starts, offset);
        return line >= 0 ? line : -line - 2;
    }

    public synchronized int getLineStartOffset(int line) {
        return lineStarts()[line];
    }

    /** The offset of the line's '\n' (the text length for the last line). */
    public synchronized int getLineEndOffset(int line) {
        int[] starts = lineStarts();
        return line + 1 < starts.length ? starts[line + 1] - 1 : text.length();
    }

    public void insertString(int offset, @NotNull CharSequence s) {
        replaceString(offset, offset, s);
    }

    public void deleteString(int startOffset, int endOffset) {
        replaceString(startOffset, endOffset, "");
    }

    public void setText(@NotNull CharSequence s) {
        replaceString(0, text.length(), s);
    }

    /**
     * Changes need no write action here, while the platform throws when a document is changed
     * outside one. Listeners get only documentChanged, never beforeDocumentChange, and are called
     * after the document's lock is released.
     */
    public void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
        DocumentEvent event = new DocumentEvent(this);
        synchronized (this) {
            String old = text;
            text = old.substring(0, startOffset) + s + old.substring(endOffset);
            lineStarts = null;
            stamp = STAMPS.incrementAndGet();
        }
        for (DocumentListener l : allListeners()) {
            l.documentChanged(event);
        }
    }

    public void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    private List<DocumentListener> allListeners() {
        List<DocumentListener> all = new ArrayList<>(listeners);
        all.addAll(EditorFactory.getInstance().getEventMulticaster().getDocumentListeners());
        return all;
    }

    private int[] lineStarts() {
        if (lineStarts == null) {
            String t = text;
            List<Integer> starts = new ArrayList<>();
            starts.add(0);
            for (int i = 0; i < t.length(); i++) {
                if (t.charAt(i) == '\n') {
                    starts.add(i + 1);
                }
            }
            lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
        }
        return lineStarts;
    }
}
