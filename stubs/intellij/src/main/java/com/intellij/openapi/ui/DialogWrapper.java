/* Stand-in for the IntelliJ Platform: a dialog with OK/Cancel actions; its JDialog is created only when shown. */
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    public enum IdeModalityType { IDE, MODELESS }

    private final Action okAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // OK closes only when validation passes; otherwise its message is shown.
            ValidationInfo info = doValidate();
            setErrorText(info == null ? null : info.message, info == null ? null : info.component);
            if (info == null) doOKAction();
        }
    };
    private final Action cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doCancelAction();
        }
    };
    private final JLabel errorLabel = new JLabel();
    private final Disposable disposable = Disposer.newDisposable("DialogWrapper");
    private final boolean modal;
    private String title = "";
    private JPanel contentPanel;
    private JButton okButton;
    private JDialog dialog;
    private int exitCode = CANCEL_EXIT_CODE;

    protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
        this(project, canBeParent, IdeModalityType.IDE);
    }

    /**
     * project and canBeParent are ignored; the owner is whatever window is active at show time,
     * where the platform parents the dialog to the project's frame.
     */
    protected DialogWrapper(@Nullable Project project, boolean canBeParent, @NotNull IdeModalityType modality) {
        modal = modality != IdeModalityType.MODELESS;
        errorLabel.setForeground(new Color(0xC7222D));
    }

    /** Builds the content: the center panel, the error line and the buttons. */
    protected void init() {
        contentPanel = new JPanel(new BorderLayout(0, 8));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));
        JComponent center = createCenterPanel();
        if (center != null) contentPanel.add(center, BorderLayout.CENTER);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        for (Action a : createActions()) {
            JButton b = new JButton(a);
            if (a == okAction) okButton = b;
            right.add(b);
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(errorLabel, BorderLayout.NORTH);
        south.add(right, BorderLayout.EAST);
        contentPanel.add(south, BorderLayout.SOUTH);
    }

    protected abstract @Nullable JComponent createCenterPanel();

    protected Action @NotNull [] createActions() {
        return new Action[]{getOKAction(), getCancelAction()};
    }

    public @NotNull Action getOKAction() {
        return okAction;
    }

    public @NotNull Action getCancelAction() {
        return cancelAction;
    }

    protected @Nullable ValidationInfo doValidate() {
        return null;
    }

    protected void doOKAction() {
        if (okAction.isEnabled()) close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    public final void close(int exitCode) {
        this.exitCode = exitCode;
        dispose();
    }

    protected void dispose() {
        if (dialog != null) dialog.dispose();
        Disposer.dispose(disposable);
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }

    public void setTitle(@Nullable String title) {
        this.title = title == null ? "" : title;
        if (dialog != null) dialog.setTitle(this.title);
    }

    protected void setOKButtonText(@NotNull String text) {
        okAction.putValue(Action.NAME, text);
    }

    protected void setCancelButtonText(@NotNull String text) {
        cancelAction.putValue(Action.NAME, text);
    }

    /** Shows {@code text} (null clears it) in the dialog's error line. */
    protected void setErrorText(@Nullable String text, @Nullable JComponent component) {
        // component is ignored here, while the platform also marks that component as the one in
        // error.
        errorLabel.setText(text);
        if (contentPanel != null) contentPanel.revalidate();
        if (dialog != null) {
            // Grows (never shrinks) the window so the message does not squeeze the content.
            Dimension preferred = dialog.getPreferredSize();
            dialog.setSize(Math.max(preferred.width, dialog.getWidth()), Math.max(preferred.height, dialog.getHeight()));
        }
    }

    public @Nullable JComponent getPreferredFocusedComponent() {
        return null;
    }

    /**
     * Nothing in this stub reads this key, so overriding it does not save and restore the dialog's
     * size and place as the platform does.
     */
    protected @Nullable String getDimensionServiceKey() {
        return null;
    }

    public @NotNull Disposable getDisposable() {
        return disposable;
    }

    /** The content built by {@link #init()}. */
    public @Nullable JComponent getContentPanel() {
        return contentPanel;
    }

    /** Modal: returns when closed. Modeless: returns at once. Headless: nothing is shown and the dialog is cancelled. */
    public void show() {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[dialog] headless, not shown (cancelled): " + title);
            close(CANCEL_EXIT_CODE);
            return;
        }
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        dialog = new JDialog(owner, title,
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                JComponent focus = getPreferredFocusedComponent();
                if (focus != null) focus.requestFocusInWindow();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                doCancelAction();
            }
        });
        dialog.setContentPane(contentPanel);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.getRootPane().registerKeyboardAction(e -> doCancelAction(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }
}
