package io.lorlato.api;

/** A test that likely covers a reviewed file. */
public class TestHint {
    public String forPath;
    public String testPath;
    public String testName;
    public String basis;
    public String confidence;
    public String note;
}
