/*
 * Drives the LorlaTo settings page the way a user would and checks what Apply does: whether a
 * change only marks results stale or also restarts the engine, how the heap value survives a save
 * and a fresh JVM, the heap floor, a missing Java runtime and the language switch. The field
 * initial holds a snapshot of the settings taken when the test instance is created, and restore
 * writes it back after every test so a change cannot leak into the next one. The apply helper
 * builds, changes, applies and disposes the page in one EDT call.
 */
package io.lorlato.intellij.settings;

import static io.lorlato.intellij.TestIde.edt;
import static io.lorlato.intellij.TestIde.update;
import static io.lorlato.intellij.TestIde.project;
import static io.lorlato.intellij.TestIde.review;
import static io.lorlato.intellij.TestIde.service;
import static io.lorlato.intellij.TestIde.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.idea.PluginXml;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.JBIntSpinner;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.UIUtil;

import io.lorlato.intellij.LorlaToBundle;
import io.lorlato.intellij.TestIde;
import io.lorlato.intellij.engine.EngineException;
import io.lorlato.intellij.engine.EngineService;
import io.lorlato.intellij.review.StoredReview;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 5 (the settings page and what Apply does), job 12 (plug-in language) and the heap floor. */
class SettingsTest {
    private final LorlaToSettings.Values initial = LorlaToSettings.getInstance().snapshot();

    @AfterEach
    void restore() {
        LorlaToSettings.getInstance().update(initial);
    }

    /**
     * Opens the page, changes it like a user, applies it and returns whether the page saw a change.
     * A change that restarts the engine is awaited, so no later request races the stop.
     */
    private static boolean apply(boolean restarts, Consumer<JComponent> change) throws Exception {
        // A review first ensures the engine is running, so there is a stop to wait for afterwards.
        if (restarts) review();
        boolean[] modified = new boolean[1];
        edt(() -> {
            LorlaToConfigurable page = new LorlaToConfigurable();
            JComponent component = page.createComponent();
            change.accept(component);
            // Read before apply, while the page still differs from the stored settings.
            modified[0] = page.isModified();
            page.apply();
            page.disposeUIResources();
        });
        if (restarts) waitFor("engine stopped", () -> EngineService.getInstance().state() == EngineService.State.STOPPED);
        return modified[0];
    }

    private static <T> T find(JComponent page, Class<T> type) {
        // Returns the first component of the type in the page's tree; if there is none, get(0)
        // throws and fails the test.
        return UIUtil.findComponentsOfType(page, type).get(0);
    }

    @Test
    void switchingARuleGroupOffMarksResultsStaleAndDisablesItsRulesWithoutRestart() throws Exception {
        StoredReview before = review();
        // The page must be registered under the id LorlaTo as LorlaToConfigurable.
        assertEquals(LorlaToConfigurable.class, PluginXml.CONFIGURABLES.get("LorlaTo"));
        long generation = EngineService.getInstance().generation();
        String label = LorlaToBundle.message("settings.group.GENERAL");
        // Finds the checkbox labelled with the GENERAL group's text and clears it; orElseThrow
        // fails the test if the page has no such box.
        assertTrue(apply(false, page -> UIUtil.findComponentsOfType(page, JBCheckBox.class).stream()
                .filter(b -> label.equals(b.getText())).findFirst().orElseThrow().setSelected(false)));
        assertEquals(LorlaToBundle.message("stale.rules"), service().staleReason(before));

        StoredReview off = review();
        // The new review must list GENERAL as the only disabled group and drop exactly one
        // finding, the array rule's, while the generation stays the same, so there was no restart.
        assertEquals(List.of("GENERAL"), service().model(null).descriptor().disabledRuleGroups);
        assertTrue(off.shownFindings().stream().noneMatch(f -> f.ruleId.equals("SR-JAVA-ARRAY-001")));
        assertEquals(before.shownFindings().size() - 1, off.shownFindings().size());
        assertEquals(generation, EngineService.getInstance().generation());
    }

