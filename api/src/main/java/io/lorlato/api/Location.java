package io.lorlato.api;

/** A place in a file; {@code side} is BASE for the old side of a change review. */
public class Location {
    public String path;
    public SourceRange range;
    public Integer elementIndex;
    public String side;
    public String label;
}
