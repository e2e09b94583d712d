package io.lorlato.api;

/** Severity of a finding or rule. */
public enum Severity {
    ERROR, WARNING, INFO
}
