package io.lorlato.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import io.lorlato.intellij.LorlaToBundle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Registers the LorlaTo tool window and fills it with its two tabs. */
public final class LorlaToToolWindowFactory implements ToolWindowFactory, DumbAware {

  /**
   * The key show() uses to look up the registered tool window.
   */
  public static final String ID = "LorlaTo";

  @Override
  public void createToolWindowContent(final @NotNull Project project, final @NotNull ToolWindow toolWindow) {
    final ContentFactory factory = ContentFactory.getInstance();

    final FindingsPanel findings = new FindingsPanel(project);
    final Content findingsTab =
        factory.createContent(findings, LorlaToBundle.message("tab.findings"), false);
    // The tab owns the panel, so the panel is disposed when its content is removed.
    findingsTab.setDisposer(findings);
    toolWindow.getContentManager().addContent(findingsTab);

    final RulesPanel rules = new RulesPanel(project);
    final Content rulesTab = factory.createContent(rules, LorlaToBundle.message("tab.rules"), false);
    rulesTab.setDisposer(rules);
    toolWindow.getContentManager().addContent(rulesTab);
  }

  public static void show(final @NotNull Project project) {
    final ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(ID);
    if (window != null) {
      // Null when no tool window with this id is registered for the project; then nothing is
      // shown.
      window.show();
    }
  }

  /** Diagnostic: create the findings panel without showing it and return its description lines. */
  public static @NotNull List<String> describeContent(final @NotNull Project project) {
    // The panel is never placed in a window. The finally block disposes it even when describe
    // throws.
    final FindingsPanel panel = new FindingsPanel(project);
    try {
      return panel.describe();
    } finally {
      Disposer.dispose(panel);
    }
  }

  /** Diagnostic: render the findings panel to {@code png}, populating it first as {@link #describeContent} does. */
  public static void renderContent(
      final @NotNull Project project, final @NotNull Path png, final int width, final int height)
      throws IOException {
    final FindingsPanel panel = new FindingsPanel(project);
    try {
      // Called only for its side effect of populating the panel. The returned lines are discarded.
      panel.describe();
      paint(panel, png, width, height);
    } finally {
      Disposer.dispose(panel);
    }
  }

  /**
   * Diagnostic: drive the real rules panel, optionally select {@code packageId}, wait up to
   * {@code timeoutMillis} for it to load, and return its description lines. The panel is created,
   * queried and disposed on the EDT, while the wait polls {@link RulesPanel#isLoaded} off the EDT.
   * When {@code png} is non-null the panel is also rendered to that PNG and the outcome appended.
   */
  public static @NotNull List<String> describeRulesContent(
      final @NotNull Project project,
      final @Nullable String packageId,
      final long timeoutMillis,
      final @Nullable Path png,
      final int width,
      final int height)
      throws InterruptedException {
    // The EDT hops below would deadlock if a caller already on the EDT waited for one.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      throw new IllegalStateException("describeRulesContent waits for a background load and must not run on the EDT");
    }
    final AtomicReference<RulesPanel> created = new AtomicReference<>();
    // The panel is created and told to load on the EDT, and this thread blocks until that is done.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      final RulesPanel panel = new RulesPanel(project);
      panel.reload();
      created.set(panel);
    });
    final RulesPanel panel = created.get();
    try {
      final long deadline = System.currentTimeMillis() + timeoutMillis;
      // Polls every 50 ms. A zero or negative timeout means no wait. The loop also ends on the
      // deadline when the panel is still not loaded; that case is reported rather than thrown.
      while (!panel.isLoaded() && System.currentTimeMillis() < deadline) {
        Thread.sleep(50L);
      }
      final AtomicReference<List<String>> lines = new AtomicReference<>(List.of());
      final AtomicReference<String> painted = new AtomicReference<>();
      ApplicationManager.getApplication().invokeAndWait(() -> {
        if (packageId != null) {
          // Selection happens after the wait, so it applies to whatever has loaded by then.
          panel.select(packageId);
        }
        final List<String> described = new ArrayList<>(panel.describe());
        if (!panel.isLoaded()) {
          // The timeout note goes first, ahead of the panel's own lines.
          described.add(0, "status: (not loaded within " + timeoutMillis + " ms)");
        }
        lines.set(described);
        if (png != null) {
          try {
            paint(panel, png, width, height);
            painted.set("snapshot: written to " + png);
          } catch (IOException | RuntimeException e) {
            painted.set("snapshot: not rendered: " + e);
          }
        }
      });
      // Set only when a png was requested, so without one the lines come back unchanged.
      if (painted.get() != null) {
        final List<String> withSnapshot = new ArrayList<>(lines.get());
        withSnapshot.add(painted.get());
        return withSnapshot;
      }
      return lines.get();
    } finally {
      // Disposal also goes through the EDT, and runs even when the wait is interrupted.
      ApplicationManager.getApplication().invokeAndWait(() -> Disposer.dispose(panel));
    }
  }

  /** Diagnostic: render an arbitrary plugin component to {@code png}. */
  public static void renderComponent(
      final @NotNull JComponent component, final @NotNull Path png, final int width, final int height)
      throws IOException {
    paint(component, png, width, height);
  }

  private static void paint(
      final @NotNull JComponent panel, final @NotNull Path png, final int width, final int height)
      throws IOException {
    // Give an unshown panel a peer and lay it out, so it paints its children. A panel already on
    // screen keeps its peer, and gets its size back afterwards.
    final boolean shown = panel.isDisplayable();
    final Dimension size = panel.getSize();
    try {
      try {
        // Lets an unshown panel create its native resources. Where that fails, layout and printing
        // still run without them.
        if (!shown) {
          panel.addNotify();
        }
      } catch (RuntimeException ignored) {
        // no peer possible; fall through and lay it out statically
      }
      panel.setSize(width, height);
      panel.invalidate();
      panel.validate();
      // validate alone may leave nested children unsized, so every component is laid out
      // explicitly.
      layout(panel); // recurse so nested children are laid out too
      // Render at double resolution.
      final int scale = 2;
      // The image is twice the requested size in each direction, e.g. 800×600 gives 1600×1200
      // pixels. g.scale lets the panel keep painting in its own logical coordinates.
      final BufferedImage image =
          new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      try {
        g.scale(scale, scale);
        // Filled first so a non-opaque panel does not leave transparent pixels.
        g.setColor(panel.getBackground());
        g.fillRect(0, 0, width, height);
        panel.printAll(g); // descends into children, so real label pixels land in the buffer
      } finally {
        g.dispose();
      }
      // Creates any missing parent directories of the target file.
      Files.createDirectories(png.toAbsolutePath().getParent());
      ImageIO.write(image, "png", png.toFile());
    } finally {
      try {
        // Undoes addNotify, or the size of a panel on screen, on success or failure, so the panel is
        // left as it was found.
        if (shown) {
          panel.setSize(size);
          panel.validate();
        } else {
          panel.removeNotify();
        }
      } catch (RuntimeException ignored) {
        // never had a peer; nothing to undo
      }
    }
  }

  private static void layout(final Component c) {
    c.doLayout();
    if (c instanceof Container container) {
      for (final Component child : container.getComponents()) {
        layout(child);
      }
    }
  }
}
