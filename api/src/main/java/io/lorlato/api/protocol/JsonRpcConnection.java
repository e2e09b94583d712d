/*
 * start() runs readLoop on its own thread, which frames each message with read() and hands it to
 * dispatch(). Responses complete the Pending future that request() stored under its id,
 * notifications go to notified(), and requests run answer() on the worker pool, which replies
 * through send(). The pending map (outgoing ids), the running map (incoming ids) and the closed
 * flag are shared by the reader, the workers and callers. Handlers should be registered before
 * start(), since a request for an unregistered method is answered with METHOD_NOT_FOUND.
 */
package io.lorlato.api.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.ErrorCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * JSON-RPC 2.0 over a pair of streams, each message framed by a {@code Content-Length} header.
 * Either side may send requests and notifications. Responses and notifications are handled on
 * the reader thread; incoming requests run on a pool so a {@code $/cancelRequest} can arrive
 * while they do. Cancelling a request future sends {@code $/cancelRequest} with its id.
 */
public final class JsonRpcConnection {

    private static final String CANCEL_REQUEST = "$/cancelRequest";

    /** Answers one request; may throw {@link RpcException} for an error answer. */
    @FunctionalInterface
    public interface RequestHandler {
        Object handle(JsonNode params, BooleanSupplier cancelled) throws Exception;
    }

    @FunctionalInterface
    public interface NotificationHandler {
        void handle(JsonNode params) throws Exception;
    }

    /**
     * The result type is kept with the future so answered() can convert the JSON result for the
     * caller.
     */
    private record Pending(CompletableFuture<Object> future, Class<?> type) {
    }

    private final ObjectMapper mapper = ProtocolJson.mapper();
    private final InputStream in;
    private final OutputStream out;
    /**
     * incrementAndGet makes the first outgoing id 1, then 2, 3 and so on, unique for this
     * connection.
     */
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    /** Incoming requests in progress, by the text of their id, to their cancel flag. */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();
    private final Map<String, RequestHandler> requestHandlers = new ConcurrentHashMap<>();
    private final Map<String, NotificationHandler> notificationHandlers = new ConcurrentHashMap<>();
    /**
     * A cached pool starts a new thread whenever all are busy, so a long request never blocks
     * another; daemon threads do not keep the JVM alive.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "JSON-RPC request");
        t.setDaemon(true);
        return t;
    });
    private volatile Consumer<Throwable> errorHandler = t -> { };
    private volatile boolean closed;

    public JsonRpcConnection(InputStream in, OutputStream out) {
        this.in = new BufferedInputStream(in);
        this.out = out;
    }

    public void onRequest(String method, RequestHandler handler) {
        requestHandlers.put(method, handler);
    }

    public void onNotification(String method, NotificationHandler handler) {
        notificationHandlers.put(method, handler);
    }

    /** Called once when the stream breaks or ends without {@link #close()}. */
    public void onError(Consumer<Throwable> handler) {
        errorHandler = handler;
    }

    /** Starts the reader thread. */
    public void start() {
        Thread reader = new Thread(this::readLoop, "JSON-RPC reader");
        reader.setDaemon(true);
        reader.start();
    }

    public CompletableFuture<JsonNode> request(String method, Object params) {
        return request(method, params, JsonNode.class);
    }

    /** Sends a request; the future gets the result converted to {@code resultType}. */
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> request(String method, Object params, Class<T> resultType) {
        CompletableFuture<T> future = new CompletableFuture<>();
        long id = ids.incrementAndGet();
        pending.put(id, new Pending((CompletableFuture<Object>) future, resultType));
        // Fires on every completion but acts only on cancellation; pending.remove returns non-null
        // only while no answer has arrived, so $/cancelRequest is sent at most once and never
        // after a response or shutDown.
        future.whenComplete((result, error) -> {
            if (future.isCancelled() && pending.remove(id) != null) {
                notify(CANCEL_REQUEST, Map.of("id", id));
            }
        });
        try {
            if (closed) {
                throw new IOException("connection closed");
            }
            send(message(method, params).put("id", id));
        } catch (IOException e) {
            pending.remove(id);
            future.completeExceptionally(e);
        }
        return future;
    }