    @Test
    void changingTheHeapRestartsTheEngineAndMarksResultsStale() throws Exception {
        StoredReview before = review();
        long generation = EngineService.getInstance().generation();
        // Raising the heap by 128 MB over the default is a change the page must see, and one that
        // restarts the engine.
        assertTrue(apply(true, page -> find(page, JBIntSpinner.class).setNumber(LorlaToSettings.DEFAULT_HEAP_MB + 128)));
        StoredReview after = review();
        // The restart raises the generation by one and marks the old result stale with the engine
        // reason, while the new result is current.
        assertEquals(generation + 1, EngineService.getInstance().generation());
        assertEquals(LorlaToBundle.message("stale.engine"), service().staleReason(before));
        assertNull(service().staleReason(after));

        // The IDE saves the settings on exit (here into a fresh config folder); started again, it reads them back.
        String config = Files.createTempDirectory("idea-config").toString();
        // saveSettings writes into the fresh folder that idea.config.path now points to.
        System.setProperty("idea.config.path", config);
        ApplicationManager.getApplication().saveSettings();
        // Starts Restarted with the same Java command, class path and config folder; its printed
        // heap must equal the default plus 128.
        Process restarted = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), "-Didea.config.path=" + config,
                Restarted.class.getName()).redirectErrorStream(true).start();
        assertEquals(String.valueOf(LorlaToSettings.DEFAULT_HEAP_MB + 128),
                new String(restarted.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    /** The IDE started again: the heap as the host loads the settings. */
    static final class Restarted {
        public static void main(String[] args) {
            // Prints only the heap, so the parent can compare the trimmed output.
            System.out.println(LorlaToSettings.getInstance().engineHeapMb());
        }
    }

    @Test
    void heapStoredBelowTheFloorStartsTheEngineWithTheFloor() throws Exception {
        // Writes 100 MB straight into the settings, bypassing the page, then stops the engine so
        // the next review starts it with that stored value.
        LorlaToSettings.Values low = initial.copy();
        low.engineHeapMb = 100;
        LorlaToSettings.getInstance().update(low);
        EngineService.getInstance().stop();
        review();
        // A child process of this JVM must carry -Xmx with the floor value in MB as a whole
        // argument, not the stored 100.
        assertTrue(ProcessHandle.current().children().anyMatch(p -> p.info().arguments()
                .map(a -> List.of(a).contains("-Xmx" + LorlaToSettings.MIN_HEAP_MB + "m")).orElse(false)));
    }

    @Test
    void missingJavaRuntimeFailsTheEngineAndThePageShowsWhy() throws Exception {
        String missing = "/no/such/java";
        // apply's return value is ignored here; the path only has to be stored so the restart
        // fails.
        apply(true, page -> find(page, TextFieldWithBrowseButton.class).setText(missing));
        // The next review must throw with the localized javaNotFound message that names the path.
        EngineException failure = assertThrows(EngineException.class,
                TestIde::review);
        assertEquals(LorlaToBundle.message("engine.error.javaNotFound", missing), failure.getMessage());
        assertEquals(EngineService.State.FAILED, EngineService.getInstance().state());
        String[] status = new String[1];
        // A newly built page shows the engine status in the label that starts with the
        // settings.engine text, and that label must include FAILED and the failure message.
        edt(() -> status[0] = UIUtil.findComponentsOfType(new LorlaToConfigurable().createComponent(), JBLabel.class)
                .stream().map(JBLabel::getText).filter(t -> t.startsWith(LorlaToBundle.message("settings.engine")))
                .findFirst().orElseThrow());
        assertTrue(status[0].contains("FAILED") && status[0].contains(failure.getMessage()), status[0]);
        // Writing the initial settings back and reviewing again must bring the engine to READY, so
        // recovery is checked here and not left to restore.
        LorlaToSettings.getInstance().update(initial);
        review();
        assertEquals(EngineService.State.READY, EngineService.getInstance().state());
    }

    @Test
    void choosingALanguageSwitchesThePluginTexts() throws Exception {
        apply(true, page -> find(page, ComboBox.class).setSelectedItem("zh"));
        PropertyResourceBundle zh;
        // The expected texts are read from the zh bundle file itself.
        try (InputStream in = getClass().getResourceAsStream("/messages/LorlaToBundle_zh.properties")) {
            zh = new PropertyResourceBundle(in);
        }
        // The plug-in language zh maps to the engine locale tag zh-CN.
        assertEquals("zh-CN", LorlaToSettings.getInstance().engineLocaleTag());
        // Both the Review Project action's text and a bundle message must now come from the zh
        // bundle.
        assertEquals(zh.getString("action.reviewProject"), update(project(), "LorlaTo.ReviewProject").getText());
        assertEquals(zh.getString("status.empty"), LorlaToBundle.message("status.empty"));
    }
}
