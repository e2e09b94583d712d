/* Stand-in for the IntelliJ Platform: a JToolBar of buttons for a group, updated while it is showing. */
package com.intellij.openapi.actionSystem;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The buttons are made once: the plug-in's groups do not change after their toolbar is built. */
public class ActionToolbar {
    private final JToolBar bar = new JToolBar() {
        @Override
        public void addNotify() {
            super.addNotify();
            timer.start();
            updateActionsImmediately();
        }

        @Override
        public void removeNotify() {
            timer.stop();
            super.removeNotify();
        }
    };
    private final Timer timer = new Timer(500, e -> updateActionsImmediately());
    private JComponent target;

    ActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
        bar.setFloatable(false);
        for (AnAction a : group.getChildren(null)) {
            if (a instanceof Separator) {
                bar.addSeparator();
                continue;
            }
            Presentation p = a.getTemplatePresentation();
            JButton b = new JButton(p.getText(), p.getIcon());
            b.setToolTipText(p.getDescription());
            b.setFocusable(false);
            b.putClientProperty(AnAction.class, a);
            b.addActionListener(e -> {
                ActionManager.getInstance().perform(a, target, place);
                updateActionsImmediately();
            });
            bar.add(b);
        }
    }

    public @NotNull JComponent getComponent() {
        return bar;
    }

    /** The component whose data (project, editor...) the actions' events read. */
    public void setTargetComponent(@Nullable JComponent component) {
        target = component;
    }

    /** Runs each action's update into its button. */
    public void updateActionsImmediately() {
        for (Component c : bar.getComponents()) {
            if (c instanceof JButton b && b.getClientProperty(AnAction.class) instanceof AnAction a) {
                Presentation p = ActionManager.getInstance().updateFor(a, target).getPresentation();
                b.setText(p.getText());
                b.setToolTipText(p.getDescription());
                b.setIcon(p.getIcon());
                b.setEnabled(p.isEnabled());
            }
        }
    }
}
