/* Stand-in for the IntelliJ Platform: the tabs of a tool window, shown in a JTabbedPane. */
package com.intellij.ui.content;

import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;

public class ContentManager {
    private final List<Content> contents = new CopyOnWriteArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane();

    public void addContent(@NotNull Content content) {
        contents.add(content);
        tabs.addTab(content.getDisplayName(), content.getComponent());
    }

    /** With disposal, as the tool window's end asks. */
    public void removeAllContents(boolean dispose) {
        for (Content c : contents) {
            tabs.remove(c.getComponent());
            if (c.getDisposer() != null) Disposer.dispose(c.getDisposer());
        }
        contents.clear();
    }

    public Content @NotNull [] getContents() {
        return contents.toArray(new Content[0]);
    }

    /** The tabbed pane that shows the contents. */
    public @NotNull JTabbedPane getComponent() {
        return tabs;
    }
}
