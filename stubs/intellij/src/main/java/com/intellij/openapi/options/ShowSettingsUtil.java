/* Stand-in for the IntelliJ Platform: opens a settings page in a dialog with OK, Cancel and Apply. */
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

    public static @NotNull ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    /** Creates the page with its no-argument constructor; headless, nothing happens. */
    public void showSettingsDialog(@Nullable Project project, @NotNull Class<? extends Configurable> type) {
        if (GraphicsEnvironment.isHeadless()) return;
        Configurable configurable;
        try {
            configurable = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create settings page " + type.getName(), e);
        }
        new SettingsDialog(project, configurable).show();
    }

    private static final class SettingsDialog extends DialogWrapper {
        private final Configurable configurable;
        private final Action applyAction = new AbstractAction("Apply") {
            @Override
            public void actionPerformed(ActionEvent e) {
                apply();
            }
        };

        SettingsDialog(@Nullable Project project, @NotNull Configurable configurable) {
            super(project, true);
            this.configurable = configurable;
            setTitle(configurable.getDisplayName());
            init();
        }

        @Override
        protected @Nullable JComponent createCenterPanel() {
            return configurable.createComponent();
        }

        @Override
        protected Action @NotNull [] createActions() {
            return new Action[]{getOKAction(), getCancelAction(), applyAction};
        }

        private boolean apply() {
            try {
                if (configurable.isModified()) configurable.apply();
                setErrorText(null, null);
                return true;
            } catch (ConfigurationException e) {
                // The stub exception has no message constructor, so this gives null and clears the
                // error text.
                setErrorText(e.getMessage(), null);
                return false;
            }
        }

        @Override
        protected void doOKAction() {
            if (apply()) super.doOKAction();
        }

        @Override
        protected void dispose() {
            configurable.disposeUIResources();
            super.dispose();
        }
    }
}
