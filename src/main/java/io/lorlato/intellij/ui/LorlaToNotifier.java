package io.lorlato.intellij.ui;

import com.intellij.ide.BrowserUtil;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import io.lorlato.intellij.LorlaToBundle;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The only place that talks to the platform notification system, so the rest of the plugin stays
 * notification-agnostic: a call site says *what* happened, not *how* it is surfaced, and a
 * recurring message cannot stack up.
 */
public final class LorlaToNotifier {

  public static final String GROUP = "LorlaTo";

  /**
   * The same text again within a minute is dropped.
   */
  private static final long REPEAT_AFTER_MS = 60_000;

  /**
   * Keyed by the final text. One entry per distinct message, never removed.
   */
  private static final Map<String, Long> LAST_SHOWN = new ConcurrentHashMap<>();

  private LorlaToNotifier() {}

  public static void error(final @Nullable Project project, final @Nullable String message) {
    show(project, message, NotificationType.ERROR);
  }

  public static void warning(final @Nullable Project project, final @Nullable String message) {
    show(project, message, NotificationType.WARNING);
  }

  /**
   * A report outcome: the one-line verdict, plus an action that opens the report file. Opening it
   * is offered whether or not the verdict passed.
   */
  public static void report(
      final @NotNull Project project,
      final @NotNull String message,
      final boolean passed,
      final @NotNull Path file) {
    // Report outcomes skip the repeat throttle, so every report notifies.
    if (project.isDisposed()) {
      return;
    }
    NotificationGroupManager.getInstance()
        .getNotificationGroup(GROUP)
        .createNotification(
            LorlaToBundle.message("report.title"),
            escape(message),
            passed ? NotificationType.INFORMATION : NotificationType.WARNING)
        .addAction(NotificationAction.createSimpleExpiring(
            LorlaToBundle.message("report.open"), () -> BrowserUtil.browse(file)))
        .notify(project);
  }

  private static void show(
      final @Nullable Project project,
      final @Nullable String message,
      final @NotNull NotificationType type) {
    // Null and blank messages collapse into one generic text and so share one throttle entry.
    final String text = message == null || message.isBlank()
        ? LorlaToBundle.message("engine.error.unknown") : message;

    final long now = System.currentTimeMillis();
    // The timestamp is refreshed even when the message is suppressed. A message repeated more
    // often than once a minute is therefore shown only once, until it pauses for a full minute.
    final Long last = LAST_SHOWN.put(text, now);
    if (last != null && now - last < REPEAT_AFTER_MS) {
      return;
    }

    // The throttle entry is recorded even when the project is already disposed.
    if (project != null && project.isDisposed()) {
      return;
    }

    NotificationGroupManager.getInstance()
        .getNotificationGroup(GROUP)
        .createNotification(LorlaToBundle.message("notification.title"), escape(text), type)
        .notify(project);
  }

  /**
   * The notification content is rendered as HTML, so a malformed message must be escaped to render
   * as text, not tag soup.
   */
  private static String escape(final String text) {
    // The ampersand must be replaced first, or the ampersands in &lt; and &gt; would be escaped
    // again. For example, "a<b & c" becomes "a&lt;b &amp; c".
    return text.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\n", "<br/>");
  }
}
