package io.lorlato.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import io.lorlato.intellij.PlatformCompat;
import io.lorlato.intellij.ui.Bug2RuleDialog;

import org.jetbrains.annotations.NotNull;

/**
 * The svn-lessons flow: opens a blank bug-to-rule dialog and then asks it to choose from svn,
 * passing the local path of the current file as an anchor; a file that is not in the local
 * file system just has no anchor.
 */
public final class Bug2RuleSvnAction extends LorlaToAction {
    public Bug2RuleSvnAction() {
        super("action.bug2ruleSvn", "action.bug2ruleSvn.description");
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // The file backing the focused editor wins; otherwise the selected file is the anchor.
        VirtualFile target = e.getData(CommonDataKeys.VIRTUAL_FILE);
        Editor focused = e.getData(CommonDataKeys.EDITOR);
        if (focused != null) {
            VirtualFile fromEditor =
                    PlatformCompat.read(() -> FileDocumentManager.getInstance().getFile(focused.getDocument()));
            if (fromEditor != null) {
                target = fromEditor;
            }
        }
        // toNioPath is only used for files in the local file system; any other file, or none,
        // leaves the anchor null.
        String anchor = target == null || !target.isInLocalFileSystem() ? null : target.toNioPath().toString();
        // The cast selects the String constructor, since a bare null would match both the String
        // and the Origin overloads.
        Bug2RuleDialog dialog = new Bug2RuleDialog(project, (String) null);
        dialog.show();
        dialog.chooseFromSvnLater(anchor);
    }
}
