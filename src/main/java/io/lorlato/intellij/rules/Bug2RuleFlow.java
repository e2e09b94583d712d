package io.lorlato.intellij.rules;

import io.lorlato.intellij.LorlaToBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread-safe holder of the latest Bug2Rule chain result — the single source of truth
 * for tool-window text and action enablement. Editing the BugCase or case directory
 * inside the session {@linkplain #inputsChanged() invalidates} the chain.
 */
public final class Bug2RuleFlow {

    /**
     * Anchors the chain: a validation or save is accepted only while its caseId matches this
     * generation's.
     */
    private Bug2RuleClient.Generation generation;
    private Bug2RuleClient.Validation validation;
    private Bug2RuleClient.Saved saved;
    private String failure;
    private boolean inputsChanged;

    /** Starts a fresh chain, discarding any earlier result. */
    public synchronized void generated(@NotNull Bug2RuleClient.Generation g) {
        generation = g;
        // A new generation drops the later stages, so an old validation can never enable saving
        // the new body.
        validation = null;
        saved = null;
        failure = null;
        inputsChanged = false;
    }

    public synchronized void validated(@NotNull Bug2RuleClient.Validation v) {
        // ignore a result for a case that is no longer the current chain
        if (generation != null && generation.caseId().equals(v.caseId())) {
            validation = v;
            // A fresh verdict discards any earlier save, which belonged to the previous
            // validation.
            saved = null;
            failure = null;
        }
    }

    public synchronized void saved(@NotNull Bug2RuleClient.Saved s) {
        if (generation != null && generation.caseId().equals(s.caseId())) {
            saved = s;
            failure = null;
        }
    }

    /**
     * Leaves the chain intact and does not affect canValidate or canSave. The message stays until
     * a later generated, validated or saved for the current case clears it.
     */
    public synchronized void failed(@NotNull String message) {
        failure = message;
    }

    /** The BugCase / case directory changed; validation must be redone. */
    public synchronized void inputsChanged() {
        // Without a generation there is nothing to invalidate. Once set, only the next generated()
        // clears the flag; validated() does not.
        if (generation != null) inputsChanged = true;
    }

    /** true when a generated rule body exists and no input changed since generation. */
    public synchronized boolean canValidate() {
        return generation != null && generation.generated() && !inputsChanged;
    }

    /** true once validation approved the body and no input changed since generation. */
    public synchronized boolean canSave() {
        // Built on canValidate, so an input change also blocks saving even after an approving
        // validation.
        return canValidate() && validation != null && validation.ok();
    }

    public synchronized @Nullable Bug2RuleClient.Generation generation() {
        return generation;
    }

    public synchronized @Nullable Bug2RuleClient.Validation validation() {
        return validation;
    }

    public synchronized @Nullable Bug2RuleClient.Saved saved() {
        return saved;
    }

    /** Renders the chain so far for the tool window. */
    public synchronized @NotNull String text() {
        // Sections follow chain order: generation, validation, save, then the failure and
        // input-change notes.
        StringBuilder sb = new StringBuilder();
        if (generation != null) sb.append(RuleTexts.generation(generation));
        if (validation != null) sb.append('\n').append(RuleTexts.validation(validation));
        if (saved != null) sb.append('\n').append(RuleTexts.saved(saved));
        if (failure != null) {
            sb.append('\n').append(LorlaToBundle.message("bug2rule.failed", failure)).append('\n');
        }
        if (inputsChanged) {
            sb.append('\n').append(LorlaToBundle.message("bug2rule.inputsChanged")).append('\n');
        }
        return sb.toString();
    }
}
