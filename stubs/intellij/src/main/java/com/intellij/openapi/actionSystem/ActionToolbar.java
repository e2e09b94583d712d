/* Stand-in for the IntelliJ Platform: a JToolBar of buttons for a group, updated while it is showing. */
package com.intellij.openapi.actionSystem;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionToolbar {
    private final String place;
    private final ActionGroup group;
    private final JToolBar bar;
    private final Timer timer = new Timer(500, e -> updateActionsImmediately());
    private List<AnAction> shown = List.of();
    private JComponent target;

    ActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
        this.place = place;
        this.group = group;
        bar = new JToolBar(horizontal ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL) {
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
        bar.setFloatable(false);
        rebuild(group.getChildren(null));
    }

    public @NotNull JComponent getComponent() {
        return bar;
    }

    /** The component whose data (project, editor...) the actions' events read. */
    public void setTargetComponent(@Nullable JComponent component) {
        target = component;
    }

    /** Rebuilds the buttons when the group changed, then runs each action's update. */
    public void updateActionsImmediately() {
        AnAction[] children = group.getChildren(null);
        if (!Arrays.asList(children).equals(shown)) rebuild(children);
        for (Component c : bar.getComponents()) {
            if (c instanceof JButton b && b.getClientProperty(AnAction.class) instanceof AnAction a) {
                Presentation p = ActionManager.getInstance().updateFor(a, context()).getPresentation();
                b.setText(p.getText());
                b.setToolTipText(p.getDescription());
                b.setIcon(p.getIcon());
                b.setEnabled(p.isEnabled());
            }
        }
    }

    private Component context() {
        return target != null ? target : bar;
    }

    private void rebuild(AnAction[] children) {
        shown = new ArrayList<>(Arrays.asList(children));
        bar.removeAll();
        for (AnAction a : children) {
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
                ActionManager.getInstance().perform(a, context(), place);
                updateActionsImmediately();
            });
            bar.add(b);
        }
        bar.revalidate();
    }
}
