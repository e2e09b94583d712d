/* Stand-in for the IntelliJ Platform: the host's text editor — a JTextArea bound to a Document, with the external annotators' highlights and quick fixes. */
package com.intellij.idea;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ExternalLanguageAnnotators;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

import org.jetbrains.annotations.NotNull;

/** Annotators run on opening, after edits settle and on DaemonCodeAnalyzer.restart; Alt+Enter lists the fixes at the caret. */
final class EditorTab extends JScrollPane {
    private static final Logger LOG = Logger.getInstance(EditorTab.class);

    final Editor editor;
    final JTextArea area;
    private final Project project;
    private final Document document;
    private final Disposable disposable = Disposer.newDisposable("editor tab");
    private final Map<ExternalAnnotator<?, ?>, List<Annotation>> results = new ConcurrentHashMap<>();
    private final Timer settle = new Timer(700, e -> annotate());
    private boolean syncing;
    private int pass;

    EditorTab(@NotNull Project project, @NotNull Editor editor) {
        this.project = project;
        this.editor = editor;
        this.document = editor.getDocument();
        area = new JTextArea(document.getText()) {
            @Override
            public String getToolTipText(MouseEvent e) {
                return tooltipAt(viewToModel2D(e.getPoint()));
            }
        };
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        area.setTabSize(4);
        area.putClientProperty(CommonDataKeys.EDITOR, editor);
        area.putClientProperty(CommonDataKeys.VIRTUAL_FILE, editor.getVirtualFile());
        ToolTipManager.sharedInstance().registerComponent(area);
        setViewportView(area);
        settle.setRepeats(false);

        area.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                String text = area.getText().substring(e.getOffset(), e.getOffset() + e.getLength());
                push(() -> document.insertString(e.getOffset(), text));
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                push(() -> document.deleteString(e.getOffset(), e.getOffset() + e.getLength()));
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {}
        });
        document.addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    pull();
                    settle.restart();
                });
            }
        }, disposable);
        area.addCaretListener(e -> {
            editor.setCaretOffset(e.getDot());
            editor.getSelectionModel().setSelection(e.getMark(), e.getDot());
        });
        area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK), "fixes");
        area.getActionMap().put("fixes", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFixes();
            }
        });
    }

    /** A change typed in the text area goes into the Document as a write command. */
    private void push(Runnable change) {
        if (syncing) return;
        syncing = true;
        try {
            WriteCommandAction.runWriteCommandAction(project, change);
        } finally {
            syncing = false;
        }
    }

    /** Brings the text area to the Document's text, replacing only the part that differs. */
    private void pull() {
        String a = area.getText();
        String b = document.getText();
        if (a.equals(b)) return;
        int p = 0;
        while (p < a.length() && p < b.length() && a.charAt(p) == b.charAt(p)) p++;
        int s = 0;
        while (s < a.length() - p && s < b.length() - p && a.charAt(a.length() - 1 - s) == b.charAt(b.length() - 1 - s)) s++;
        syncing = true;
        try {
            area.replaceRange(b.substring(p, b.length() - s), p, a.length() - s);
        } finally {
            syncing = false;
        }
    }

    /** Shows the editor's caret and its selection, the caret at the selection's end it stands on (else its start). */
    void showCaret() {
        int length = area.getDocument().getLength();
        SelectionModel selection = editor.getSelectionModel();
        int start = Math.min(selection.getSelectionStart(), length);
        int end = Math.min(selection.getSelectionEnd(), length);
        boolean atEnd = editor.getCaretOffset() == selection.getSelectionEnd();
        if (selection.hasSelection()) {
            area.setCaretPosition(atEnd ? start : end);
            area.moveCaretPosition(atEnd ? end : start);
        } else {
            area.setCaretPosition(Math.min(editor.getCaretOffset(), length));
        }
        area.requestFocusInWindow();
    }

    /** collectInformation here, doAnnotate on a pooled thread, apply back here into a fresh holder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void annotate() {
        PsiFile psi = editor.getVirtualFile() == null ? null : PsiManager.getInstance(project).findFile(editor.getVirtualFile());
        if (psi == null || project.isDisposed()) return;
        int mine = ++pass;
        Application app = ApplicationManager.getApplication();
        for (ExternalAnnotator a : ExternalLanguageAnnotators.allForFile(psi.getLanguage(), psi)) {
            // collectInformation is always given false for hasErrors, whereas the platform passes
            // whether earlier highlighting already found errors in the file.
            Object info = a.collectInformation(psi, editor, false);
            if (info == null) {
                results.remove(a);
                paint();
                continue;
            }
            app.executeOnPooledThread(() -> {
                try {
                    // The indicator is never cancelled, so a doAnnotate still running after an
                    // edit runs to its end, whereas the platform's daemon cancels it. Its result
                    // is then dropped by the pass check below, because a newer annotate has raised
                    // the pass.
                    Object result = ProgressManager.getInstance().runProcess(() -> a.doAnnotate(info), new EmptyProgressIndicator());
                    app.invokeLater(() -> {
                        if (mine != pass || Disposer.isDisposed(disposable)) return;
                        AnnotationHolder holder = new AnnotationHolder();
                        a.apply(psi, result, holder);
                        results.put(a, holder.getAnnotations());
                        paint();
                    });
                } catch (RuntimeException e) {
                    LOG.warn("annotator " + a.getClass().getName() + " failed", e);
                }
            });
        }
    }

    private List<Annotation> annotations() {
        List<Annotation> all = new ArrayList<>();
        results.values().forEach(all::addAll);
        return all;
    }

    private void paint() {
        area.getHighlighter().removeAllHighlights();
        int length = area.getDocument().getLength();
        for (Annotation a : annotations()) {
            if (a.range() == null) continue;
            Color color = a.severity() == HighlightSeverity.ERROR ? new Color(255, 190, 190)
                    : a.severity() == HighlightSeverity.WARNING ? new Color(255, 225, 150) : new Color(210, 225, 255);
            int start = Math.min(a.range().getStartOffset(), length);
            try {
                area.getHighlighter().addHighlight(start, Math.min(Math.max(a.range().getEndOffset(), start + 1), length),
                        new DefaultHighlighter.DefaultHighlightPainter(color));
            } catch (BadLocationException ignored) {
            }
        }
        area.repaint();
    }

    private List<Annotation> at(int offset) {
        return annotations().stream().filter(a -> a.range() != null
                && a.range().getStartOffset() <= offset && offset <= a.range().getEndOffset()).toList();
    }

    private String tooltipAt(int offset) {
        List<String> tips = at(offset).stream().map(a -> a.tooltip() != null ? a.tooltip() : a.message()).toList();
        return tips.isEmpty() ? null : "<html>" + String.join("<hr>", tips).replace("<html>", "").replace("</html>", "") + "</html>";
    }

    /** Alt+Enter: the available fixes of the annotations at the caret (or on its line), run as a write command when they ask to. */
    private void showFixes() {
        int offset = area.getCaretPosition();
        List<Annotation> here = at(offset);
        if (here.isEmpty()) {
            int line = document.getLineNumber(offset);
            here = annotations().stream().filter(a -> a.range() != null && document.getLineNumber(
                    Math.min(a.range().getStartOffset(), document.getTextLength())) == line).toList();
        }
        PsiFile psi = PsiManager.getInstance(project).findFile(editor.getVirtualFile());
        JPopupMenu menu = new JPopupMenu();
        for (Annotation a : here) {
            for (IntentionAction fix : a.fixes()) {
                if (!fix.isAvailable(project, editor, psi)) continue;
                JMenuItem item = new JMenuItem(fix.getText());
                item.addActionListener(e -> {
                    if (fix.startInWriteAction()) {
                        WriteCommandAction.writeCommandAction(project).withName(fix.getText())
                                .run(() -> fix.invoke(project, editor, psi));
                    } else {
                        fix.invoke(project, editor, psi);
                    }
                });
                menu.add(item);
            }
        }
        if (menu.getComponentCount() == 0) {
            JMenuItem none = new JMenuItem("No quick fixes here");
            none.setEnabled(false);
            menu.add(none);
        }
        try {
            Rectangle r = area.modelToView2D(offset).getBounds();
            menu.show(area, r.x, r.y + r.height);
        } catch (BadLocationException ignored) {
        }
    }

    void dispose() {
        settle.stop();
        Disposer.dispose(disposable);
    }
}
