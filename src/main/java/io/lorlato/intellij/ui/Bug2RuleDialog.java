/*
 * A modeless dialog that lets the user step through a Bug2Rule form and act on it with Back, Next,
 * Generate, Validate and Save buttons. The form is the center panel and is disposed together with
 * the dialog. Each button calls one form method. Next and Generate show any ValidationInfo the
 * form returns as the dialog's error text. The form's listener re-runs updateActions, so the
 * buttons' enabled states follow the form's step.
 */
package io.lorlato.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;

import io.lorlato.intellij.LorlaToBundle;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Modeless Bug2Rule window. The form owns all state; the dialog only wires buttons to it.
 */
public final class Bug2RuleDialog extends DialogWrapper {

    private final Bug2RuleForm form;

    /**
     * Clears any earlier error before stepping back, because backing out of a step has nothing to
     * validate.
     */
    private final Action backAction = new StepAction("bug2rule.back") {
        @Override public void actionPerformed(ActionEvent e) {
            setErrorText(null, null);
            form.back();
        }
    };
    private final Action nextAction = new StepAction("bug2rule.nextStep") {
        // A null ValidationInfo means the step succeeded, and passing null for both message and
        // component clears the error line.
        @Override public void actionPerformed(ActionEvent e) {
            ValidationInfo vi = form.next();
            setErrorText(vi == null ? null : vi.message, vi == null ? null : vi.component);
        }
    };
    private final Action generateAction = new StepAction("bug2rule.generate") {
        @Override public void actionPerformed(ActionEvent e) {
            ValidationInfo vi = form.generate();
            setErrorText(vi == null ? null : vi.message, vi == null ? null : vi.component);
        }
    };
    private final Action validateAction = new StepAction("bug2rule.validate") {
        @Override public void actionPerformed(ActionEvent e) {
            setErrorText(null, null);
            form.validateDraft();
        }
    };
    private final Action saveAction = new StepAction("bug2rule.save") {
        @Override public void actionPerformed(ActionEvent e) {
            setErrorText(null, null);
            form.save();
        }
    };

    /**
     * Both public constructors build the form themselves and hand it to the private constructor,
     * so every dialog owns exactly one form.
     */
    public Bug2RuleDialog(@NotNull Project project, @Nullable String faultyCode) {
        this(project, new Bug2RuleForm(project, faultyCode));
    }

    public Bug2RuleDialog(@NotNull Project project, @NotNull Bug2RuleForm.Origin selection) {
        this(project, new Bug2RuleForm(project, selection));
    }

    private Bug2RuleDialog(@NotNull Project project, @NotNull Bug2RuleForm form) {
        // Field initializers, including the five actions, run after this super call, so the
        // actions exist before init() asks for them.
        super(project, true, IdeModalityType.MODELESS);
        this.form = form;
        // Ties the form's disposal to the dialog's, so closing the dialog also disposes the form.
        Disposer.register(getDisposable(), form);
        setTitle(LorlaToBundle.message("bug2rule.title"));
        setCancelButtonText(LorlaToBundle.message("button.close"));
        form.addListener(this::updateActions);
        // init() builds the window through createCenterPanel and createActions, so it must come
        // after the form field is set.
        init();
        // Sets the initial enabled states once the buttons exist; loading templates afterwards can
        // change them again through the listener.
        updateActions();
        form.loadTemplates();
    }

    /** Runs the SVN chooser later on the EDT, in any modality state. */
    public void chooseFromSvnLater(@Nullable String filePath) {
        ApplicationManager.getApplication().invokeLater(() -> form.chooseFromSvn(filePath),
                ModalityState.any());
    }

    /**
     * Gives each step button its label from the bundle key, while subclasses supply only
     * actionPerformed.
     */
    private abstract static class StepAction extends AbstractAction {
        StepAction(String messageKey) {
            super(LorlaToBundle.message(messageKey));
        }
    }

    private void updateActions() {
        // Generate, validate and save stay disabled while the form is on the code step.
        boolean codeStep = form.onCodeStep();
        backAction.setEnabled(form.canBack());
        nextAction.setEnabled(form.canNext());
        generateAction.setEnabled(!codeStep && form.canGenerate());
        validateAction.setEnabled(!codeStep && form.canValidate());
        saveAction.setEnabled(!codeStep && form.canSave());
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        return form;
    }

    @Override
    protected Action @NotNull [] createActions() {
        // Button order is Back, Next, Generate, Validate, Save, and then Close (the cancel action
        // renamed in the constructor).
        return new Action[]{backAction, nextAction, generateAction, validateAction,
                saveAction, getCancelAction()};
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        return form.preferredFocus();
    }

    @Override
    protected @Nullable String getDimensionServiceKey() {
        // DialogWrapper saves and restores the window size and position under this key.
        return "LorlaTo.Bug2Rule.Steps";
    }
}
