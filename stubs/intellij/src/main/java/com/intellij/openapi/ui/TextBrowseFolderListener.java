/* Stand-in for the IntelliJ Platform: fills a TextFieldWithBrowseButton from a file chooser. */
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class TextBrowseFolderListener {
    private final FileChooserDescriptor descriptor;

    public TextBrowseFolderListener(@NotNull FileChooserDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    void browse(@NotNull TextFieldWithBrowseButton field) {
        String text = field.getText().trim();
        VirtualFile current = text.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(text);
        // No project is passed, unlike the platform's listener, which hands its project to the
        // chooser.
        VirtualFile chosen = FileChooser.chooseFile(descriptor, null, current);
        if (chosen != null) field.setText(chosen.toNioPath().toString());
    }
}
