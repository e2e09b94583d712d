/* Stand-in for the IntelliJ Platform: a set of subscriptions ended together. */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import org.jetbrains.annotations.NotNull;

public final class MessageBusConnection implements Disposable {
    private final MessageBus bus;

    MessageBusConnection(@NotNull MessageBus bus) {
        this.bus = bus;
    }

    public <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) {
        bus.add(this, topic, handler);
    }

    @Override
    public void dispose() {
        bus.removeAll(this);
    }
}
