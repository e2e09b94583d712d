/* Stand-in for the IntelliJ Platform: the modules of a project. */
package com.intellij.openapi.module;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class ModuleManager implements Disposable {
    private final List<Module> modules = new CopyOnWriteArrayList<>();

    public static @NotNull ModuleManager getInstance(@NotNull Project project) {
        return project.getService(ModuleManager.class);
    }

    public @NotNull Module[] getModules() {
        return modules.toArray(new Module[0]);
    }

    /**
     * The platform class has no such method; it adds modules through newModule or a modifiable
     * model.
     */
    public void addModule(@NotNull Module module) {
        modules.add(module);
    }

    @Override
    public void dispose() {
        for (Module module : modules) {
            Disposer.dispose(module);
        }
        modules.clear();
    }
}
