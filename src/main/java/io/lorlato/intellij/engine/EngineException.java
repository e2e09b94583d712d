package io.lorlato.intellij.engine;

import io.lorlato.api.ErrorCode;

import org.jetbrains.annotations.Nullable;

/**
 * A failure while running the engine. Carries the engine's own {@link ErrorCode}
 * when one is known, otherwise {@code null}.
 */
public final class EngineException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the code is not serialized; after deserialization errorCode() returns null.
     */
    private final transient ErrorCode errorCode;

    public EngineException(String message,
                                  @Nullable Throwable cause,
                                  @Nullable ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public EngineException(String message) {
        this(message, null, null);
    }

    /** The engine's typed error kind, or {@code null} when none is known. */
    public @Nullable ErrorCode errorCode() {
        return errorCode;
    }
}
