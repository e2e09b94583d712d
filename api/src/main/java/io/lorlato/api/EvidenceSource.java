package io.lorlato.api;

/** One rule result that contributed to a (merged) finding. */
public class EvidenceSource {
    public String kind;
    public String ruleId;
    public String summary;
}
