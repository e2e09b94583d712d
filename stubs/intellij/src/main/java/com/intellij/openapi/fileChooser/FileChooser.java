/* Stand-in for the IntelliJ Platform: picks a file or folder with a JFileChooser (headless: nothing is picked). */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

import javax.swing.JFileChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileChooser {
    /**
     * The project is ignored, and the dialog is a Swing JFileChooser rather than the platform's
     * own chooser.
     */
    public static @Nullable VirtualFile chooseFile(@NotNull FileChooserDescriptor descriptor, @Nullable Project project,
                                                   @Nullable VirtualFile toSelect) {
        if (GraphicsEnvironment.isHeadless()) return null;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(descriptor.getTitle());
        chooser.setApproveButtonToolTipText(descriptor.getDescription());
        chooser.setFileSelectionMode(!descriptor.isChooseFolders() ? JFileChooser.FILES_ONLY
                : descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
        if (toSelect != null) chooser.setSelectedFile(toSelect.toNioPath().toFile());
        if (chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())
                != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(chooser.getSelectedFile().toPath());
    }
}
