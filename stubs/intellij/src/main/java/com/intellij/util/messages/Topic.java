/* Stand-in for the IntelliJ Platform: a named message-bus topic with its listener interface. */
package com.intellij.util.messages;

import org.jetbrains.annotations.NotNull;

public class Topic<L> {
    /** TO_CHILDREN: a message published on the application bus also reaches the project buses. */
    public enum BroadcastDirection { TO_CHILDREN, NONE }

    private final String name;
    private final Class<L> listenerClass;
    private final BroadcastDirection direction;

    public Topic(@NotNull String name, @NotNull Class<L> listenerClass, @NotNull BroadcastDirection direction) {
        this.name = name;
        this.listenerClass = listenerClass;
        this.direction = direction;
    }

    public @NotNull Class<L> getListenerClass() {
        return listenerClass;
    }

    public @NotNull BroadcastDirection getBroadcastDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return name;
    }
}
