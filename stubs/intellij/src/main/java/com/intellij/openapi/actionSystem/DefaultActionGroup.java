/* Stand-in for the IntelliJ Platform: a group with a mutable list of children. */
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new CopyOnWriteArrayList<>();

    public DefaultActionGroup(AnAction @NotNull ... actions) {
        children.addAll(List.of(actions));
    }

    public final void add(@NotNull AnAction action) {
        children.add(action);
    }

    public final void addSeparator() {
        add(Separator.getInstance());
    }

    @Override
    public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
        return getChildActionsOrStubs();
    }

    public final AnAction @NotNull [] getChildActionsOrStubs() {
        return children.toArray(new AnAction[0]);
    }
}
