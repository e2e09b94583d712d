/* Stand-in for the IntelliJ Platform: a save dialog's title, description and file extensions. */
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

public class FileSaverDescriptor extends FileChooserDescriptor {
    private final String[] extensions;

    public FileSaverDescriptor(@NotNull String title, @NotNull String description, String @NotNull ... extensions) {
        super(true, false);
        withTitle(title);
        withDescription(description);
        this.extensions = extensions;
    }

    public String @NotNull [] getFileExtensions() {
        return extensions;
    }
}
