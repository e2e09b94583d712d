/* Stand-in for the IntelliJ Platform: the host's plain IDE window — menus, editors, tool windows, notifications, progress. */
package com.intellij.idea;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jetbrains.annotations.NotNull;

final class IdeFrame extends JFrame {
    private static final String PLACE = "MainMenu";

    private final Project project;
    private final JTabbedPane editors = new JTabbedPane();
    private final JTabbedPane toolWindows = new JTabbedPane(JTabbedPane.BOTTOM);
    private final Map<Editor, EditorTab> tabs = new LinkedHashMap<>();
    private final JPanel notifications = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    private final JLabel progress = new JLabel();
    private final JButton cancel = new JButton("Cancel");

    IdeFrame(@NotNull Project project) {
        super(project.getName() + " - " + project.getBasePath());
        this.project = project;
        getRootPane().putClientProperty(CommonDataKeys.PROJECT, project);

        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(item("Open File…", KeyEvent.VK_O, e -> openFile()));
        file.add(item("Save All", KeyEvent.VK_S, e -> FileDocumentManager.getInstance().saveAllDocuments()));
        file.add(item("Close Editor", KeyEvent.VK_W, e -> closeEditor()));
        PluginXml.CONFIGURABLES.forEach((name, page) ->
                file.add(item("Settings: " + name + "…", 0, e -> ShowSettingsUtil.getInstance().showSettingsDialog(project, page))));
        file.addSeparator();
        file.add(item("Exit", KeyEvent.VK_Q, e -> dispose()));
        bar.add(file);
        bar.add(actionMenu("Tools", (ActionGroup) ActionManager.getInstance().getAction("ToolsMenu")));
        setJMenuBar(bar);

        for (String id : PluginXml.TOOL_WINDOWS) {
            ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(id);
            if (window != null) toolWindows.addTab(id, window.getComponent());
        }
        ToolWindow.SHOW_LISTENERS.add(w -> ApplicationManager.getApplication().invokeLater(() -> {
            int index = toolWindows.indexOfComponent(w.getComponent());
            if (index >= 0) toolWindows.setSelectedIndex(index);
        }));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editors, toolWindows);
        split.setResizeWeight(0.5);
        JPanel status = new JPanel(new BorderLayout());
        JPanel running = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        running.add(progress);
        running.add(cancel);
        cancel.setVisible(false);
        status.add(notifications, BorderLayout.CENTER);
        status.add(running, BorderLayout.EAST);
        add(split, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);

