/* Stand-in for the IntelliJ Platform: the dependencies of a module. */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * The module model of this stand-in has no module dependencies and no SDK class roots, so the
 * class roots are the module's library roots whatever is excluded.
 */
public class OrderEnumerator {
    private final Module module;

    private OrderEnumerator(Module module) {
        this.module = module;
    }

    public static @NotNull OrderEnumerator orderEntries(@NotNull Module module) {
        return new OrderEnumerator(module);
    }

    public @NotNull OrderEnumerator withoutSdk() {
        return this;
    }

    public @NotNull OrderEnumerator withoutModuleSourceEntries() {
        return this;
    }

    public @NotNull OrderEnumerator withoutDepModules() {
        return this;
    }

    public @NotNull Roots classes() {
        return new Roots();
    }

    public final class Roots {
        public @NotNull VirtualFile[] getRoots() {
            return ModuleRootManager.getInstance(module).getLibraryRoots().toArray(new VirtualFile[0]);
        }
    }
}
