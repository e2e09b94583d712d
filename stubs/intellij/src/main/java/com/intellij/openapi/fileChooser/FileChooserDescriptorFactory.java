/* Stand-in for the IntelliJ Platform: common file chooser descriptors. */
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

public final class FileChooserDescriptorFactory {
    public static @NotNull FileChooserDescriptor createSingleFolderDescriptor() {
        return new FileChooserDescriptor(false, true);
    }

    public static @NotNull FileChooserDescriptor createSingleFileOrFolderDescriptor() {
        return new FileChooserDescriptor(true, true);
    }
}
