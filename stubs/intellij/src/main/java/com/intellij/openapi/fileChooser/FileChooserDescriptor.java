/* Stand-in for the IntelliJ Platform: what a file chooser may pick, and its title. */
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private String title;
    private String description;

    /**
     * Takes only the files and folders flags, where the platform constructor also takes jar and
     * multiple-selection flags.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
    }

    public @NotNull FileChooserDescriptor withTitle(@Nullable String title) {
        this.title = title;
        return this;
    }

    public @NotNull FileChooserDescriptor withDescription(@Nullable String description) {
        this.description = description;
        return this;
    }

    public @Nullable String getTitle() {
        return title;
    }

    public @Nullable String getDescription() {
        return description;
    }

    public boolean isChooseFiles() {
        return chooseFiles;
    }

    public boolean isChooseFolders() {
        return chooseFolders;
    }
}
