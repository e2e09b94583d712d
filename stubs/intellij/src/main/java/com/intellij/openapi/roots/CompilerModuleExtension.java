/* Stand-in for the IntelliJ Platform: the compiler output directories of a module. */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompilerModuleExtension {
    private volatile String outputUrl;
    private volatile String testOutputUrl;

    public static @Nullable CompilerModuleExtension getInstance(@NotNull Module module) {
        return module.getService(CompilerModuleExtension.class);
    }

    public void setOutputUrls(@Nullable String output, @Nullable String testOutput) {
        outputUrl = output;
        testOutputUrl = testOutput;
    }

    /** The output directories that exist, the test output too (the plug-in always asks for it). */
    public @NotNull VirtualFile[] getOutputRoots(boolean includeTests) {
        List<VirtualFile> roots = new ArrayList<>();
        for (String url : new String[] {outputUrl, testOutputUrl}) {
            VirtualFile root = url == null ? null : VirtualFileManager.getInstance().findFileByUrl(url);
            if (root != null) {
                roots.add(root);
            }
        }
        return roots.toArray(new VirtualFile[0]);
    }
}