    /** Sends a notification; silently dropped when the connection is closed or broken. */
    public void notify(String method, Object params) {
        if (closed) {
            return;
        }
        try {
            send(message(method, params));
        } catch (IOException ignored) {
            // the reader notices the broken connection
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes both streams and fails the pending requests. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Pending futures fail before the streams close; because closed is already set, the
        // reader's failure from the closed input does not reach the error handler.
        shutDown(new IOException("connection closed"));
        try {
            in.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        try {
            out.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void shutDown(Throwable reason) {
        // shutdownNow interrupts running handlers and makes later execute calls throw, which
        // dispatch catches.
        workers.shutdownNow();
        for (Long id : pending.keySet()) {
            // Remove, then complete, so a future that answered() takes at the same moment is
            // completed only once.
            Pending p = pending.remove(id);
            if (p != null) {
                p.future.completeExceptionally(reason);
            }
        }
    }

    private ObjectNode message(String method, Object params) {
        ObjectNode msg = mapper.createObjectNode().put("jsonrpc", "2.0").put("method", method);
        if (params != null) {
            msg.set("params", mapper.valueToTree(params));
        }
        return msg;
    }

    private void send(ObjectNode msg) throws IOException {
        byte[] body = mapper.writeValueAsBytes(msg);
        // Locking on the stream keeps one message's header and body together when workers and
        // callers send at once.
        synchronized (out) {
            // The length counts body bytes, not characters: a 7-byte body {"a":1} goes out as
            // Content-Length: 7, a blank line, then the bytes.
            out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    private void readLoop() {
        Throwable failure;
        try {
            JsonNode msg;
            // Loops until read() reports the end of the stream or throws; a parse error or a bad
            // header ends the loop too.
            while ((msg = read()) != null) {
                dispatch(msg);
            }
            failure = new EOFException("end of stream");
        } catch (IOException | RuntimeException e) {
            failure = e;
        }
        // Skipped after close(), so only an unexpected end or break of the stream reaches the
        // error handler.
        if (!closed) {
            closed = true;
            shutDown(failure);
            errorHandler.accept(failure);
        }
    }

    /** The next message, or null at the end of the stream. */
    private JsonNode read() throws IOException {
        int length = -1;
        String line;
        // Header lines run up to the first empty line; names compare without case, headers other
        // than Content-Length are ignored, and a repeated Content-Length keeps the last value.
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        // The stream ended before the blank line, which counts as a normal end.
        if (line == null) {
            return null;
        }
        if (length < 0) {
            throw new IOException("message without Content-Length");
        }
        byte[] body = in.readNBytes(length);
        // A body cut short by the end of the stream also counts as the end rather than an error.
        return body.length < length ? null : mapper.readTree(body);
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Every carriage return is dropped, so CRLF and bare LF line ends both work; the bytes are
        // read as ASCII.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private void dispatch(JsonNode msg) {
        JsonNode id = msg.get("id");
        String method = msg.path("method").textValue();
        JsonNode params = msg.hasNonNull("params") ? msg.get("params") : NullNode.getInstance();
        // No method means a response; a missing or JSON null id means a notification; otherwise it
        // is a request.
        if (method == null) {
            if (id != null) {
                answered(id.asLong(), msg);
            }
        } else if (id == null || id.isNull()) {
            notified(method, params);
        } else {
            AtomicBoolean cancelled = new AtomicBoolean();
            // The flag is registered before the task is queued, so a $/cancelRequest read right
            // after finds it; the key is the id's JSON text, so numeric 7 and string "7" give
            // different keys.
            running.put(id.toString(), cancelled);
            try {
                workers.execute(() -> answer(id, method, params, cancelled));
            } catch (RuntimeException e) {
                running.remove(id.toString()); // the connection is shutting down
            }
        }
    }

    private void answered(long id, JsonNode msg) {
        Pending p = pending.remove(id);
        if (p == null) {
            return; // cancelled or unknown
        }
        JsonNode error = msg.get("error");
        if (error != null && !error.isNull()) {
            JsonNode data = error.get("data");
            // Unknown codes fall back to INTERNAL_ERROR through ErrorCode.fromCode; textual data
            // is kept as its string, any other data as its JSON text.
            p.future.completeExceptionally(new RpcException(ErrorCode.fromCode(error.path("code").asInt()),
                error.path("message").asText(""),
                data == null || data.isNull() ? null : data.isTextual() ? data.asText() : data.toString()));
            return;
        }
        try {
            JsonNode result = msg.get("result");
            // A missing or null result completes with null; a result that does not convert to the
            // stored type fails the future instead.
            p.future.complete(result == null || result.isNull() ? null : mapper.treeToValue(result, p.type));
        } catch (IOException | RuntimeException e) {
            p.future.completeExceptionally(e);
        }
    }

    private void notified(String method, JsonNode params) {
        if (CANCEL_REQUEST.equals(method)) {
            // Looked up by the same JSON text of the id as in dispatch; a cancel for a finished or
            // unknown request does nothing.
            AtomicBoolean cancelled = running.get(params.path("id").toString());
            if (cancelled != null) {
                cancelled.set(true);
            }
            return;
        }
        NotificationHandler handler = notificationHandlers.get(method);
        if (handler != null) {
            try {
                handler.handle(params);
            } catch (Exception e) {
                // The failure is only logged, so one bad handler does not stop the reader loop.
                System.err.println("JSON-RPC notification " + method + " failed: " + e);
            }
        }
    }

    private void answer(JsonNode id, String method, JsonNode params, AtomicBoolean cancelled) {
        ObjectNode reply = mapper.createObjectNode().put("jsonrpc", "2.0");
        // The reply reuses the request's id node, so the answer carries the same JSON type and
        // value.
        reply.set("id", id);
        try {
            RequestHandler handler = requestHandlers.get(method);
            if (handler == null) {
                throw new RpcException(ErrorCode.METHOD_NOT_FOUND, "unknown method " + method);
            }
            reply.set("result", mapper.valueToTree(handler.handle(params, cancelled::get)));
        } catch (Exception e) {
            // Handler exceptions other than RpcException become INTERNAL_ERROR with the
            // exception's text as message; the detail, when present, goes out as data.
            RpcException rpc = e instanceof RpcException r ? r
                : new RpcException(ErrorCode.INTERNAL_ERROR, String.valueOf(e));
            ObjectNode error = reply.putObject("error")
                .put("code", rpc.errorCode().code())
                .put("message", String.valueOf(rpc.getMessage()));
            if (rpc.detail() != null) {
                error.put("data", rpc.detail());
            }
        } finally {
            // Removed before the reply is sent, so a cancel arriving afterwards finds no flag.
            running.remove(id.toString());
        }
        try {
            send(reply);
        } catch (IOException ignored) {
            // the reader notices the broken connection
        }
    }
}
