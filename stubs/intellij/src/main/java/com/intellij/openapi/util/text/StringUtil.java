/* Stand-in for the IntelliJ Platform: string helpers the plug-in calls. */
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class StringUtil {
    public static @NotNull String escapeXmlEntities(@NotNull String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
