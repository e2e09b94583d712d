/* Stand-in for the IntelliJ Platform: the host's launcher — runs an application starter or opens a project in a plain window. */
package com.intellij.idea;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.ApplicationStarter;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootType;

/** {@code Main <starter-id> <args…>} runs that starter; {@code Main <projectDir>} opens the project in a window. */
public final class Main {
    public static void main(String[] args) throws Exception {
        Map<String, ApplicationStarter> starters = PluginXml.load();
        if (args.length > 0 && starters.containsKey(args[0])) {
            System.exit(runStarter(starters.get(args[0]), List.of(args)));
        }
        if (args.length != 1) {
            System.err.println("usage: Main <projectDir> | Main <" + String.join("|", starters.keySet()) + "> <args…>");
            System.exit(64);
        }
        Project project = open(Path.of(args[0]));
        if (project == null) {
            System.err.println("cannot open project " + args[0]);
            System.exit(1);
        }
        EventQueue.invokeLater(() -> new IdeFrame(project).setVisible(true));
    }

    /** Runs the starter as its modality asks (NOT_IN_EDT: a thread of its own) and waits; 0 unless it exits itself. */
    static int runStarter(@NotNull ApplicationStarter starter, @NotNull List<String> args) throws Exception {
        if (starter.isHeadless()) System.setProperty("java.awt.headless", "true");
        Runnable run = () -> starter.main(args);
        if (starter.getRequiredModality() == ApplicationStarter.NOT_IN_EDT) {
            Thread thread = new Thread(run, "starter " + args.get(0));
            thread.start();
            thread.join();
        } else {
            EventQueue.invokeAndWait(run);
        }
        return 0;
    }

    /**
     * Opens the project from its .idea files; a directory without modules gets one in memory,
     * with source roots chosen as the diagnostics' module writer does and the running JDK.
     */
    public static @Nullable Project open(@NotNull Path dir) {
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir);
        Project project = ProjectUtil.openOrImport(dir);
        if (project == null || ModuleManager.getInstance(project).getModules().length > 0) return project;
        Path base = Path.of(project.getBasePath());
        Module module = new Module(project, base.getFileName().toString());
        ModuleRootManager roots = ModuleRootManager.getInstance(module);
        if (Files.isDirectory(base.resolve("src/main/java"))) {
            roots.addSourceFolder(url(base.resolve("src/main/java")), JavaSourceRootType.SOURCE);
            if (Files.isDirectory(base.resolve("src/test/java"))) {
                roots.addSourceFolder(url(base.resolve("src/test/java")), JavaSourceRootType.TEST_SOURCE);
            }
        } else {
            roots.addSourceFolder(url(Files.isDirectory(base.resolve("src")) ? base.resolve("src") : base), JavaSourceRootType.SOURCE);
        }
        ModuleManager.getInstance(project).addModule(module);
        if (ProjectRootManager.getInstance(project).getProjectSdk() == null) {
            ProjectRootManager.getInstance(project).setProjectSdkName(System.getProperty("java.specification.version"));
        }
        ProjectRootManager.getInstance(project).incModificationCount();
        return project;
    }

    private static String url(Path path) {
        return "file://" + path.toString().replace('\\', '/');
    }
}
