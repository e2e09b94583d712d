/* Stand-in for the review engine: the svn command-line client, run in a working copy. */
package io.lorlato.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Svn {
    private static final long TIMEOUT_S = 120;

    /** Exit code and output of one svn run; {@code bytes} is the raw standard output. */
    public record Result(int exitCode, byte[] bytes, String err) {
        public String out() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public boolean ok() {
            return exitCode == 0 && !err.contains("W155007") && !err.contains("E155007");
        }
    }

    /** One line of {@code svn status}: its item status letter and the path relative to the root. */
    public record Change(char status, String path) {
    }

    private Svn() {
    }

    /** Runs {@code svn --non-interactive <args>} in {@code dir}; no svn binary, or no answer in time, gives exit code -1. */
    public static Result run(Path dir, String... args) {
        List<String> command = new ArrayList<>(List.of("svn", "--non-interactive"));
        command.addAll(List.of(args));
        Process p = null;
        File out = null;
        File err = null;
        try {
            out = File.createTempFile("svn", ".out");
            err = File.createTempFile("svn", ".err");
            p = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(out).redirectError(err).start();
            p.getOutputStream().close();
            if (!p.waitFor(TIMEOUT_S, TimeUnit.SECONDS)) {
                return new Result(-1, new byte[0], "svn " + args[0] + " gave no answer within " + TIMEOUT_S + " s");
            }
            return new Result(p.exitValue(), Files.readAllBytes(out.toPath()),
                new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            return new Result(-1, new byte[0], "cannot run svn: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(-1, new byte[0], "interrupted");
        } finally {
            if (p != null) {
                p.destroyForcibly();
            }
            for (File f : new File[] {out, err}) {
                if (f != null) {
                    f.delete();
                }
            }
        }
    }

    /** The changed items of the working copy at {@code root}; throws IllegalStateException when svn fails. */
    public static List<Change> status(Path root) {
        Result r = run(root, "status");
        if (!r.ok()) {
            throw new IllegalStateException(r.err().isEmpty() ? "svn status failed (" + r.exitCode() + ")" : r.err());
        }
        List<Change> out = new ArrayList<>();
        for (String line : r.out().split("\r?\n")) {
            // Seven status columns and a space, then the path; other lines (e.g. changelists) are skipped.
            if (line.length() > 8 && "MARDC!?~".indexOf(line.charAt(0)) >= 0 && line.charAt(7) == ' ') {
                out.add(new Change(line.charAt(0), line.substring(8).trim().replace('\\', '/')));
            }
        }
        return out;
    }

    /** The BASE text of a versioned file, or null when it has none (unversioned or added). */
    public static String base(Path root, String relPath, Charset charset) {
        Result r = run(root, "cat", "-r", "BASE", relPath);
        return r.ok() ? new String(r.bytes(), charset) : null;
    }
}
