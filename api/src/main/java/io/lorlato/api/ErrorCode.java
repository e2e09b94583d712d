package io.lorlato.api;

/** Typed protocol errors, each carried as a JSON-RPC error code. */
public enum ErrorCode {
    INVALID_REQUEST(-32600),
    METHOD_NOT_FOUND(-32601),
    INVALID_PARAMS(-32602),
    INTERNAL_ERROR(-32603),
    NOT_FOUND(-32001),
    CANCELLED(-32800);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /** The error for a JSON-RPC code; unknown codes count as INTERNAL_ERROR. */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return INTERNAL_ERROR;
    }
}