        FileEditorManager.addOpenListener(editor -> {
            if (editor.getProject() == project) ApplicationManager.getApplication().invokeLater(() -> show(editor));
        });
        editors.addChangeListener(e -> {
            if (editors.getSelectedComponent() instanceof EditorTab tab && tab.editor.getVirtualFile() != null
                    && FileEditorManager.getInstance(project).getSelectedTextEditor() != tab.editor) {
                FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, tab.editor.getVirtualFile()), false);
            }
        });
        Notification.LISTENERS.add(n -> ApplicationManager.getApplication().invokeLater(() -> showNotification(n)));
        DaemonCodeAnalyzer.getInstance(project).addRestartListener(() ->
                ApplicationManager.getApplication().invokeLater(() -> tabs.values().forEach(EditorTab::annotate)));
        new Timer(250, e -> updateProgress()).start();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                FileDocumentManager.getInstance().saveAllDocuments();
                ProjectManager.getInstance().closeAndDispose(project);
                Disposer.dispose(ApplicationManager.getApplication());
                // Closing this window ends the whole process, whereas the platform closes only
                // that project and keeps the application running.
                System.exit(0);
            }
        });
        setSize(1280, 860);
        setLocationRelativeTo(null);
    }

    private static JMenuItem item(String text, int key, ActionListener listener) {
        JMenuItem item = new JMenuItem(text);
        if (key != 0) item.setAccelerator(KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK));
        item.addActionListener(listener);
        return item;
    }

    /** Where actions read their data: the focused component, else the selected editor, else the window. */
    private Component context() {
        if (getFocusOwner() != null) return getFocusOwner();
        return editors.getSelectedComponent() instanceof EditorTab tab ? tab.area : getRootPane();
    }

    /** A menu of the group's actions, each updated just before the menu shows. */
    private JMenu actionMenu(String text, ActionGroup group) {
        JMenu menu = new JMenu(text);
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                menu.removeAll();
                fill(menu, group);
            }

            @Override
            public void menuDeselected(MenuEvent e) {}

            @Override
            public void menuCanceled(MenuEvent e) {}
        });
        return menu;
    }

    private void fill(JMenu menu, ActionGroup group) {
        for (AnAction action : group.getChildren(null)) {
            if (action instanceof Separator) {
                menu.addSeparator();
                continue;
            }
            Presentation p = ActionManager.getInstance().updateFor(action, context()).getPresentation();
            if (action instanceof ActionGroup child && child.isPopup()) {
                JMenu sub = new JMenu(p.getText());
                fill(sub, child);
                menu.add(sub);
            } else if (action instanceof ActionGroup child) {
                fill(menu, child);
            } else {
                JMenuItem item = new JMenuItem(p.getText(), p.getIcon());
                item.setToolTipText(p.getDescription());
                item.setEnabled(p.isEnabled());
                Component context = context();
                item.addActionListener(e -> ActionManager.getInstance().perform(action, context, PLACE));
                menu.add(item);
            }
        }
    }

    private void show(Editor editor) {
        EditorTab tab = tabs.get(editor);
        if (tab == null) {
            tab = new EditorTab(project, editor);
            tabs.put(editor, tab);
            VirtualFile file = editor.getVirtualFile();
            editors.addTab(file == null ? "untitled" : file.getName(), null, tab, file == null ? null : file.getPath());
            tab.annotate();
        }
        editors.setSelectedComponent(tab);
        tab.showCaret();
    }

    private void openFile() {
        JFileChooser chooser = new JFileChooser(project.getBasePath());
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File chosen = chooser.getSelectedFile();
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(chosen.toPath());
        if (file != null) FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
    }

    private void closeEditor() {
        if (!(editors.getSelectedComponent() instanceof EditorTab tab)) return;
        FileDocumentManager.getInstance().saveDocument(tab.editor.getDocument());
        editors.remove(tab);
        tabs.remove(tab.editor);
        tab.dispose();
        if (tab.editor.getVirtualFile() != null) FileEditorManager.getInstance(project).closeFile(tab.editor.getVirtualFile());
    }

    /** The latest notification in the status area, with a button per action. */
    private void showNotification(Notification n) {
        // Only the latest notification is shown, and a newer one replaces it without expiring it,
        // whereas the platform also keeps earlier ones in its notifications tool window.
        notifications.removeAll();
        notifications.add(new JLabel("<html><b>" + n.getTitle() + "</b> " + n.getContent() + "</html>"));
        for (NotificationAction action : n.getActions()) {
            JButton button = new JButton(action.getTemplatePresentation().getText());
            button.addActionListener(e -> {
                action.actionPerformed(new AnActionEvent(n.getProject(), Map.of(),
                        action.getTemplatePresentation().clone(), "Notification"), n);
                if (n.isExpired()) clearNotification();
            });
            notifications.add(button);
        }
        JButton close = new JButton("×");
        close.addActionListener(e -> {
            n.expire();
            clearNotification();
        });
        notifications.add(close);
        notifications.revalidate();
        notifications.repaint();
    }

    private void clearNotification() {
        notifications.removeAll();
        notifications.revalidate();
        notifications.repaint();
    }

    /** Polled: the first running background task with its text and fraction, and Cancel when it allows it. */
    private void updateProgress() {
        List<ProgressManager.Running> running = ProgressManager.getInstance().getRunningTasks();
        if (running.isEmpty()) {
            progress.setText("");
            cancel.setVisible(false);
            return;
        }
        // Only the first running task is shown, with the others merely counted, whereas the
        // platform's status bar can list every running task.
        ProgressManager.Running first = running.get(0);
        ProgressIndicator indicator = first.indicator();
        progress.setText(first.task().getTitle()
                + (indicator.isIndeterminate() || indicator.getFraction() <= 0 ? "" : " " + Math.round(indicator.getFraction() * 100) + "%")
                + (running.size() > 1 ? " (+" + (running.size() - 1) + " more)" : ""));
        cancel.setVisible(first.task().isCancellable());
        for (ActionListener l : cancel.getActionListeners()) cancel.removeActionListener(l);
        cancel.addActionListener(e -> indicator.cancel());
    }
}
