/*
 * Wires a server and a client connection back to back over two pipe pairs and runs one round of
 * each kind of traffic: a typed request, an RpcException error carried across with code, message
 * and detail, a server-sent notification, and cancelling a request in flight.
 */
package io.lorlato.api.protocol;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class JsonRpcConnectionTest {

    @Test
    void clientAndServerTalk() throws Exception {
        PipedInputStream serverIn = new PipedInputStream(1 << 16);
        PipedInputStream clientIn = new PipedInputStream(1 << 16);
        // Each side's output pipe feeds the other's input, so what the server writes the client
        // reads and the other way round; 1 << 16 gives each pipe a 64 KiB buffer.
        JsonRpcConnection server = new JsonRpcConnection(serverIn, new PipedOutputStream(clientIn));
        JsonRpcConnection client = new JsonRpcConnection(clientIn, new PipedOutputStream(serverIn));

        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        server.onRequest("echo", (params, c) -> new Messages.ProjectRef(params.path("projectId").asText()));
        server.onRequest("missing", (params, c) -> {
            throw new RpcException(ErrorCode.NOT_FOUND, "project not open", "p1");
        });
        server.onRequest("slow", (params, c) -> {
            started.countDown();
            // Polls the cancel flag every 10 ms until the client's $/cancelRequest sets it.
            while (!c.getAsBoolean()) {
                Thread.sleep(10);
            }
            cancelled.countDown();
            return null;
        });
        BlockingQueue<JsonNode> notes = new LinkedBlockingQueue<>();
        client.onNotification("rules/changed", notes::add);
        server.start();
        client.start();

        assertEquals("p1", client.request("echo", new Messages.ProjectRef("p1"),
            Messages.ProjectRef.class).get(5, SECONDS).projectId);

        ExecutionException failed = assertThrows(ExecutionException.class,
            () -> client.request("missing", null, Object.class).get(5, SECONDS));
        // The client's answered() turns the error reply back into an RpcException, which becomes
        // the ExecutionException's cause.
        RpcException error = assertInstanceOf(RpcException.class, failed.getCause());
        assertEquals(ErrorCode.NOT_FOUND, error.errorCode());
        assertEquals("project not open", error.getMessage());
        assertEquals("p1", error.detail());

        Messages.RulesChanged change = new Messages.RulesChanged();
        change.projectId = "p1";
        server.notify("rules/changed", change);
        assertEquals("p1", notes.poll(5, SECONDS).path("projectId").asText());

        CompletableFuture<Object> slow = client.request("slow", null, Object.class);
        assertTrue(started.await(5, SECONDS));
        // cancel(true) completes the future as cancelled, whose callback removes the pending entry
        // and notifies the server.
        slow.cancel(true);
        assertTrue(cancelled.await(5, SECONDS), "$/cancelRequest reached the server");

        client.close();
        server.close();
    }
}
