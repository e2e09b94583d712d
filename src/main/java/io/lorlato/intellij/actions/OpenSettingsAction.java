/*
 * Opens the Settings dialog on this plugin's page, with localized text and no enablement rule, so
 * the action stays usable without a project.
 */
package io.lorlato.intellij.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;

import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.settings.LorlaToConfigurable;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the plugin's Settings page. Unlike the review actions it is always
 * enabled and needs no project.
 */
public final class OpenSettingsAction extends DumbAwareAction {
    /**
     * BGT runs update on a background thread; update only reads bundle messages.
     */
    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        event.getPresentation().setText(LorlaToBundle.message("action.settings"));
        event.getPresentation()
                .setDescription(LorlaToBundle.message("action.settings.description"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        // getProject may be null here, since update never requires a project.
        ShowSettingsUtil.getInstance()
                .showSettingsDialog(event.getProject(), LorlaToConfigurable.class);
    }
}
