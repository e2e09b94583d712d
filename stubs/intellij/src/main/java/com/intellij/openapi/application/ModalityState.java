/* Stand-in for the IntelliJ Platform: modality of a UI-thread request (Swing runs all of them). */
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class ModalityState {
    public static final ModalityState NON_MODAL = new ModalityState();
    private static final ModalityState ANY = new ModalityState();

    private ModalityState() {}

    public static @NotNull ModalityState any() {
        return ANY;
    }
}
