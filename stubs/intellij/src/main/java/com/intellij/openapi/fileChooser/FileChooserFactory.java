/* Stand-in for the IntelliJ Platform: creates save dialogs. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static @NotNull FileChooserFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the project, which the platform uses as the dialog's parent.
     */
    public @NotNull FileSaverDialog createSaveFileDialog(@NotNull FileSaverDescriptor descriptor, @Nullable Project project) {
        return new FileSaverDialog(descriptor);
    }
}
