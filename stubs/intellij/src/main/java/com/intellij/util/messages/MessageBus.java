/* Stand-in for the IntelliJ Platform: synchronous publish/subscribe by topic. */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A publisher calls every subscriber on the publishing thread, in subscription order. Topics
 * broadcast TO_CHILDREN also reach the buses created with this one as parent. A subscriber that
 * throws is logged and the others are still called.
 */
public final class MessageBus implements Disposable {
    private static final Logger LOG = Logger.getInstance(MessageBus.class);

    private record Subscription(MessageBusConnection connection, Topic<?> topic, Object handler) {}

    private final MessageBus parent;
    private final List<MessageBus> children = new CopyOnWriteArrayList<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public MessageBus(@Nullable MessageBus parent) {
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public @NotNull MessageBusConnection connect(@NotNull Disposable parentDisposable) {
        MessageBusConnection connection = new MessageBusConnection(this);
        Disposer.register(parentDisposable, connection);
        return connection;
    }

    /**
     * Builds a new proxy on every call, where the platform's bus caches one publisher per topic.
     */
    @SuppressWarnings("unchecked")
    public <L> @NotNull L syncPublisher(@NotNull Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            deliver(topic, method, args);
            return null;
        });
    }

    private void deliver(Topic<?> topic, Method method, Object[] args) throws IllegalAccessException {
        List<Object> handlers = new ArrayList<>();
        collect(topic, handlers);
        for (Object handler : handlers) {
            try {
                method.invoke(handler, args);
            } catch (InvocationTargetException e) {
                // A failing subscriber is logged; the others still get the message.
                if (e.getCause() instanceof ProcessCanceledException pce) {
                    throw pce;
                }
                LOG.error("subscriber of " + topic + " failed", e.getCause());
            }
        }
    }

    private void collect(Topic<?> topic, List<Object> out) {
        for (Subscription s : subscriptions) {
            if (s.topic() == topic) {
                out.add(s.handler());
            }
        }
        if (topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_CHILDREN) {
            for (MessageBus child : children) {
                child.collect(topic, out);
            }
        }
    }

    void add(MessageBusConnection connection, Topic<?> topic, Object handler) {
        subscriptions.add(new Subscription(connection, topic, handler));
    }

    void removeAll(MessageBusConnection connection) {
        subscriptions.removeIf(s -> s.connection() == connection);
    }

    /** Drops every subscription and detaches from the parent bus. */
    @Override
    public void dispose() {
        subscriptions.clear();
        if (parent != null) {
            parent.children.remove(this);
        }
    }
}
