package io.lorlato.api;

/** A problem the review ran into, optionally for one file. */
public class ReviewError {
    public String code;
    public String message;
    public String path;

    @Override
    public String toString() {
        return code + " " + message + (path == null ? "" : " (" + path + ")");
    }
}
