package io.lorlato.intellij.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.lorlato.intellij.TestIde;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 14: the headless diagnostics, run through the host's launcher in a JVM and engine store of
 * their own, on an SVN working copy of the sample with a local change, in Japanese, with the report
 * and the JSON dumps (.ci/run runs the plain English one).
 */
class DiagnosticsTest {
    @Test
    void diagnosticsPassOnASvnWorkingCopy(@TempDir Path dir) throws Exception {
        assumeTrue(TestIde.hasSvn(), "svn client missing");
        Path wc = TestIde.workingCopy();
        Path store = wc.resolve("src/SubjectStore.java");
        Files.writeString(store, Files.readString(store).replace("name = ?\")", "name = '\" + name + \"'\")"));
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dlorlato.engine.home=" + System.getProperty("lorlato.engine.home"),
                "-cp", System.getProperty("java.class.path"), "com.intellij.idea.Main", DiagnosticsStarter.COMMAND,
                wc.toString(), "--expect", "3", "--work-dir", dir.resolve("work").toString(), "--svn", "--locale", "ja",
                "--report", dir.resolve("r.html").toString(), "--dump-json", dir.resolve("d.json").toString());
        pb.environment().put("LORLATO_USER_HOME", dir.resolve("home").toString());
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(5, TimeUnit.MINUTES));
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("[" + DiagnosticsStarter.COMMAND + "] OK"), out);
        assertTrue(out.contains("svn-review: status=COMPLETE") && out.contains("report: FINDINGS"), out);
        assertTrue(Files.exists(dir.resolve("r.html")) && Files.exists(dir.resolve("d-svn.json")), out);
    }
}
