/* Stand-in for the IntelliJ Platform: the registry of actions by id, and toolbars built from groups. */
package com.intellij.openapi.actionSystem;

import java.awt.Component;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();
    private final Map<AnAction, String> ids = Collections.synchronizedMap(new IdentityHashMap<>());

    public static @NotNull ActionManager getInstance() {
        return INSTANCE;
    }

    public @Nullable AnAction getAction(@NotNull String id) {
        return actions.get(id);
    }

    public @Nullable String getId(@NotNull AnAction action) {
        return ids.get(action);
    }

    /** Filled by the host from plugin.xml (actions, groups, and platform groups such as ToolsMenu). */
    public void registerAction(@NotNull String id, @NotNull AnAction action) {
        actions.put(id, action);
        ids.put(action, id);
    }

    public @NotNull ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
        return new ActionToolbar(place, group, horizontal);
    }

    /** Runs the action's update for an event whose data comes from {@code context}; read the event's presentation. */
    public @NotNull AnActionEvent updateFor(@NotNull AnAction action, @Nullable Component context) {
        AnActionEvent e = AnActionEvent.createFromComponent(action, context);
        action.update(e);
        return e;
    }

    /** Updates the action and performs it when it is enabled, as a click does. */
    public void perform(@NotNull AnAction action, @Nullable Component context, @NotNull String place) {
        AnActionEvent e = updateFor(action, context);
        if (e.getPresentation().isEnabled()) action.actionPerformed(e);
    }
}
