package io.lorlato.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.idea.Main;
import com.intellij.idea.PluginXml;
import com.intellij.lang.ExternalLanguageAnnotators;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import io.lorlato.intellij.annotator.LorlaToAnnotator;
import io.lorlato.intellij.diagnostics.DiagnosticsStarter;
import io.lorlato.intellij.settings.LorlaToConfigurable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.junit.jupiter.api.Test;

/** The stand-in IDE's host: what plugin.xml declares is registered, and projects open as the plug-in expects. */
class HostTest {
    @Test
    void pluginXmlIsRegistered() {
        assertTrue(PluginXml.load().get(DiagnosticsStarter.COMMAND) instanceof DiagnosticsStarter);
        assertSame(PluginXml.load(), PluginXml.load(), "read once");
        ActionManager actions = ActionManager.getInstance();
        DefaultActionGroup group = (DefaultActionGroup) actions.getAction("LorlaTo.ToolsMenu");
        assertTrue(group.isPopup());
        assertTrue(List.of(((DefaultActionGroup) actions.getAction("ToolsMenu")).getChildActionsOrStubs()).contains(group));
        List<String> children = Arrays.stream(group.getChildActionsOrStubs())
                .map(a -> a instanceof Separator ? "-" : actions.getId(a)).toList();
        assertEquals(List.of("LorlaTo.ReviewProject", "LorlaTo.ReviewSvnChanges", "LorlaTo.ExportReport", "LorlaTo.Clear",
                "-", "LorlaTo.Bug2Rule", "LorlaTo.Bug2RuleSvn", "-", "LorlaTo.Settings"), children);
        AnAction clear = actions.getAction("LorlaTo.Clear");
        assertNotNull(clear.getTemplatePresentation().getText());
        assertEquals(List.of("LorlaTo"), PluginXml.TOOL_WINDOWS);
        assertEquals(LorlaToConfigurable.class, PluginXml.CONFIGURABLES.get("LorlaTo"));
    }

    @Test
    void projectOpensWithSourceRootsToolWindowAndAnnotator() throws Exception {
        Project project = TestIde.project();   // a copy of the sample with the module DiagnosticsStarter writes
        VirtualFile src = ModuleRootManager.getInstance(ModuleManager.getInstance(project).getModules()[0])
                .getSourceRoots(JavaSourceRootType.SOURCE).get(0);
        assertEquals("src", src.getName());
        assertNotNull(TestIde.onEdt(() -> ToolWindowManager.getInstance(project).getToolWindow("LorlaTo")).getComponent());
        PsiFile java = PsiManager.getInstance(project).findFile(src.findFileByRelativePath("NineSubjectFixture.java"));
        assertEquals(1, ExternalLanguageAnnotators.allForFile(java.getLanguage(), java).stream()
                .filter(a -> a instanceof LorlaToAnnotator).count());

        // A plain directory (no .idea), as the window opens sample/, gets a module with src as source root.
        Path plain = Files.createTempDirectory("lorlato-host").resolve("sample");
        FileUtil.copyDir(TestIde.SAMPLE.toFile(), plain.toFile());
        Project opened = Main.open(plain);
        assertEquals(List.of(plain.resolve("src").toString()), ModuleRootManager.getInstance(
                ModuleManager.getInstance(opened).getModules()[0]).getSourceRoots(JavaSourceRootType.SOURCE)
                .stream().map(VirtualFile::getPath).toList());
    }
}
