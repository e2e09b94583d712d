/*
 * Runs one engine child process for the whole IDE and exchanges JSON-RPC requests with it over the
 * process's stdin and stdout. Callers go through request, which calls ensureStarted: it either
 * reuses the READY connection, joins the start already in flight, or launches a new process via
 * launchLocked. finishStartup completes that start when the initialize handshake answers or the
 * process exits, whichever comes first. The state, process, rpc and startup fields move together
 * under one lock. processExited, connectionLost and markFailed set FAILED, and stop and dispose
 * set STOPPED; each state change is also published on TOPIC. Project ids and open-project
 * parameters are cached per engine, and openProjects is cleared whenever the current process
 * changes.
 */
package io.lorlato.intellij.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.messages.Topic;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.api.protocol.RpcException;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.settings.LorlaToSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Application-level owner of the {@code server --stdio} engine child process.
 *
 * <p>One engine serves the whole IDE. It is started lazily on the first request,
 * started again on the next request after it crashed, and stopped with the IDE.
 *
 * <p>Threading: the public request methods ({@link #request} and the project
 * calls built on it) are <strong>blocking</strong> and must be called off the
 * EDT and outside a read action.
 */
@Service(Service.Level.APP)
public final class EngineService implements Disposable {

    /**
     * Used as the detail of the noEngine error when the plugin's own directory cannot be found.
     */
    public static final String PLUGIN_ID = "io.lorlato.ide";
    /**
     * System property overriding the engine runtime directory (developer mode).
     * Either the runtime itself (containing {@code lib/}) or a directory one level
     * above such a runtime.
     */
    public static final String ENGINE_HOME_PROPERTY = "lorlato.engine.home";

    /**
     * STOPPED moves to STARTING in ensureStarted, and finishStartup then moves it to READY or
     * FAILED. A crash, a lost connection or a launch error sets FAILED, and stop and dispose set
     * STOPPED.
     */
    public enum State {STOPPED, STARTING, READY, FAILED}

    /**
     * Both callbacks run synchronously on the thread that published them, which may be a
     * process-exit or connection IO thread.
     */
    public interface Listener {
        /**
         * Called from publishState; setState calls it while still holding the service lock.
         */
        default void stateChanged(@NotNull State state) {}

        /** Published synchronously from the connection's notification handler. */
        default void rulesChanged(@NotNull Messages.RulesChanged change) {}
    }

    /**
     * BroadcastDirection.NONE keeps these events on the application bus; they are not forwarded to
     * project buses.
     */
    public static final Topic<Listener> TOPIC =
        new Topic<>("LorlaTo engine", Listener.class, Topic.BroadcastDirection.NONE);

    private static final Logger LOG = Logger.getInstance(EngineService.class);

    /**
     * Applied with orTimeout to the initialize request only; finishStartup reports it as 60_000 /
     * 1000 = "60 s".
     */
    private static final long INITIALIZE_TIMEOUT_MS = 60_000L;
    /**
     * Poll interval of both wait loops, so cancellation and process death are noticed within about
     * 100 ms.
     */
    private static final long POLL_MS = 100L;
    /**
     * Caps how many stderr lines are copied into the IDE log for one process; lines past the cap
     * are still read and dropped.
     */
    private static final int MAX_STDERR_LINES = 10_000;
    /**
     * Number of most recent stderr lines kept for error messages.
     */
    private static final int STDERR_TAIL = 20;

    public static @NotNull EngineService getInstance() {
        return ApplicationManager.getApplication().getService(EngineService.class);
    }

    /**
     * Guards state transitions and the process, rpc and startup fields, so that a start, a crash
     * and a stop cannot interleave.
     */
    private final Object lock = new Object();
    /**
     * projectId mapped to the JSON text of the last project/open parameters. It only describes the
     * current process and is cleared on every new start, crash, teardown or stop.
     */
    private final Map<String, String> openProjects = new ConcurrentHashMap<>();
    /** projectRoot -> projectId; ids must stay distinct within one engine. */
    private final Map<String, String> projectIdsByRoot = new ConcurrentHashMap<>();
    /**
     * Request id mapped to the indicator that $/progress notifications with that id update.
     */
    private final Map<String, ProgressIndicator> progressByRequest = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor, because the stderr pump thread writes it without holding the
     * service lock.
     */
    private final Deque<String> stderrTail = new ArrayDeque<>();

    /** State changes are written under {@link #lock}; reads are lock-free. */
    private volatile State state = State.STOPPED;
    private volatile String lastError;
    /** Wall-clock millis of the last failure; read by {@link #failedRecently}. */
    private volatile long lastFailureMillis;
    private volatile Messages.InitializeResult info;
    private volatile String runtimeDescription;
    /**
     * Incremented under the lock in finishStartup only, so a caller can tell from a changed value
     * that the engine was restarted.
     */
    private volatile long generation;
    /**
     * Set by dispose before it takes the lock; ensureStarted then refuses to launch again.
     */
    private volatile boolean disposed;

    private volatile Process process;
    private volatile JsonRpcConnection rpc;
    /** The in-flight start, if any — concurrent requests await the same one. */
    private Startup startup;

    public @NotNull State state() {
        return state;
    }

    /** Last failure/reason description, or {@code null} after a successful start. */
    public @Nullable String lastError() {
        return lastError;
    }

    /** {@code initialize} payload of the running process, or {@code null}. */
    public @Nullable Messages.InitializeResult info() {
        return info;
    }

    public @Nullable String runtimeDescription() {
        return runtimeDescription;
    }

    /** Counter incremented on every successful engine start. */
    public long generation() {
        return generation;
    }

    /** {@code true} when the engine failed less than {@code millis} ago. */
    public boolean failedRecently(long millis) {
        // Example: failedRecently(5000) is true in FAILED state when the last failure was 3000 ms
        // ago, and false after 6000 ms. It is always false in any other state.
        return state == State.FAILED && System.currentTimeMillis() - lastFailureMillis < millis;
    }

    /**
     * Sends one protocol request, starting the engine first if necessary, and
     * waits (blocking) until it completes, fails, or the indicator is cancelled.
     *
     * @throws EngineException on RPC errors, a dead process, or an unusable runtime
     * @throws ProcessCanceledException when the indicator is cancelled
     */
    public <T> T request(@NotNull String method, @Nullable Object params, @NotNull Class<T> type,
                         @Nullable ProgressIndicator indicator) throws EngineException {
        // Passes a null probe, so only the indicator can cancel the wait.
        return request(method, params, type, indicator, null);
    }

    /**
     * As {@link #request(String, Object, Class, ProgressIndicator)}, with an
     * additional cooperative-cancel probe checked alongside the indicator. Only the
     * client stops waiting; the engine is not told to abandon the request.
     */
    public <T> T request(@NotNull String method, @Nullable Object params, @NotNull Class<T> type,
                         @Nullable ProgressIndicator indicator, @Nullable BooleanSupplier cancelWhen)
        throws EngineException {
        // Rejects the EDT and read actions before anything blocks, including a possible engine
        // start.
        assertBackgroundThread(method);
        JsonRpcConnection connection = ensureStarted(indicator, cancelWhen);
        // The request is sent at once on the connection; the loop below only waits for its answer.
        CompletableFuture<T> future = connection.request(method, params, type);
        try {
            // Waits in 100 ms slices so that cancellation is checked between slices, and a dead
            // process is detected instead of blocking forever.
            while (true) {
                if (isCancelled(indicator, cancelWhen)) {
                    // Cancels only the local future; the engine is not told to abandon the
                    // request.
                    future.cancel(true);
                    throw new ProcessCanceledException();
                }
                try {
                    return future.get(POLL_MS, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    // A poll timeout is normal. Waiting only stops when this connection is no
                    // longer the current live one.
                    if (!isAlive(connection)) {
                        throw connectionLost(connection, method, null);
                    }
                }
            }
        } catch (ProcessCanceledException e) {
            // Rethrown unchanged, so the catch clauses below do not wrap the cancellation thrown
            // inside the loop.
            throw e;
        } catch (CancellationException e) {
            // A future cancelled elsewhere counts as a cancellation of this request.
            throw new ProcessCanceledException();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before translating the interrupt into a cancellation.
            Thread.currentThread().interrupt();
            future.cancel(true);
            throw new ProcessCanceledException();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Engine-side errors keep their protocol code. Example: code X, message "bad rule",
            // detail "id 7" gives "X: bad rule (id 7)".
            if (cause instanceof RpcException rpcError) {
                String detail = rpcError.detail() == null ? "" : " (" + rpcError.detail() + ")";
                throw new EngineException(rpcError.errorCode() + ": " + rpcError.getMessage() + detail,
                    rpcError, rpcError.errorCode());
            }
            // A local failure while the process is gone is reported as a lost engine, which also
            // marks the engine FAILED.
            if (!isAlive(connection)) {
                throw connectionLost(connection, method, cause);
            }
            // Any other failure is reported as INTERNAL_ERROR, with the method name in front.
            throw new EngineException(method + ": " + cause, cause, ErrorCode.INTERNAL_ERROR);
        }
    }

    private static boolean isCancelled(@Nullable ProgressIndicator indicator, @Nullable BooleanSupplier cancelWhen) {
        // Either source is enough to cancel; both may be null, in which case the wait is only
        // ended by completion or failure.
        return (indicator != null && indicator.isCanceled())
            || (cancelWhen != null && cancelWhen.getAsBoolean());
    }

    private boolean isAlive(JsonRpcConnection connection) {
        Process p = process;
        // Comparing with rpc makes a connection from an earlier process count as dead even if it
        // is still open.
        return connection == rpc && !connection.isClosed() && p != null && p.isAlive();
    }

    private static void assertBackgroundThread(String method) {
        Application app = ApplicationManager.getApplication();
        if (app.isDispatchThread()) {
            throw new IllegalStateException(
                "LorlaTo engine request '" + method + "' must not run on the EDT");
        }
        if (app.isReadAccessAllowed()) {
            throw new IllegalStateException(
                "LorlaTo engine request '" + method + "' must not run inside a read action");
        }
    }

    /**
     * Makes sure the project is open in the engine; no-op when the project was
     * already opened with the same parameters in the current engine. Returns the
     * result of an actual {@code project/open} call, or {@code null} when it was
     * skipped.
     */
    public @Nullable Messages.ProjectOpenResult openProject(
        @NotNull Messages.ProjectOpenParams params, @Nullable ProgressIndicator indicator)
        throws EngineException {
        assertBackgroundThread("project/open");
        // The cache key is the full JSON form of the parameters, so changing any field triggers a
        // new project/open.
        String key = ProtocolJson.mapper().valueToTree(params).toString();
        // The engine is started before the cache check, because a new start clears openProjects;
        // an entry from an older process can never match.
        ensureStarted(indicator, null);
        // A hit means the current engine already has exactly these parameters, so no request is
        // sent.
        if (key.equals(openProjects.get(params.projectId))) {
            return null;
        }
        Messages.ProjectOpenResult result =
            request("project/open", params, Messages.ProjectOpenResult.class, indicator);
        // Recorded only after the request succeeded; an exception leaves the cache unchanged and
        // the next call retries.
        openProjects.put(params.projectId, key);
        if (result != null) {
            for (String warning : result.warnings) {
                LOG.info("LorlaTo [" + params.projectId + "]: " + warning);
            }
        }
        return result;
    }

    /** Drops the open-cache entry so the next {@link #openProject} call reaches the engine. */
    public void invalidateProject(@NotNull String projectId) {
        openProjects.remove(projectId);
    }

    /** Best-effort {@code project/close}; silent when the engine is not running. */
    public void closeProject(@NotNull String projectId) {
        // The cache entry is removed first. Nothing is sent if the project was never opened here
        // or the engine is not READY, so closing does not start an engine.
        if (openProjects.remove(projectId) == null || state != State.READY) {
            return;
        }
        try {
            // A null indicator means this close cannot be cancelled through an indicator.
            request("project/close", new Messages.ProjectRef(projectId), Messages.GenericResult.class, null);
        } catch (ProcessCanceledException ignored) {
            // cancelled; nothing more to do
        } catch (EngineException | IllegalStateException e) {
            // IllegalStateException covers being called on the EDT or inside a read action; there
            // the close is only logged.
            LOG.debug("project/close " + projectId + " failed: " + e.getMessage());
        }
    }

    /**
     * Project id for a project root, unique within this engine. Derived from the
     * project name.
     */
    public @NotNull String projectIdFor(@NotNull String root, @NotNull String preferredName) {
        // Locks the map so that the lookup, the collision check and the put happen as one step.
        synchronized (projectIdsByRoot) {
            String existing = projectIdsByRoot.get(root);
            // The same root keeps its id until releaseProjectId is called.
            if (existing != null) {
                return existing;
            }
            // Characters outside A-Z, a-z, 0-9, underscore, dot and hyphen become underscores.
            // Example: "My App (2)" becomes "My_App__2_".
            String id = preferredName.replaceAll("[^A-Za-z0-9_.-]", "_");
            // An empty result, or one not starting with a letter or digit, gets a prefix. Example:
            // ".hidden" becomes "project-.hidden", and "" becomes "project-".
            if (id.isEmpty() || !Character.isLetterOrDigit(id.charAt(0))
                || id.chars().noneMatch(Character::isLetterOrDigit)) {
                id = "project-" + id;
            }
            // Truncation happens after the prefix, so the base id has at most 80 characters.
            if (id.length() > 80) {
                id = id.substring(0, 80);
            }
            // On a clash with another root's id, a hex hash of the root is appended. Example: a
            // root hash of 255 adds "-ff", which may take the id past 80 characters.
            if (projectIdsByRoot.containsValue(id)) {
                id = id + "-" + Integer.toHexString(root.hashCode());
            }
            projectIdsByRoot.put(root, id);
            return id;
        }
    }

    public void releaseProjectId(@NotNull String root) {
        synchronized (projectIdsByRoot) {
            // After removal, the same root may get a different id on its next call if another root
            // has taken its base name.
            projectIdsByRoot.remove(root);
        }
    }

    /** Makes {@code $/progress} for an in-flight request update its indicator. */
    public void trackProgress(@NotNull String requestId, @Nullable ProgressIndicator indicator) {
        // A null indicator is simply not registered, so progress for that request is dropped.
        if (indicator != null) {
            progressByRequest.put(requestId, indicator);
        }
    }

    public void untrackProgress(@NotNull String requestId) {
        // Callers pair this with trackProgress; an entry left behind keeps its indicator reachable
        // in the map.
        progressByRequest.remove(requestId);
    }

    private JsonRpcConnection ensureStarted(@Nullable ProgressIndicator indicator,
                                            @Nullable BooleanSupplier cancelWhen) throws EngineException {
        Startup s;
        // Only the decision to reuse, join or launch happens under the lock; the wait below runs
        // without it.
        synchronized (lock) {
            JsonRpcConnection current = rpc;
            Process p = process;
            // Fast path: reuse the connection only when all four conditions hold, which means the
            // state is READY and the process is still running.
            if (state == State.READY && current != null && !current.isClosed()
                && p != null && p.isAlive()) {
                return current;
            }
            if (disposed) {
                throw new EngineException(LorlaToBundle.message("engine.error.disposed"));
            }
            // A start already in flight is joined, so concurrent first requests share one process.
            s = startup;
            if (s == null) {
                // No usable engine and no start in flight: drop any stale state and launch.
                destroyLocked();
                setState(State.STARTING);
                try {
                    s = launchLocked();
                } catch (EngineException e) {
                    // A failure before the process is spawned, such as a missing runtime, goes
                    // straight to FAILED while still holding the lock; monitors are reentrant.
                    throw markFailed(e.getMessage(), e.getCause());
                } catch (IOException | RuntimeException e) {
                    throw markFailed(LorlaToBundle.message("engine.error.start",
                        String.valueOf(e.getMessage())), e);
                }
            }
        }
        // The wait runs outside the lock because finishStartup needs that lock to complete s.done.
        // Cancelling here stops only this caller's wait; the start keeps running for the other
        // callers.
        while (true) {
            if (isCancelled(indicator, cancelWhen)) {
                throw new ProcessCanceledException();
            }
            try {
                return s.done.get(POLL_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
                // keep waiting while honouring the cancellation probe
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ProcessCanceledException();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof EngineException failure) {
                    // Each waiter gets a new EngineException with the same message, cause and
                    // error code as the shared start failure.
                    throw new EngineException(failure.getMessage(), failure.getCause(), failure.errorCode());
                }
                throw new EngineException(
                    LorlaToBundle.message("engine.error.start", String.valueOf(cause)), cause, null);
            }
        }
    }

    /** Spawns the process and starts the handshake; requires {@link #lock}. */
    private Startup launchLocked() throws EngineException, IOException {
        // Runs first, so that a missing runtime fails before any process is spawned.
        Path home = engineHome();
        LorlaToSettings settings = LorlaToSettings.getInstance();
        JavaLocator.Located java = JavaLocator.locate(settings.javaExecutable());
        String locale = settings.engineLocaleTag();

        // The classpath is lib/ with the wildcard *, so every jar in the runtime's lib directory
        // is loaded. The heap limit and locale come from the settings.
        List<String> command = List.of(
            java.executable().toString(),
            "-Xmx" + settings.engineHeapMb() + "m",
            "-Dfile.encoding=UTF-8",
            "-Dsmartreviewer.home=" + home,
            "-cp", home.resolve("lib") + File.separator + "*",
            "io.lorlato.cli.Main",
            "--locale", locale,
            "server", "--stdio");

        LOG.info("Starting LorlaTo engine: " + String.join(" ", command));
        // Cleared for each launch, so the tail quoted in error messages belongs only to this
        // process.
        synchronized (stderrTail) {
            stderrTail.clear();
        }
        // The working directory is the engine home.
        Process started = new ProcessBuilder(command)
            .directory(home.toFile())
            .start();
        JsonRpcConnection connection;
        try {
            // stderr is always drained — the OS pipe buffer would otherwise stall
            // the engine once it fills.
            pumpStderr(started);
            connection = new JsonRpcConnection(started.getInputStream(), started.getOutputStream());
            connection.onNotification("rules/changed", this::rulesChanged);
            connection.onNotification("$/progress", this::progress);
            connection.onError(t -> LOG.warn("LorlaTo engine connection: " + t));
            // Handlers are registered before start(), so no notification can arrive before them.
            connection.start();
        } catch (RuntimeException e) {
            // Without this, a failure while wiring the connection would leave a process running
            // that no field refers to.
            started.destroyForcibly();
            throw e;
        }

        Startup s = new Startup(started, connection, java);
        // Published before initialize is sent, so concurrent ensureStarted calls join this start
        // instead of launching another.
        startup = s;

        Messages.InitializeParams init = new Messages.InitializeParams();
        init.protocolVersion = "1.0";
        init.clientName = "intellij";
        init.clientVersion = pluginVersion() + " (" + ApplicationInfo.getInstance().getFullApplicationName() + ")";
        init.locale = locale;

        // The timeout surfaces as a TimeoutException in finishStartup, which then kills the
        // process.
        connection.request("initialize", init, Messages.InitializeResult.class)
            .orTimeout(INITIALIZE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .whenComplete((result, error) -> finishStartup(s, result, error));

        // The exit watcher races the initialize response; finishStartup ignores whichever of the
        // two arrives second. processExited only acts if this process had become READY.
        started.onExit().thenRun(() -> {
            finishStartup(s, null, new IOException("process exited"));
            processExited(started);
        });
        return s;
    }

    /** Handshake completion, called from the initialize response or the process exit. */
    private void finishStartup(Startup s, @Nullable Messages.InitializeResult result,
                               @Nullable Throwable error) {
        State published;
        synchronized (lock) {
            // The first of the two completion paths wins; stop and dispose also complete done,
            // which makes later callbacks no-ops.
            if (s.done.isDone()) {
                return; // the other callback already finished this start
            }
            // A start that is no longer the current one is failed with the disposed message and
            // changes no fields.
            if (startup != s) {
                s.done.completeExceptionally(new EngineException(
                    LorlaToBundle.message("engine.error.disposed")));
                return;
            }
            startup = null;
            // A successful response alone is not enough; the process must still be alive, or the
            // start counts as failed.
            if (error == null && result != null && s.process.isAlive()) {
                process = s.process;
                rpc = s.connection;
                info = result;
                // A new process knows no projects, so the open cache starts empty and openProject
                // re-sends project/open.
                openProjects.clear();
                generation++;
                runtimeDescription = s.java.describe();
                lastError = null;
                state = published = State.READY;
                LOG.info("LorlaTo engine " + result.engineVersion + " (protocol "
                    + result.protocolVersion + ") ready, generation " + generation
                    + ", runtime " + runtimeDescription);
                s.done.complete(s.connection);
            } else {
                // Unwraps future wrappers so that the checks below see the real timeout or RPC
                // error.
                Throwable cause = error instanceof ExecutionException || error instanceof CompletionException
                    ? error.getCause() : error;
                String message;
                // A dead process is checked first, so its exit code and stderr tail win over any
                // other cause.
                if (!s.process.isAlive()) {
                    message = LorlaToBundle.message("engine.error.exitedDuringStart",
                        exitCode(s.process), stderrTail());
                } else if (cause instanceof TimeoutException) {
                    message = LorlaToBundle.message("engine.error.start",
                        "no initialize response within " + INITIALIZE_TIMEOUT_MS / 1000 + " s");
                } else if (cause instanceof RpcException rpcError) {
                    message = LorlaToBundle.message("engine.error.start",
                        rpcError.errorCode() + ": " + rpcError.getMessage());
                } else {
                    message = LorlaToBundle.message("engine.error.start", String.valueOf(cause));
                }
                // Closes the connection and kills the process, so a failed start leaves nothing
                // running.
                s.connection.close();
                s.process.destroyForcibly();
                lastError = message;
                lastFailureMillis = System.currentTimeMillis();
                state = published = State.FAILED;
                LOG.warn("LorlaTo engine: " + message);
                s.done.completeExceptionally(new EngineException(message, cause, null));
            }
        }
        // Published after the lock is released, so listeners run without the service lock held.
        publishState(published);
    }

    private static String exitCode(Process p) {
        try {
            // Returns "?" while the process is still running, because exitValue throws in that
            // case.
            return String.valueOf(p.exitValue());
        } catch (IllegalThreadStateException e) {
            return "?";
        }
    }

    /** Process.onExit: a crash of a READY engine drops all open-project bookkeeping. */
    private void processExited(Process exited) {
        boolean crashed;
        synchronized (lock) {
            // Only a crash of the current READY process is handled here; an exit during startup is
            // reported by finishStartup instead.
            crashed = exited == process && state == State.READY;
            if (crashed) {
                lastError = LorlaToBundle.message("engine.error.exited", exitCode(exited));
                lastFailureMillis = System.currentTimeMillis();
                openProjects.clear();
                JsonRpcConnection c = rpc;
                if (c != null) {
                    c.close();
                }
                // process and rpc keep their old values; the next ensureStarted clears them
                // through destroyLocked before relaunching.
                state = State.FAILED;
            }
        }
        if (crashed) {
            publishState(State.FAILED);
            LOG.warn(lastError + "; it is restarted on the next request" + stderrTail());
        }
    }

    private EngineException connectionLost(JsonRpcConnection connection, String method,
                                           @Nullable Throwable cause) {
        String message = LorlaToBundle.message("engine.error.stopped", method);
        boolean current;
        synchronized (lock) {
            // A loss on a connection from an earlier process only produces the exception and
            // leaves the current engine untouched.
            current = connection == rpc;
            if (current) {
                lastError = message;
                lastFailureMillis = System.currentTimeMillis();
                destroyLocked();
                state = State.FAILED;
            }
        }
        if (current) {
            LOG.warn("LorlaTo engine: " + message + stderrTail());
            publishState(State.FAILED);
        }
        return new EngineException(message, cause, null);
    }

    private EngineException markFailed(String message, @Nullable Throwable cause) {
        // Also called from ensureStarted while the lock is already held; monitors are reentrant.
        synchronized (lock) {
            lastError = message;
            lastFailureMillis = System.currentTimeMillis();
            destroyLocked();
            state = State.FAILED;
        }
        LOG.warn("LorlaTo engine: " + message, cause);
        publishState(State.FAILED);
        return new EngineException(message, cause, null);
    }

    private void setState(State s) {
        // Called only from ensureStarted under the lock, so listeners get STARTING while the lock
        // is held.
        state = s;
        publishState(s);
    }

    private static void publishState(State s) {
        Application app = ApplicationManager.getApplication();
        // Skips publishing while the application is missing or already disposed, such as during
        // shutdown.
        if (app != null && !app.isDisposed()) {
            app.getMessageBus().syncPublisher(TOPIC).stateChanged(s);
        }
    }

    /** Graceful stop: {@code shutdown}/{@code exit}, then escalate. */
    public void stop() {
        JsonRpcConnection c;
        Process p;
        Startup s;
        boolean wasRunning;
        // The fields are detached under the lock, and the slow shutdown below runs without the
        // lock, so other threads are not blocked.
        synchronized (lock) {
            c = rpc;
            p = process;
            s = startup;
            rpc = null;
            process = null;
            startup = null;
            openProjects.clear();
            // Only a READY or STARTING engine leads to a STOPPED event; a FAILED one is moved to
            // STOPPED silently.
            wasRunning = state == State.READY || state == State.STARTING;
            state = State.STOPPED;
        }
        // A pending start is failed for its waiters and its process is killed without a handshake.
        if (s != null) {
            s.done.completeExceptionally(new EngineException(
                LorlaToBundle.message("engine.error.disposed")));
            s.connection.close();
            s.process.destroyForcibly();
        }
        if (c != null && !c.isClosed()) {
            try {
                // Gives the engine up to 2 s to answer shutdown, whatever the outcome, before exit
                // is sent.
                c.request("shutdown", null).get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // best effort
            }
            c.notify("exit", null);
            c.close();
        }
        if (p != null) {
            // Asks the process to terminate, then kills it forcibly if it has not exited after 2
            // s.
            p.destroy();
            try {
                if (!p.waitFor(2, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                p.destroyForcibly();
            }
        }
        if (wasRunning) {
            publishState(State.STOPPED);
        }
    }

    /** Stops the engine on a pooled thread; the next request starts a new one. */
    public void restartAsync() {
        // Runs on a pooled thread because stop can block for about 4 s in its two waits.
        ApplicationManager.getApplication().executeOnPooledThread(this::stop);
    }

    /**
     * Kills the engine process so the exit watcher drives the normal FAILED path.
     * Returns whether a process was running.
     */
    public boolean killForDiagnostics() {
        Process p = process;
        if (p != null && p.isAlive()) {
            // No state is changed here; the onExit watcher sees the exit and runs processExited or
            // finishStartup.
            p.destroyForcibly();
            return true;
        }
        return false;
    }

    /** Forcible teardown of the current generation; requires {@link #lock}. */
    private void destroyLocked() {
        JsonRpcConnection c = rpc;
        Process p = process;
        rpc = null;
        process = null;
        // Any replacement process starts without projects, so the open cache is cleared together
        // with the connection.
        openProjects.clear();
        if (c != null) {
            c.close();
        }
        if (p != null && p.isAlive()) {
            p.destroyForcibly();
        }
    }

    @Override
    public void dispose() {
        // Set before the lock is taken, so a concurrent ensureStarted refuses to launch once it
        // gets the lock.
        disposed = true;
        JsonRpcConnection c;
        Process p;
        Startup s;
        synchronized (lock) {
            c = rpc;
            p = process;
            s = startup;
            rpc = null;
            process = null;
            startup = null;
            state = State.STOPPED;
        }
        if (s != null) {
            s.done.completeExceptionally(new EngineException(
                LorlaToBundle.message("engine.error.disposed")));
            s.connection.close();
            s.process.destroy();
        }
        // Unlike stop, dispose sends only exit and does not wait for any reply or for the process
        // to end.
        if (c != null && !c.isClosed()) {
            c.notify("exit", null);
            c.close();
        }
        if (p != null) {
            // Normal termination only, with no forcible escalation.
            p.destroy();
        }
    }

    /** IO-thread handler; publishes to the message bus. */
    private void rulesChanged(JsonNode params) throws IOException {
        // A JSON null payload maps to null and is ignored.
        Messages.RulesChanged change = ProtocolJson.mapper().treeToValue(params, Messages.RulesChanged.class);
        if (change == null) {
            return;
        }
        LOG.info("LorlaTo rules changed for " + change.projectId + ": "
            + change.affectedRuleIds + " (" + change.reason + ")");
        Application app = ApplicationManager.getApplication();
        if (app != null && !app.isDisposed()) {
            // Listeners run synchronously on the connection's IO thread.
            app.getMessageBus().syncPublisher(TOPIC).rulesChanged(change);
        }
    }

    private void progress(JsonNode params) throws IOException {
        Messages.Progress p = ProtocolJson.mapper().treeToValue(params, Messages.Progress.class);
        // Notifications without a request id, or for an untracked request, are dropped.
        ProgressIndicator indicator = p == null || p.requestId == null
            ? null : progressByRequest.get(p.requestId);
        if (indicator == null) {
            return;
        }
        StringBuilder text = new StringBuilder(p.phase == null ? "" : p.phase);
        // Progress becomes determinate only when a total is known. Example: done 3, total 12 gives
        // the fraction 0.25 and the text "phase 3/12".
        if (p.total > 0) {
            text.append(' ').append(p.done).append('/').append(p.total);
            indicator.setIndeterminate(false);
            // The fraction is capped at 1.0 in case done exceeds total.
            indicator.setFraction(Math.min(1.0, (double) p.done / p.total));
        }
        if (p.message != null) {
            text.append(' ').append(p.message);
        }
        indicator.setText2(text.toString());
    }

    /**
     * The directory that contains {@code lib/}.
     *
     * @throws EngineException when no usable engine runtime can be found
     */
    public @NotNull Path engineHome() throws EngineException {
        // A non-blank property wins over the plugin directory and is trimmed first.
        String override = System.getProperty(ENGINE_HOME_PROPERTY);
        Path dir;
        if (override != null && !override.isBlank()) {
            dir = Path.of(override.trim());
        } else {
            Path pluginDir = pluginDirectory();
            if (pluginDir == null) {
                throw new EngineException(LorlaToBundle.message("engine.error.noEngine", PLUGIN_ID));
            }
            dir = pluginDir.resolve("engine");
        }
        // Accepts dir when it contains lib/ itself.
        if (Files.isDirectory(dir.resolve("lib"))) {
            return dir;
        }
        // Otherwise descend one level: use the first child directory that contains lib/.
        if (Files.isDirectory(dir)) {
            // Otherwise looks one level down, for example at dir/x/lib, and takes the first match
            // in the order that Files.list returns.
            try (Stream<Path> children = Files.list(dir)) {
                List<Path> nested = children
                    .filter(c -> Files.isDirectory(c.resolve("lib")))
                    .toList();
                if (!nested.isEmpty()) {
                    return nested.get(0);
                }
            } catch (IOException ignored) {
                // fall through
            }
        }
        // The error names the directory that was searched.
        throw new EngineException(LorlaToBundle.message("engine.error.noEngine", dir.toString()));
    }

    /**
     * The plugin's installation directory: the parent of the {@code lib/}
     * directory that holds the plugin jar.
     */
    private static @Nullable Path pluginDirectory() {
        // Example: the jar /plugins/p/lib/p.jar gives lib = /plugins/p/lib and returns /plugins/p.
        String jar = PathManager.getJarPathForClass(EngineService.class);
        if (jar == null) {
            return null;
        }
        Path lib = Path.of(jar).toAbsolutePath().getParent();
        return lib == null ? null : lib.getParent();
    }

    private static String pluginVersion() {
        String jar = PathManager.getJarPathForClass(EngineService.class);
        if (jar != null && jar.endsWith(".jar")) {
            try (JarFile file = new JarFile(jar)) {
                Manifest manifest = file.getManifest();
                // Reads the Version attribute from the jar manifest's main section.
                String version = manifest == null ? null : manifest.getMainAttributes().getValue("Version");
                if (version != null) {
                    return version;
                }
            } catch (IOException ignored) {
                // fall through
            }
        }
        return "dev"; // not loaded from a jar, or no version in its manifest
    }

    private void pumpStderr(Process p) {
        // Reads until end of stream, so the pipe is drained for the whole life of the process.
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                int lines = 0;
                while ((line = r.readLine()) != null) {
                    synchronized (stderrTail) {
                        stderrTail.addLast(line);
                        // Keeps only the last 20 lines in the ring.
                        while (stderrTail.size() > STDERR_TAIL) {
                            stderrTail.removeFirst();
                        }
                    }
                    // Bound how much engine output reaches the IDE log.
                    if (lines++ < MAX_STDERR_LINES) {
                        LOG.info("[engine] " + line);
                    }
                }
            } catch (IOException ignored) {
                // process gone or stream closed during shutdown
            }
        }, "LorlaTo engine stderr");
        // Marked as a daemon thread so it never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private String stderrTail() {
        synchronized (stderrTail) {
            // Starts with a newline when lines exist, so callers can append the result directly
            // after a message.
            return stderrTail.isEmpty() ? "" : "\n" + String.join("\n", stderrTail);
        }
    }

    /** In-flight start; once {@link #done} completes the connection is usable. */
    private static final class Startup {
        /**
         * The spawned process; finishStartup checks it is alive and kills it on failure.
         */
        final Process process;
        final JsonRpcConnection connection;
        final JavaLocator.Located java;
        /**
         * Completed exactly once: by finishStartup with the connection or a failure, or by stop or
         * dispose with the disposed failure.
         */
        final CompletableFuture<JsonRpcConnection> done = new CompletableFuture<>();

        Startup(Process process, JsonRpcConnection connection, JavaLocator.Located java) {
            this.process = process;
            this.connection = connection;
            this.java = java;
        }
    }
}
