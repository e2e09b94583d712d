/* Stand-in for the IntelliJ Platform: asks where to save a file with a JFileChooser (headless: cancelled). */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class here; the platform's FileSaverDialog is an interface.
 */
public class FileSaverDialog {
    private final FileSaverDescriptor descriptor;

    FileSaverDialog(@NotNull FileSaverDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The chosen file, given the descriptor's first extension when it has none of them; null when cancelled. */
    public @Nullable VirtualFileWrapper save(@Nullable Path baseDir, @Nullable String filename) {
        if (GraphicsEnvironment.isHeadless()) return null;
        String[] extensions = descriptor.getFileExtensions();
        JFileChooser chooser = new JFileChooser(baseDir == null ? null : baseDir.toFile());
        chooser.setDialogTitle(descriptor.getTitle());
        if (extensions.length > 0) {
            chooser.setFileFilter(new FileNameExtensionFilter(descriptor.getDescription(), extensions));
        }
        if (filename != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), filename));
        if (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())
                != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        boolean matches = extensions.length == 0;
        for (String ext : extensions) matches |= file.getName().endsWith("." + ext);
        return new VirtualFileWrapper(matches ? file : new File(file.getPath() + "." + extensions[0]));
    }
}
