package io.lorlato.intellij.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.intellij.TestIde;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: the headless diagnostics, run through the host's launcher in a JVM and engine store of their own. */
class DiagnosticsTest {
    @Test
    void diagnosticsPassOnTheSample(@TempDir Path dir) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dlorlato.engine.home=" + System.getProperty("lorlato.engine.home"),
                "-cp", System.getProperty("java.class.path"), "com.intellij.idea.Main", DiagnosticsStarter.COMMAND,
                TestIde.SAMPLE.toString(), "--expect", "3", "--work-dir", dir.resolve("work").toString());
        pb.environment().put("LORLATO_USER_HOME", dir.resolve("home").toString());
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(5, TimeUnit.MINUTES));
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("[" + DiagnosticsStarter.COMMAND + "] OK"), out);
    }
}
