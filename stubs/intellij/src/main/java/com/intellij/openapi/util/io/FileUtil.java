/* Stand-in for the IntelliJ Platform: file helpers the plug-in calls. */
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public final class FileUtil {
    public static @NotNull String toSystemDependentName(@NotNull String path) {
        return path.replace('/', File.separatorChar);
    }

    /** Deletes a file or a whole tree; true when nothing is left. */
    public static boolean delete(@NotNull File file) {
        Path root = file.toPath();
        if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            List<Path> all = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path p : all) {
                Files.deleteIfExists(p);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the contents of {@code from} into {@code to}, creating directories as needed. */
    public static void copyDir(@NotNull File from, @NotNull File to) throws IOException {
        Path source = from.toPath();
        Path target = to.toPath();
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path p : walk.toList()) {
                Path dest = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
