/* Stand-in for the IntelliJ Platform: a command-line entry point registered by id in plugin.xml. */
package com.intellij.openapi.application;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ApplicationStarter {
    /** main runs on the UI thread. */
    int NON_MODAL = 1;
    /** main runs on a thread of its own, off the UI thread. */
    int NOT_IN_EDT = 2;

    default int getRequiredModality() {
        return NON_MODAL;
    }

    default boolean isHeadless() {
        return false;
    }

    void main(@NotNull List<String> args);
}
