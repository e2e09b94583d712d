/*
 * Builds the LorlaTo settings form, loads it from and saves it to the application-wide
 * LorlaToSettings, and reports whether the form differs from what is stored. createComponent
 * creates the controls and then calls reset to fill them; isModified and reset do nothing while no
 * panel exists, meaning before createComponent or after disposeUIResources. apply stores the form
 * as a new Values copy and then reacts to what changed. A change to the JVM, heap or language
 * restarts the engine. Any relevant change re-highlights every open, undisposed project.
 */
package io.lorlato.intellij.settings;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.JBIntSpinner;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.UIUtil;

import io.lorlato.api.protocol.Messages;
import io.lorlato.intellij.PlatformCompat;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.engine.JavaLocator;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.rules.RulesClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * LorlaTo settings page (Settings > Tools > LorlaTo): the engine JVM, engine
 * language, annotate-while-editing, and the built-in rule groups.
 */
public final class LorlaToConfigurable implements Configurable {

    /** null outside a createComponent()/disposeUIResources() window. */
    private JPanel panel;
    private TextFieldWithBrowseButton javaField;
    private JBIntSpinner heapSpinner;
    private ComboBox<String> languageCombo;
    private JBCheckBox annotateBox;
    /** Built-in rule group toggles, one per {@link LorlaToSettings#RULE_GROUPS} entry. */
    private final Map<String, JBCheckBox> groupBoxes = new LinkedHashMap<>();

    @Override
    public @Nls String getDisplayName() {
        return "LorlaTo";
    }

    @Override
    public @Nullable JComponent createComponent() {
        javaField = new TextFieldWithBrowseButton();
        javaField.addBrowseFolderListener(new TextBrowseFolderListener(
                FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor()
                        .withTitle(LorlaToBundle.message("settings.java.browse"))));

        // Starts at DEFAULT_HEAP_MB (1536), with a minimum of MIN_HEAP_MB (256), a maximum of
        // 65536 and a step of 128; reset() overwrites the initial value with the stored one.
        heapSpinner = new JBIntSpinner(LorlaToSettings.DEFAULT_HEAP_MB, LorlaToSettings.MIN_HEAP_MB, 65536, 128);

        // The items are the raw language codes and the renderer only changes how they are
        // displayed, so getSelectedItem() in fromUi yields a code such as "ja" that can be stored
        // directly.
        languageCombo = new ComboBox<>(LorlaToSettings.LANGUAGES.toArray(new String[0]));
        languageCombo.setRenderer(new ColoredListCellRenderer<>() {
            @Override
            protected void customizeCellRenderer(@NotNull JList<? extends String> list, String value, int index, boolean selected, boolean hasFocus) {
                // "system", and any code not matched in languageName, falls to the default branch
                // and shows the translated system-language label.
                append(languageName(value));
            }
        });

        annotateBox = new JBCheckBox(LorlaToBundle.message("settings.annotate"));

        JBLabel javaHint = new JBLabel(LorlaToBundle.message("settings.java.hint", String.valueOf(JavaLocator.MIN_FEATURE)));
        javaHint.setForeground(UIUtil.getContextHelpForeground());
        JBLabel restartHint = new JBLabel(LorlaToBundle.message("settings.restartHint"));
        restartHint.setForeground(UIUtil.getContextHelpForeground());

        FormBuilder form = FormBuilder.createFormBuilder()
                .addLabeledComponent(LorlaToBundle.message("settings.java"), javaField)
                .addComponentToRightColumn(javaHint)
                .addLabeledComponent(LorlaToBundle.message("settings.heap"), heapSpinner)
                .addLabeledComponent(LorlaToBundle.message("settings.language"), languageCombo)
                .addComponent(annotateBox)
                .addComponent(new TitledSeparator(LorlaToBundle.message("settings.groups")));
        // Clearing before the loop keeps a repeated createComponent from mixing in boxes from an
        // earlier panel; the LinkedHashMap keeps RULE_GROUPS order for the boxes and for later
        // iteration.
        groupBoxes.clear();
        for (String group : LorlaToSettings.RULE_GROUPS) {
            JBCheckBox box = new JBCheckBox(LorlaToBundle.message("settings.group." + group));
            groupBoxes.put(group, box);
            form.addComponent(box);
        }
        JBLabel groupsNote = new JBLabel(LorlaToBundle.message("settings.groups.note"));
        groupsNote.setForeground(UIUtil.getContextHelpForeground());
        panel = form
                .addComponent(groupsNote)
                .addSeparator()
                .addComponent(new JBLabel(engineStatus()))
                .addComponent(restartHint)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();
        // This must run after panel is assigned, because reset returns early while panel is null.
        reset();
        return panel;
    }

    private static String languageName(String code) {
        return switch (code) {
            case "zh" -> "中文";
            case "ja" -> "日本語";
            case "en" -> "English";
            default -> LorlaToBundle.message("settings.language.system");
        };
    }

