package io.lorlato.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.AsyncProcessIcon;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.rules.Bug2RuleClient;
import io.lorlato.intellij.rules.Bug2RuleFlow;
import io.lorlato.intellij.rules.RulesClient;
import io.lorlato.intellij.settings.LorlaToSettings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Bug2Rule wizard's pages.
 *
 * <p>Step <b>Code</b> shows the faulty/correct code and gathers the context
 * behind it into {@link Bug2RuleClient.Input}'s {@code supportFiles}. Step
 * <b>Rule</b> shows the incident fields, the rule template and its parameters.
 *
 * <p>Slow calls run off the EDT; their results are applied back on the EDT
 * with {@link ModalityState#any()} and skipped once the form is disposed.
 */
public final class Bug2RuleForm extends JPanel implements Disposable {

    private static final Logger LOG = Logger.getInstance(Bug2RuleForm.class);

    private static final String CODE = "code";
    private static final String RULE = "rule";

    private static final String[] SEVERITIES = {"ERROR", "WARNING", "INFO"};

    /** Background of the selected range inside a code area. */
    private static final Color SELECTED =
            new JBColor(new Color(0xFFF1A8), new Color(0x5A5427));

    private final Project project;
    private final ProjectReviewService service;

    /**
     * An editor selection: the file's path, name and full text, the selected
     * offsets, and the first/last line for display.
     */
    public record Origin(@NotNull String path, @NotNull String fileName,
                         @NotNull String text, int start, int end,
                         int firstLine, int lastLine) { }

    private final Bug2RuleFlow flow = new Bug2RuleFlow();
    private final CardLayout cards = new CardLayout();
    private final JPanel steps = new JPanel(cards);
    private String step = CODE;

    // --- Step CODE ---
    private final JBLabel origin = new JBLabel();
    private final JBRadioButton roleFaulty =
            new JBRadioButton(LorlaToBundle.message("bug2rule.roleFaulty"), true);
    private final JBRadioButton roleCorrect =
            new JBRadioButton(LorlaToBundle.message("bug2rule.roleCorrect"));
    /** Shown only when the form starts with code, to tell which side that code is. */
    private final JPanel roleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0));
    private final JBTextArea badCode = textArea(22, true);
    private final JBTextArea goodCode = textArea(22, true);
    /** Notes about the gathered code context. */
    private final JBLabel codeNotes = new JBLabel();

    // --- Step RULE ---
    private final JBTextArea notes = textArea(4, false);
    private final JBTextField ruleName = new JBTextField();
    private final JBTextField ruleId = new JBTextField();
    private final ComboBox<String> severity = new ComboBox<>(SEVERITIES);
    private final DefaultComboBoxModel<Bug2RuleClient.Template> templateModel =
            new DefaultComboBoxModel<>();
    private final ComboBox<Bug2RuleClient.Template> template =
            new ComboBox<>(templateModel);
    /** Description plus detector id/version/input, kept current by
     *  {@link #templateSelected()}. */
    private final JBLabel templateDescription = new JBLabel();
    private final JBTextArea parameters = textArea(3, true);
    private final JBTextField title = new JBTextField();
    private final JBTextField caseId = new JBTextField();
    private final JBTextArea cause = textArea(2, false);
    private final JBTextField pattern = new JBTextField();
    private final JBTextField owner = new JBTextField();
    private final JBCheckBox shareable =
            new JBCheckBox(LorlaToBundle.message("bug2rule.shareable"));
    private final JBTextArea counterExample = textArea(4, true);
    private final JBCheckBox activate =
            new JBCheckBox(LorlaToBundle.message("bug2rule.activate"));
    // --- Shared result panel ---
    private final JBLabel status = new JBLabel();
    private final AsyncProcessIcon spinner = new AsyncProcessIcon("LorlaTo.Bug2Rule");
    private final JBLabel busyLabel = new JBLabel();
    private final JPanel busyBar = new JPanel(new BorderLayout(JBUI.scale(6), 0));
    private final JBTextArea result = textArea(8, true);
    private final JButton openRule = new JButton(LorlaToBundle.message("bug2rule.openRule"));
    private final JButton openChecklist =
            new JButton(LorlaToBundle.message("bug2rule.openChecklist"));

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private List<Map<String, Object>> supportFiles = List.of();
    /** Where the code came from (path/line or SVN revision), sent with the recommendation. */
    private final Map<String, Object> originData = new LinkedHashMap<>();
    /** SVN history line passed along with the input. */
    private String history;
    private String referenceRuleId;
    private String suggestedTemplate;
    private Map<String, Object> suggestedParameters = Map.of();
    private String suggestedFor;
    /** Tag of the current selection highlight. */
    private Object selectionHighlight;

    private volatile String busy;
    private volatile boolean templatesLoaded;
    private volatile String templatesError;

    /** The most recently started run. */
    private ProgressIndicator running;
    /** All runs in flight, so {@link #dispose} cancels them. */
    private final Set<ProgressIndicator> runningAll = ConcurrentHashMap.newKeySet();
    private final AtomicInteger inFlight = new AtomicInteger();
    private boolean disposed;

    /** Set while fields are filled programmatically, so change events are ignored. */
    private boolean filling;

    /** Starts with the given faulty code, if any. */
    public Bug2RuleForm(@NotNull Project project, @Nullable String faultyCode) {
        this(project, faultyCode, null);
    }

    /** Starts from a selection inside the editor and completes its context through the engine. */
    public Bug2RuleForm(@NotNull Project project, @NotNull Origin selection) {
        this(project, null, selection);
    }

    private Bug2RuleForm(@NotNull Project project, @Nullable String faultyCode,
                         @Nullable Origin selection) {
        super(new BorderLayout());
        this.project = project;
        this.service = ProjectReviewService.getInstance(project);

        result.setEditable(false);
        notes.setEditable(false);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setBackground(UIUtil.getPanelBackground());
        cause.setLineWrap(true);
        cause.setWrapStyleWord(true);

        caseId.getEmptyText().setText("incident-20261019-120000");
        ruleId.getEmptyText().setText("SR-TEAM-STRING-EQ-001");
        severity.setRenderer(new ColoredListCellRenderer<>() {
            @Override
            protected void customizeCellRenderer(@NotNull JList<? extends String> list,
                                                 String value, int index, boolean selected,
                                                 boolean hasFocus) {
                append(value == null ? "" : LorlaToBundle.message("bug2rule.severity." + value));
            }
        });
        severity.setSelectedItem("WARNING");

        template.setRenderer(new ColoredListCellRenderer<>() {
            @Override
            protected void customizeCellRenderer(
                    @NotNull JList<? extends Bug2RuleClient.Template> list,
                    Bug2RuleClient.Template value, int index, boolean selected,
                    boolean hasFocus) {
                if (value != null && Bug2RuleClient.AUTO.equals(value.templateId())) {
                    append(value.title(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
                } else if (value != null) {
                    append(value.title().isBlank() ? value.templateId() : value.title());
                    append("  " + value.templateId(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
                }
            }
        });
        template.addActionListener(e -> templateSelected());

        openRule.addActionListener(e -> open(currentRuleFile()));
        openChecklist.addActionListener(e -> open(currentChecklist()));

        steps.add(codeStep(selection != null || faultyCode != null), CODE);
        steps.add(ruleStep(), RULE);
        add(steps, BorderLayout.CENTER);

        busyBar.add(spinner, BorderLayout.WEST);
        busyBar.add(busyLabel, BorderLayout.CENTER);
        busyBar.setBorder(JBUI.Borders.empty(4, 6));
        busyBar.setVisible(false);
        spinner.suspend();
        add(busyBar, BorderLayout.SOUTH);

        setPreferredSize(JBUI.size(1080, 760));

        for (JTextComponent input : new JTextComponent[]{
                caseId, title, cause, pattern, owner,
                badCode, goodCode, counterExample, ruleId, ruleName, parameters}) {
            input.getDocument().addDocumentListener(new DocumentAdapter() {
                @Override
                protected void textChanged(@NotNull DocumentEvent e) {
                    Bug2RuleForm.this.inputsChanged();
                }
            });
        }
        shareable.addActionListener(e -> inputsChanged());
        severity.addActionListener(e -> inputsChanged());

        if (faultyCode != null && !faultyCode.isBlank()) {
            badCode.setText(faultyCode);
            badCode.setCaretPosition(0);
        }
        if (selection != null) {
            badCode.setText(selection.text().substring(selection.start(), selection.end()));
            origin.setText(selection.firstLine() == selection.lastLine()
                    ? LorlaToBundle.message("bug2rule.originLine",
                    selection.fileName(), selection.firstLine())
                    : LorlaToBundle.message("bug2rule.originSelection",
                    selection.fileName(), selection.firstLine(), selection.lastLine()));
            originData.put("path", selection.path());
            originData.put("line", selection.firstLine());
            complete(selection);
        }
        update();
    }

    // ---------------------------------------------------------------- steps

    private JComponent codeStep(boolean fromSelection) {
        JPanel top = new JPanel(new BorderLayout(JBUI.scale(8), JBUI.scale(4)));
        JBLabel hint = new JBLabel(wrapped(LorlaToBundle.message("bug2rule.codeHint"), 900));
        hint.setForeground(UIUtil.getContextHelpForeground());
        top.add(hint, BorderLayout.NORTH);
        top.add(origin, BorderLayout.CENTER);
        JButton svn = new JButton(LorlaToBundle.message("bug2rule.fromSvn"));
        svn.addActionListener(e -> chooseFromSvn(null));
        top.add(svn, BorderLayout.EAST);

        ButtonGroup roles = new ButtonGroup();
        roles.add(roleFaulty);
        roles.add(roleCorrect);
        roleRow.add(new JBLabel(LorlaToBundle.message("bug2rule.selectedIs")));
        roleRow.add(roleFaulty);
        roleRow.add(roleCorrect);
        roleRow.setVisible(fromSelection);
        roleCorrect.addItemListener(e -> swap());

        JPanel north = new JPanel(new BorderLayout());
        north.add(top, BorderLayout.NORTH);
        north.add(roleRow, BorderLayout.SOUTH);

        JPanel code = new JPanel(new GridLayout(1, 2, JBUI.scale(10), 0));
        code.add(codeColumn(LorlaToBundle.message("bug2rule.faulty"),
                LorlaToBundle.message("bug2rule.copyRight"), badCode, true));
        code.add(codeColumn(LorlaToBundle.message("bug2rule.correct"),
                LorlaToBundle.message("bug2rule.copyLeft"), goodCode, false));

        JPanel panel = new JPanel(new BorderLayout(0, JBUI.scale(6)));
        panel.setBorder(JBUI.Borders.empty(4));
        panel.add(north, BorderLayout.NORTH);
        panel.add(code, BorderLayout.CENTER);
        codeNotes.setForeground(UIUtil.getContextHelpForeground());
        panel.add(codeNotes, BorderLayout.SOUTH);
        return panel;
    }

    private JComponent codeColumn(String label, String copy, JBTextArea area, boolean left) {
        JPanel header = new JPanel(new BorderLayout());
        JBLabel l = new JBLabel(label);
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        header.add(l, BorderLayout.WEST);
        JButton b = new JButton(copy);
        b.addActionListener(e -> copy(left));
        header.add(b, BorderLayout.EAST);
        JPanel column = new JPanel(new BorderLayout(0, JBUI.scale(4)));
        column.add(header, BorderLayout.NORTH);
        column.add(ScrollPaneFactory.createScrollPane(area), BorderLayout.CENTER);
        return column;
    }

    private JComponent ruleStep() {
        JPanel severityRow = new JPanel(new BorderLayout());
        severityRow.add(severity, BorderLayout.WEST);

        JPanel inputs = FormBuilder.createFormBuilder()
                .addLabeledComponent(LorlaToBundle.message("bug2rule.notes"),
                        notes, true)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.ruleName"), ruleName)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.ruleId"), ruleId)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.severity"), severityRow)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.template"),
                        template)
                .addComponent(templateDescription)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.parameters"),
                        ScrollPaneFactory.createScrollPane(parameters), true)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.incidentTitle"), title)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.caseId"), caseId)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.cause"),
                        ScrollPaneFactory.createScrollPane(cause))
                .addLabeledComponent(LorlaToBundle.message("bug2rule.pattern"), pattern)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.owner"), owner)
                .addLabeledComponent(LorlaToBundle.message("bug2rule.counterExample"),
                        ScrollPaneFactory.createScrollPane(counterExample), true)
                .addComponent(shareable)
                .addComponent(activate)
                .getPanel();
        inputs.setBorder(JBUI.Borders.empty(4));
        templateDescription.setForeground(UIUtil.getContextHelpForeground());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0));
        buttons.add(openRule);
        buttons.add(openChecklist);

        JPanel resultPanel = new JPanel(new BorderLayout(0, JBUI.scale(4)));
        resultPanel.setBorder(JBUI.Borders.empty(4));
        resultPanel.add(status, BorderLayout.NORTH);
        resultPanel.add(ScrollPaneFactory.createScrollPane(result), BorderLayout.CENTER);
        resultPanel.add(buttons, BorderLayout.SOUTH);

        OnePixelSplitter splitter = new OnePixelSplitter(true, 0.66f);
        splitter.setFirstComponent(ScrollPaneFactory.createScrollPane(
                new WidthTrackingPanel(inputs), true));
        splitter.setSecondComponent(resultPanel);
        return splitter;
    }

    private static JBTextArea textArea(int rows, boolean monospaced) {
        JBTextArea area = new JBTextArea(rows, 40);
        if (monospaced) {
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
        }
        return area;
    }

    private static String wrapped(String text, int width) {
        return "<html><body style='width: " + width + "px'>"
                + FindingTexts.html(text) + "</body></html>";
    }

    /** Keeps the form at the viewport width so it only scrolls vertically. */
    private static final class WidthTrackingPanel extends JPanel implements Scrollable {

        WidthTrackingPanel(JComponent content) {
            super(new BorderLayout());
            add(content, BorderLayout.CENTER);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return JBUI.scale(16);
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    // ----------------------------------------------------------- code step

    /** Work done off the EDT; returns what to apply on the EDT afterwards. */
    private interface Step {
        Runnable run(ProgressIndicator indicator) throws EngineException;
    }

    /** Copies one side's code to the other, asking before overwriting different text. */
    private void copy(boolean leftToRight) {
        JBTextArea from = leftToRight ? badCode : goodCode;
        JBTextArea to = leftToRight ? goodCode : badCode;
        if (!to.getText().isBlank() && !to.getText().equals(from.getText())
                && !Dialogs.yes(this, LorlaToBundle.message("bug2rule.overwrite"),
                LorlaToBundle.message("bug2rule.title"))) {
            return;
        }
        int[] highlight = highlightOf(from);
        to.setText(from.getText());
        highlight(to, highlight);
        to.requestFocusInWindow();
    }

    /** Changes which side is which without losing the code. */
    private void swap() {
        String left = badCode.getText();
        int[] leftHighlight = highlightOf(badCode);
        String right = goodCode.getText();
        int[] rightHighlight = highlightOf(goodCode);
        badCode.setText(right);
        highlight(badCode, rightHighlight);
        goodCode.setText(left);
        highlight(goodCode, leftHighlight);
    }

    private static int[] highlightOf(JBTextArea area) {
        for (Highlighter.Highlight h : area.getHighlighter().getHighlights()) {
            return new int[]{h.getStartOffset(), h.getEndOffset()};
        }
        return null;
    }

    private void highlight(JBTextArea area, @Nullable int[] range) {
        area.getHighlighter().removeAllHighlights();
        if (range == null || range[1] <= range[0] || range[1] > area.getDocument().getLength()) {
            return;
        }
        try {
            selectionHighlight = area.getHighlighter()
                    .addHighlight(range[0], range[1],
                            new DefaultHighlighter.DefaultHighlightPainter(SELECTED));
            area.setCaretPosition(range[0]);
        } catch (BadLocationException e) {
            selectionHighlight = null;
        }
    }

    /** Asks the engine for the code context around the selection and keeps it as
     *  {@code supportFiles}. A failure only shows a note; the code itself is already here. */
    private void complete(@NotNull Origin selection) {
        run(LorlaToBundle.message("bug2rule.running.context"),
                indicator -> {
                    Bug2RuleClient.Context c;
                    try {
                        c = Bug2RuleClient.context(service, selection.path(), selection.text(),
                                selection.start(), selection.end(), indicator);
                    } catch (EngineException e) {
                        String why = e.getMessage();
                        return () -> codeNotes.setText(wrapped(
                                LorlaToBundle.message("bug2rule.contextFailed", why), 900));
                    }
                    return () -> {
                        // Without code from the engine the selection stays as it is.
                        if (c.code().isBlank()) {
                            return;
                        }
                        supportFiles = c.supportFiles();
                        JBTextArea target = roleCorrect.isSelected() ? goodCode : badCode;
                        target.setText(c.code());
                        highlight(target, new int[]{c.selectionStart(), c.selectionEnd()});
                        codeNotes.setText(wrapped(String.join(" ", c.notes()), 900));
                    };
                });
    }

    /**
     * Fills both code areas from an SVN revision chosen in a dialog: the text
     * before as the faulty side and the text after as the correct one, with the
     * revision's support files.
     */
    public void chooseFromSvn(@Nullable String path) {
        String target = path != null ? path
                : originData.get("path") instanceof String p
                && originData.get("revision") == null ? p : null;
        SvnHistoryDialog dialog = new SvnHistoryDialog(project, service, target);
        if (!dialog.showAndGet() || dialog.choice() == null) {
            return;
        }
        SvnHistoryDialog.Choice ch = dialog.choice();
        roleRow.setVisible(false);
        roleFaulty.setSelected(true);
        // Clear highlights first; their ranges may not fit the new text.
        badCode.getHighlighter().removeAllHighlights();
        goodCode.getHighlighter().removeAllHighlights();
        badCode.setText(ch.before());
        goodCode.setText(ch.after());
        badCode.setCaretPosition(0);
        goodCode.setCaretPosition(0);
        supportFiles = ch.supportFiles();
        originData.clear();
        originData.put("path", ch.path());
        originData.put("revision", ch.revision());
        originData.put("message", ch.message());
        originData.put("author", ch.author());
        history = "SVN r" + ch.revision() + " (" + ch.author() + ", " + ch.date()
                + "): " + ch.message();
        origin.setText(LorlaToBundle.message("bug2rule.originSvn",
                ch.path(), ch.revision(), ch.author(), SvnHistoryDialog.firstLine(ch.message())));
        codeNotes.setText(wrapped(String.join(" ", ch.notes()), 900));
        showStep(CODE);
    }

    // --------------------------------------------------- navigation

    /** Whether the code card is shown. */
    public boolean onCodeStep() {
        return CODE.equals(step);
    }

    /** Enabled while code is shown and nothing is in flight. */
    public boolean canNext() {
        return busy == null && onCodeStep();
    }

    /** Enabled while the rule step is shown and nothing is in flight. */
    public boolean canBack() {
        return busy == null && !onCodeStep();
    }

    /** Returns to the code card; rule inputs are kept. */
    public void back() {
        showStep(CODE);
    }

    private void showStep(String name) {
        step = name;
        cards.show(steps, name);
        update();
    }

    /**
     * Checks the code card: both sides are required and must differ.
     *
     * @return a validation result for the dialog, or {@code null} when the step passes
     */
    @Nullable
    public ValidationInfo checkCode() {
        if (badCode.getText().isBlank()) {
            return new ValidationInfo(LorlaToBundle.message("bug2rule.error.code"), badCode);
        }
        if (goodCode.getText().isBlank()) {
            return new ValidationInfo(LorlaToBundle.message("bug2rule.error.code"), goodCode);
        }
        if (badCode.getText().strip().equals(goodCode.getText().strip())) {
            return new ValidationInfo(LorlaToBundle.message("bug2rule.error.same"), goodCode);
        }
        return null;
    }

    /**
     * Next: asks the engine for a suggested rule, fills the rule fields and shows
     * the rule step. Unchanged code reuses the last suggestion.
     *
     * @return a problem to show when the code step is not ready, else {@code null}
     *         (engine failures arrive in the result text, not a dialog)
     */
    @Nullable
    public ValidationInfo next() {
        if (busy != null) {
            return null;
        }
        ValidationInfo problem = checkCode();
        if (problem != null) {
            return problem;
        }
        String key = badCode.getText() + "\u0000" + goodCode.getText()
                + "\u0000" + supportFiles.size();
        if (key.equals(suggestedFor)) {
            showStep(RULE);
            return null;
        }
        Bug2RuleClient.Input code = new Bug2RuleClient.Input(
                "", "", null, null, null,
                shareable.isSelected(),
                badCode.getText(), goodCode.getText(), counterExample.getText(),
                Bug2RuleClient.AUTO, "", Map.of(), null, null, null, supportFiles, history);
        Map<String, Object> from = new LinkedHashMap<>(originData);
        run(LorlaToBundle.message("bug2rule.running.suggest"), indicator -> {
            Bug2RuleClient.Suggestion s =
                    Bug2RuleClient.recommend(service, code, from, indicator);
            return () -> {
                apply(s);
                suggestedFor = key;
                showStep(RULE);
            };
        });
        return null;
    }

    /** The engine's suggestion into the visible fields (EDT). */
    private void apply(@NotNull Bug2RuleClient.Suggestion s) {
        filling = true;
        try {
            ruleName.setText(s.ruleTitle());
            ruleId.setText(s.ruleId());
            title.setText(s.title());
            caseId.setText(s.caseId());
            severity.setSelectedItem(List.of(SEVERITIES).contains(s.severity())
                    ? s.severity() : "WARNING");
            referenceRuleId = s.referenceRuleId();
            suggestedTemplate = s.template() == null ? Bug2RuleClient.AUTO : s.template();
            suggestedParameters = s.parameters();
            selectTemplate(suggestedTemplate);
            List<String> lines = new ArrayList<>();
            s.notes().forEach(n -> lines.add("\u2022 " + n));
            notes.setText(String.join("\n", lines));
            notes.setCaretPosition(0);
        } finally {
            filling = false;
        }
        inputsChanged();
    }

    public void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    // ---------------------------------------------------------------- state

    @NotNull
    public Bug2RuleFlow flow() {
        return flow;
    }

    public boolean isIdle() {
        return busy == null;
    }

    public boolean templatesLoaded() {
        return templatesLoaded;
    }

    @Nullable
    public String templatesError() {
        return templatesError;
    }

    public boolean canGenerate() {
        return busy == null && template.getSelectedItem() != null;
    }

    public boolean canValidate() {
        return busy == null && flow.canValidate();
    }

    public boolean canSave() {
        return busy == null && flow.canSave();
    }

    /** The faulty side while it is empty, otherwise the correct side. */
    @NotNull
    public JComponent preferredFocus() {
        return badCode.getText().isBlank() ? badCode : goodCode;
    }

    /** Ids of the templates in the picker, in order, including {@code auto}. */
    @NotNull
    public List<String> templateIds() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < templateModel.getSize(); i++) {
            ids.add(templateModel.getElementAt(i).templateId());
        }
        return ids;
    }

    /** The currently selected template. */
    @Nullable
    public Bug2RuleClient.Template currentTemplate() {
        return selectedTemplate();
    }

    /** Raw text of the parameter area. */
    @NotNull
    public String parametersText() {
        return parameters.getText();
    }

    @NotNull
    public String faultyCode() {
        return badCode.getText();
    }

    @NotNull
    public String correctCode() {
        return goodCode.getText();
    }

    /** The result text area content. */
    @NotNull
    public String resultText() {
        return result.getText();
    }

    /** One-line summary of the rule fields. */
    @NotNull
    public String describe() {
        return "rule " + ruleId.getText() + " \"" + ruleName.getText() + "\""
                + " severity " + severity.getSelectedItem()
                + ", template " + (selectedTemplate() == null ? "-" : selectedTemplate().templateId())
                + ", parameters " + parameters.getText().replace('\n', ' ')
                + ", title \"" + title.getText() + "\", case " + caseId.getText()
                + ", stubs " + supportFiles.size()
                + ", notes: " + notes.getText().replace('\n', ' ');
    }

    public void setActivate(boolean value) {
        activate.setSelected(value);
    }

    /** Tells the flow about user edits; ignored while fields are filled programmatically. */
    private void inputsChanged() {
        if (!filling) {
            flow.inputsChanged();
            update();
        }
    }

    // ------------------------------------------------------------ rendering

    private void update() {
        String text = flow.text();
        if (!text.equals(result.getText())) {
            result.setText(text);
            result.setCaretPosition(0);
        }

        String working = busy;
        busyBar.setVisible(working != null);
        if (working != null) {
            busyLabel.setText(working);
            spinner.resume();
        } else {
            spinner.suspend();
        }

        String line;
        if (templatesError != null) {
            line = LorlaToBundle.message("bug2rule.templatesFailed", templatesError);
        } else if (!templatesLoaded) {
            line = LorlaToBundle.message("bug2rule.templatesLoading");
        } else if (flow.canSave() && flow.saved() != null && flow.saved().ok()) {
            line = LorlaToBundle.message("bug2rule.next.saved",
                    flow.saved().packageId() + "@" + flow.saved().packageVersion());
        } else if (flow.canSave()) {
            line = LorlaToBundle.message("bug2rule.next.save");
        } else if (flow.canValidate()) {
            line = LorlaToBundle.message("bug2rule.next.validate");
        } else if (suggestedFor != null) {
            line = LorlaToBundle.message("bug2rule.next.suggested");
        } else {
            line = LorlaToBundle.message("bug2rule.next.generate");
        }
        status.setText(line);

        openRule.setEnabled(currentRuleFile() != null);
        openChecklist.setEnabled(currentChecklist() != null);

        for (Runnable l : listeners) {
            l.run();
        }
    }

    @Nullable
    private Path currentRuleFile() {
        Bug2RuleClient.Generation g = flow.generation();
        return g != null && g.generated() ? g.ruleFile() : null;
    }

    @Nullable
    private Path currentChecklist() {
        Bug2RuleClient.Generation g = flow.generation();
        return g != null && g.generated() ? g.checklist() : null;
    }

    // ---------------------------------------------------------- templates

    /** Fetches the template catalog and adopts it when it arrives; a failure
     *  shows in the status line. */
    public void loadTemplates() {
        run(LorlaToBundle.message("bug2rule.templatesLoading"),
                indicator -> {
                    try {
                        List<Bug2RuleClient.Template> templates =
                                Bug2RuleClient.templates(service, indicator);
                        return () -> setTemplates(templates);
                    } catch (EngineException e) {
                        String message = e.getMessage();
                        return () -> {
                            templatesError = message;
                            templatesLoaded = false;
                        };
                    }
                });
    }

    /** Adds the catalog below an {@code auto} entry, which always stays first. */
    public void setTemplates(@NotNull List<Bug2RuleClient.Template> templates) {
        templateModel.removeAllElements();
        templateModel.addElement(new Bug2RuleClient.Template(
                Bug2RuleClient.AUTO,
                LorlaToBundle.message("bug2rule.auto.title"),
                LorlaToBundle.message("bug2rule.auto.description"),
                "", "", "", Map.of()));
        for (Bug2RuleClient.Template t : templates) {
            templateModel.addElement(t);
        }
        templatesError = null;
        templatesLoaded = true;
        if (suggestedTemplate == null || !selectTemplate(suggestedTemplate)) {
            template.setSelectedIndex(0);
        }
        templateSelected();
    }

    public boolean selectTemplate(@NotNull String templateId) {
        for (int i = 0; i < templateModel.getSize(); i++) {
            if (templateModel.getElementAt(i).templateId().equals(templateId)) {
                template.setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    @Nullable
    private Bug2RuleClient.Template selectedTemplate() {
        Object item = template.getSelectedItem();
        return item instanceof Bug2RuleClient.Template t ? t : null;
    }

    private void templateSelected() {
        Bug2RuleClient.Template t = selectedTemplate();
        boolean auto = t != null && Bug2RuleClient.AUTO.equals(t.templateId());
        // The template description is shown only for an English locale;
        // otherwise only the detector line.
        boolean english = "en".equals(LorlaToSettings.effectiveLocaleSafe().getLanguage());
        String detector = t == null ? ""
                : "[" + t.detectorId() + "@" + t.detectorVersion() + ", " + t.inputKind() + "]";
        templateDescription.setText(t == null ? ""
                : wrapped(auto ? t.description()
                    : english ? t.description() + "  " + detector : detector, 640));
        // A suggestion's parameters win over the template defaults.
        boolean suggested = t != null && t.templateId().equals(suggestedTemplate);
        parameters.setText(t != null && !auto
                ? (suggested ? format(suggestedParameters)
                : Bug2RuleClient.parametersText(t.defaultParameters())) : "");
        parameters.setEnabled(!auto);
        parameters.setCaretPosition(0);
        update();
    }

    /** Writes values back as {@code key=value} lines, lists joined with commas. */
    private static String format(Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            String text;
            if (v instanceof Iterable<?> items) {
                List<String> parts = new ArrayList<>();
                items.forEach(item -> parts.add(String.valueOf(item)));
                text = String.join(",", parts);
            } else {
                text = String.valueOf(v);
            }
            sb.append(e.getKey()).append('=').append(text).append('\n');
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------- fill

    /** Fills the wizard's fields from an input without calling the engine. */
    public void fill(@NotNull Bug2RuleClient.Input input) {
        filling = true;
        try {
            caseId.setText(input.caseId());
            title.setText(input.title());
            cause.setText(nz(input.confirmedCause()));
            pattern.setText(nz(input.requestedPattern()));
            owner.setText(nz(input.owner()));
            shareable.setSelected(input.shareable());
            badCode.setText(input.badCode());
            goodCode.setText(input.goodCode());
            counterExample.setText(nz(input.counterExample()));
            selectTemplate(input.template());
            ruleId.setText(input.ruleId());
            ruleName.setText(nz(input.ruleTitle()));
            if (input.severity() != null) {
                severity.setSelectedItem(input.severity());
            }
            supportFiles = input.supportFiles();
            if (!input.parameters().isEmpty()) {
                parameters.setText(format(input.parameters()));
            }
        } finally {
            filling = false;
        }
        inputsChanged();
    }

    // ---------------------------------------------------------------- input

    /**
     * Validates on the EDT and reports the first problem against its field.
     */
    @Nullable
    public ValidationInfo checkInput() {
        if (!Bug2RuleClient.CASE_ID.matcher(caseId.getText().trim()).matches()) {
            return new ValidationInfo(LorlaToBundle.message("bug2rule.error.caseId"), caseId);
        }
        if (title.getText().isBlank()) {
            return new ValidationInfo(LorlaToBundle.message("bug2rule.error.title"), title);
        }
        if (badCode.getText().isBlank()) {
            return new ValidationInfo(LorlaToBundle.message("bug2rule.error.code"), badCode);
        }
        if (goodCode.getText().isBlank()) {
            return new ValidationInfo(LorlaToBundle.message("bug2rule.error.code"), goodCode);
        }
        if (selectedTemplate() == null) {
            return new ValidationInfo(
                    LorlaToBundle.message("bug2rule.error.template"), template);
        }
        if (!Bug2RuleClient.RULE_ID.matcher(ruleId.getText().trim()).matches()) {
            return new ValidationInfo(LorlaToBundle.message("bug2rule.error.ruleId"), ruleId);
        }
        try {
            Bug2RuleClient.parseParameters(parameters.getText());
        } catch (IllegalArgumentException e) {
            return new ValidationInfo(
                    LorlaToBundle.message("bug2rule.error.parameter", e.getMessage()),
                    parameters);
        }
        return null;
    }

    /** A snapshot of the form as engine input, taken on the EDT. */
    @NotNull
    public Bug2RuleClient.Input input() {
        Bug2RuleClient.Template t = selectedTemplate();
        Object sev = severity.getSelectedItem();
        return new Bug2RuleClient.Input(
                caseId.getText().trim(),
                title.getText().trim(),
                cause.getText(),
                pattern.getText(),
                owner.getText(),
                shareable.isSelected(),
                badCode.getText(),
                goodCode.getText(),
                counterExample.getText(),
                t == null ? "" : t.templateId(),
                ruleId.getText().trim(),
                Bug2RuleClient.parseParameters(parameters.getText()),
                sev == null ? null : sev.toString(),
                ruleName.getText().isBlank() ? null : ruleName.getText().trim(),
                referenceRuleId,
                supportFiles,
                history);
    }

    // ---------------------------------------------------------------- runs

    /**
     * Generates the rule draft from the form's inputs.
     *
     * @return a validation problem when the inputs block the call, else {@code null}
     */
    @Nullable
    public ValidationInfo generate() {
        if (busy != null) {
            return null;
        }
        ValidationInfo problem = checkInput();
        if (problem != null) {
            return problem;
        }
        Bug2RuleClient.Input input = input();
        String actor = Bug2RuleClient.actor();
        run(LorlaToBundle.message("bug2rule.running.generate"), indicator -> {
            Bug2RuleClient.Generation g =
                    Bug2RuleClient.generate(service, input, actor, indicator);
            return () -> flow.generated(g);
        });
        return null;
    }

    /** Validates the generated draft. */
    public void validateDraft() {
        Bug2RuleClient.Generation g = flow.generation();
        if (busy != null || g == null || !flow.canValidate()) {
            return;
        }
        String actor = Bug2RuleClient.actor();
        run(LorlaToBundle.message("bug2rule.running.validate"), indicator -> {
            Bug2RuleClient.Validation v =
                    Bug2RuleClient.validate(service, g.caseId(), actor, indicator);
            return () -> flow.validated(v);
        });
    }

    /**
     * Saves the draft and publishes that the rules were updated.
     */
    public void save() {
        Bug2RuleClient.Generation g = flow.generation();
        if (busy != null || g == null || !flow.canSave()) {
            return;
        }
        String actor = Bug2RuleClient.actor();
        boolean activateIt = activate.isSelected();
        run(LorlaToBundle.message("bug2rule.running.save"), indicator -> {
            Bug2RuleClient.Saved s = Bug2RuleClient.save(
                    service, g.caseId(), actor, activateIt, indicator);
            RulesClient.publishUpdated(project);
            return () -> flow.saved(s);
        });
    }

    /**
     * Runs {@code step} off the EDT and applies the result back on it, then
     * re-renders. A cancelled step applies nothing; failures go to the flow.
     */
    private void run(String text, Step step) {
        ProgressIndicator indicator = new EmptyProgressIndicator();
        running = indicator;
        runningAll.add(indicator);
        inFlight.incrementAndGet();
        busy = text;
        update();
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Runnable apply;
            try {
                apply = step.run(indicator);
            } catch (ProcessCanceledException e) {
                apply = () -> { };
            } catch (EngineException e) {
                String message = e.getMessage();
                apply = () -> flow.failed(message);
            } catch (RuntimeException e) {
                LOG.warn("LorlaTo Bug2Rule step failed", e);
                String message = String.valueOf(e);
                apply = () -> flow.failed(message);
            }
            Runnable done = apply;
            ApplicationManager.getApplication().invokeLater(() -> {
                if (disposed) {
                    return;
                }
                runningAll.remove(indicator);
                if (inFlight.decrementAndGet() == 0) {
                    running = null;
                    busy = null;
                }
                done.run();
                update();
            }, ModalityState.any());
        });
    }

    // ------------------------------------------------------------- actions

    private void open(@Nullable Path file) {
        if (file == null || project.isDisposed()) {
            return;
        }
        VirtualFile vf = LocalFileSystem.getInstance().findFileByNioFile(file);
        if (vf == null) {
            vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file);
        }
        if (vf == null) {
            Dialogs.warning(project, LorlaToBundle.message("navigate.missing", file.toString()),
                    LorlaToBundle.message("bug2rule.title"));
            return;
        }
        FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, vf), true);
    }

    @Override
    public void dispose() {
        disposed = true;
        for (ProgressIndicator r : runningAll) {
            r.cancel();
        }
        listeners.clear();
        Disposer.dispose(spinner);
    }

    // ========================================================== snapshot access

    /** Sets both code sides directly. */
    public void setCode(@NotNull String faulty, @NotNull String correct) {
        badCode.setText(faulty);
        goodCode.setText(correct);
    }

    public void showStepForSnapshot(boolean code) {
        showStep(code ? CODE : RULE);
    }

    private static String nz(@Nullable String s) {
        return s == null ? "" : s;
    }
}
