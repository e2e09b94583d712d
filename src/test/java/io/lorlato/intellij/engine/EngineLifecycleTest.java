/*
 * Tests the engine lifecycle from the plug-in side: a killed engine process must be noticed, must
 * mark earlier review results stale and must be replaced on the next request, and a project the
 * engine has closed must be reopened on the next call through the review service. Both tests work
 * on the instance returned by EngineService.getInstance(), held in a field, and drive reviews
 * through the TestIde helpers. Findings are compared by a key built from rule id, path and
 * fingerprint, so results from before and after a restart can be matched.
 */
package io.lorlato.intellij.engine;

import static io.lorlato.intellij.TestIde.onEdt;
import static io.lorlato.intellij.TestIde.project;
import static io.lorlato.intellij.TestIde.review;
import static io.lorlato.intellij.TestIde.service;
import static io.lorlato.intellij.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.protocol.Messages;
import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.review.StoredReview;
import io.lorlato.intellij.rules.RulesClient;
import io.lorlato.intellij.ui.LorlaToToolWindowFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 13: lazy start, crash detection, stale results, restart on the next request. */
class EngineLifecycleTest {
    private final EngineService engine = EngineService.getInstance();

    /**
     * Builds one string per shown finding from rule id, path and fingerprint, in list order, so
     * two reviews compare with equals; a changed fingerprint or a different order makes the lists
     * differ.
     */
    private static List<String> keys(StoredReview r) {
        return r.shownFindings().stream().map(f -> f.ruleId + "|" + f.path + "|" + f.fingerprint).toList();
    }

    @Test
    void crashIsDetectedMarksResultsStaleAndTheNextRequestRestarts() throws Exception {
        // A fresh review is taken first, so there is a result the crash can make stale.
        StoredReview before = review();
        // Recorded before the kill, because the restart on the next request must raise it by
        // exactly one.
        long generation = engine.generation();
        assertTrue(engine.killForDiagnostics());
        // The state turns FAILED just before the listeners mark the results stale.
        var reviews = service();
        waitFor("crash detected", () -> engine.state() == EngineService.State.FAILED && reviews.staleReason(before) != null);
        assertEquals(LorlaToBundle.message("stale.engine"), reviews.staleReason(before));
        // The tool window's status line must show the failed-status message with the engine's last
        // error filled in.
        String failed = "status: " + LorlaToBundle.message("status.engineFailed", engine.lastError());
        var p = project();
        assertTrue(onEdt(() -> LorlaToToolWindowFactory.describeContent(p)).contains(failed));

        // This request is the one that restarts the engine; the new result must hold the same
        // findings and carry no stale mark.
        StoredReview again = review();
        assertEquals(generation + 1, engine.generation());
        assertEquals(keys(before), keys(again));
        assertNull(service().staleReason(again));
    }

    @Test
    void projectTheEngineNoLongerHasOpenIsOpenedAgain() throws Exception {
        // ensureOpen returns the engine's id for the project; that id is then closed directly on
        // the engine, bypassing the review service.
        String projectId = service().ensureOpen(null);
        engine.request("project/close", new Messages.ProjectRef(projectId), Messages.GenericResult.class, null);
        // A raw request on the closed id must fail with NOT_FOUND, which shows the engine really
        // dropped the project.
        EngineException notOpen = assertThrows(EngineException.class, () -> engine.request("rules/status",
                new Messages.ProjectRef(projectId), RulesStatus.class, null));
        assertEquals(ErrorCode.NOT_FOUND, notOpen.errorCode());
        // The same call made through RulesClient and the review service must succeed with the same
        // project id, so the service reopens the project.
        assertEquals(projectId, RulesClient.status(service(), null).projectId);
        // Closed once more, a full review must still report the sample's three findings.
        engine.request("project/close", new Messages.ProjectRef(projectId), Messages.GenericResult.class, null);
        assertEquals(3, review().shownFindings().size());
    }
}