    /** Engine state line: version strings and the resolved java path interleave with translated labels. */
    private static String engineStatus() {
        EngineService engine = EngineService.getInstance();
        Messages.InitializeResult info = engine.info();
        StringBuilder sb = new StringBuilder(LorlaToBundle.message("settings.engine")).append(": ").append(engine.state());
        // Versions appear only when the engine is READY and has reported info; the runtime and the
        // error are appended independently of this check.
        if (info != null && engine.state() == EngineService.State.READY) {
            sb.append(" - ").append(info.engineVersion)
                    .append(" (protocol ").append(info.protocolVersion).append(')');
        }
        // Resolved runtime, if known.
        if (engine.runtimeDescription() != null) {
            sb.append(" - ").append(engine.runtimeDescription());
        }
        if (engine.state() == EngineService.State.FAILED && engine.lastError() != null) {
            sb.append(" - ").append(engine.lastError());
        }
        return sb.toString();
    }

    /** Current form contents as a Values snapshot (other fields carried over). */
    private LorlaToSettings.Values fromUi() {
        // Starting from a copied snapshot means that any Values field without a control here keeps
        // its stored value, and editing v does not touch the live settings.
        LorlaToSettings.Values v = LorlaToSettings.getInstance().snapshot();
        // Trimmed to match the trimming done by LorlaToSettings.javaExecutable(), which reset()
        // uses to fill the field.
        v.javaExecutable = javaField.getText().trim();
        v.engineHeapMb = heapSpinner.getNumber();
        v.language = (String) languageCombo.getSelectedItem();
        v.annotateWhileEditing = annotateBox.isSelected();
        groupBoxes.forEach((group, box) -> v.setRuleGroup(group, box.isSelected()));
        return v;
    }

    @Override
    public boolean isModified() {
        // Without controls, fromUi would dereference null fields.
        if (panel == null) {
            return false;
        }
        LorlaToSettings.Values current = LorlaToSettings.getInstance().snapshot();
        LorlaToSettings.Values ui = fromUi();
        // Compares raw stored fields against the form, while reset() fills the form through
        // normalizing getters. For example, a stored heap of 100 shows as 256 and then reads as
        // modified. The group comparison works on disabled-group lists built in RULE_GROUPS order,
        // so the same toggles always give equal lists.
        return !Objects.equals(current.javaExecutable, ui.javaExecutable)
                || current.engineHeapMb != ui.engineHeapMb
                || !Objects.equals(current.language, ui.language)
                || current.annotateWhileEditing != ui.annotateWhileEditing
                || !current.disabledRuleGroups().equals(ui.disabledRuleGroups());
    }

    @Override
    public void apply() {
        LorlaToSettings settings = LorlaToSettings.getInstance();
        // The snapshot must be taken before update() so the before/after comparison below sees the
        // old values.
        LorlaToSettings.Values before = settings.snapshot();
        LorlaToSettings.Values after = fromUi();
        settings.update(after);

        // Only the JVM path, heap and engine language need an engine restart; annotate and group
        // toggles are handled by re-highlighting alone.
        boolean engineChanged = !Objects.equals(before.javaExecutable, after.javaExecutable)
                || before.engineHeapMb != after.engineHeapMb
                || !Objects.equals(before.language, after.language);
        boolean groupsChanged = !before.disabledRuleGroups().equals(after.disabledRuleGroups());
        if (engineChanged) {
            EngineService.getInstance().restartAsync();
        }
        if (engineChanged || groupsChanged || before.annotateWhileEditing != after.annotateWhileEditing) {
            for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                if (project.isDisposed()) {
                    continue;
                }
                // Force a re-analysis so the linters pick up the new toggles.
                PlatformCompat.restartHighlighting(project);
                // getServiceIfCreated does not instantiate the service, so it is null in projects
                // that have not used it yet.
                ProjectReviewService service = project.getServiceIfCreated(ProjectReviewService.class);
                if (groupsChanged) {
                    // Clear the review (its annotations would go stale) and push the
                    // new groups to the Rules panel.
                    if (service != null) {
                        service.ruleGroupsChanged();
                    }
                    // Called even when the review service is null, so the Rules panel learns of
                    // the new groups in every open project.
                    RulesClient.publishUpdated(project);
                } else if (service != null) {
                    // Without a group change the review is kept and only published again.
                    service.publish();
                }
            }
        }
    }

    @Override
    public void reset() {
        if (panel == null) {
            return;
        }
        LorlaToSettings settings = LorlaToSettings.getInstance();
        // These getters normalize the stored values. The path is trimmed, the heap is raised to at
        // least MIN_HEAP_MB, and an unknown language becomes "system".
        javaField.setText(settings.javaExecutable());
        heapSpinner.setNumber(settings.engineHeapMb());
        languageCombo.setSelectedItem(settings.language());
        annotateBox.setSelected(settings.annotateWhileEditing());
        LorlaToSettings.Values values = settings.snapshot();
        // Group toggles come from a snapshot because LorlaToSettings offers no per-group getter.
        groupBoxes.forEach((group, box) -> box.setSelected(values.ruleGroup(group)));
    }

    @Override
    public void disposeUIResources() {
        // Nulling panel turns isModified and reset into no-ops until the next createComponent.
        panel = null;
        javaField = null;
        heapSpinner = null;
        languageCombo = null;
        annotateBox = null;
        groupBoxes.clear();
    }
}
