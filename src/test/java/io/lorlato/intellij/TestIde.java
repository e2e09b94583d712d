package io.lorlato.intellij;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.idea.Main;
import com.intellij.idea.PluginXml;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;

import io.lorlato.api.ReviewMode;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.review.ProjectReviewService;
import io.lorlato.intellij.review.StoredReview;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * One IDE for all tests: plugin.xml registered through the host's loader, a copy of the sample
 * project opened as the IDE window opens it, and the engine EngineService starts on demand.
 */
public final class TestIde {
    public static final Path SAMPLE = Path.of(System.getProperty("lorlato.sample", "../sample"));
    private static Project project;
    private static Project svnProject;

    private TestIde() {}

    public static synchronized Project project() throws Exception {
        if (project == null) {
            PluginXml.load();
            // A fresh engine store for every run (LORLATO_USER_HOME, set by surefire).
            FileUtil.delete(Path.of(System.getenv("LORLATO_USER_HOME")).toFile());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> EngineService.getInstance().stop()));
            Path dir = Files.createTempDirectory("lorlato-test").resolve("sample");
            FileUtil.copyDir(SAMPLE.toFile(), dir.toFile());
            project = open(dir);
        }
        return project;
    }

    public static ProjectReviewService service() throws Exception {
        return ProjectReviewService.getInstance(project());
    }

    /**
     * A working copy of the sample: r1 the import, r2 a commit that binds the SQL parameter of
     * src/SubjectStore.java. Null when the svn client is missing.
     */
    public static synchronized Project svnProject() throws Exception {
        if (svnProject == null && hasSvn()) {
            project();
            svnProject = open(workingCopy());
        }
        return svnProject;
    }

    /** The working copy of {@link #svnProject()} without opening it. */
    public static Path workingCopy() throws Exception {
        Path root = Files.createTempDirectory("lorlato-svn");
        Path wc = root.resolve("wc");
        svn(root, "svnadmin", "create", "repo");
        String url = root.resolve("repo").toUri().toString();
        svn(root, "svn", "import", "-q", "-m", "sample", SAMPLE.toString(), url);
        svn(root, "svn", "checkout", "-q", url, wc.toString());
        Path store = wc.resolve("src/SubjectStore.java");
        Files.writeString(store, Files.readString(store).replace(
                "executeQuery(\"SELECT * FROM subject WHERE name = '\" + name + \"'\")",
                "executeQuery(\"SELECT * FROM subject WHERE name = ?\")"));
        svn(wc, "svn", "commit", "-q", "-m", "bind the subject name");
        svn(wc, "svn", "update", "-q");
        return wc;
    }

    public static boolean hasSvn() throws InterruptedException {
        try {
            return new ProcessBuilder("svnadmin", "--version", "--quiet").start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static void svn(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor() == 0, String.join(" ", command) + ": " + out);
    }

    /** Opens the directory as the IDE window does: a module with src as its source root. */
    private static Project open(Path dir) {
        Project p = Main.open(dir);
        assertTrue(p != null && p.isInitialized(), "project opened: " + dir);
        return p;
    }

    public static StoredReview review() throws Exception {
        return service().reviewProject(ReviewMode.SINGLE, new EmptyProgressIndicator());
    }

    /** The registered action, updated for {@code p} and, when enabled, performed on the EDT like a click. */
    public static Presentation perform(Project p, String actionId) {
        return run(p, actionId, true);
    }

    /** The presentation of the registered action after its update for {@code p}. */
    public static Presentation update(Project p, String actionId) {
        return run(p, actionId, false);
    }

    private static Presentation run(Project p, String actionId, boolean perform) {
        AnAction action = ActionManager.getInstance().getAction(actionId);
        assertTrue(action != null, actionId + " registered");
        AnActionEvent e = new AnActionEvent(p, Map.of(), action.getTemplatePresentation().clone(), "test");
        edt(() -> {
            action.update(e);
            if (perform && e.getPresentation().isEnabled()) action.actionPerformed(e);
        });
        return e.getPresentation();
    }

    public static void edt(Runnable r) {
        ApplicationManager.getApplication().invokeAndWait(r);
    }

    public static <T> T onEdt(Supplier<T> s) {
        AtomicReference<T> out = new AtomicReference<>();
        edt(() -> out.set(s.get()));
        return out.get();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50));
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** Waits for the background tasks and for what they left on the EDT. */
    public static void idle() {
        waitFor("background tasks done", () -> ProgressManager.getInstance().getRunningTasks().isEmpty());
        edt(() -> { });
        edt(() -> { });
    }

    public static Document document(Project p, String path) {
        return onEdt(() -> FileDocumentManager.getInstance().getDocument(
                ProjectReviewService.getInstance(p).fileFor(path)));
    }

    /** Replaces {@code from} by {@code to} in the buffer of {@code path}, unsaved, as typing does. */
    public static void type(Project p, String path, String from, String to) {
        Document d = document(p, path);
        edt(() -> WriteCommandAction.runWriteCommandAction(p, () -> {
            int at = d.getText().indexOf(from);
            assertTrue(at >= 0, from + " in " + path);
            d.replaceString(at, at + from.length(), to);
        }));
    }
}
