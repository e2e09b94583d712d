package io.lorlato.api;

/** What a review compares: the workspace alone, or the SVN BASE against the workspace snapshot. */
public enum ReviewMode {
    SINGLE, SVN_BASE_TO_SNAPSHOT
}
