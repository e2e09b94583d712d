package io.lorlato.api.protocol;

import io.lorlato.api.ErrorCode;

/** A JSON-RPC error answer: thrown by request handlers, delivered to the requesting side. */
public class RpcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient ErrorCode errorCode;
    private final String detail;

    public RpcException(ErrorCode errorCode, String message, String detail) {
        super(message);
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public RpcException(ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public ErrorCode errorCode() {
        return errorCode;
    }

    /** Extra detail (the error's {@code data}), or null. */
    public String detail() {
        return detail;
    }
}
