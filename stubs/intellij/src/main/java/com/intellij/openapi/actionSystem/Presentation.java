/* Stand-in for the IntelliJ Platform: how an action shows (text, description, icon, enabled). */
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Presentation {
    private Supplier<String> text = () -> null;
    private Supplier<String> description = () -> null;
    private Icon icon;
    private boolean enabled = true;

    public @Nullable String getText() {
        return text.get();
    }

    public void setText(@Nullable String text) {
        // The text is stored exactly as given; the platform's setText(String) also reads a
        // mnemonic marker out of the text, which this stub does not.
        this.text = () -> text;
    }

    public void setText(@NotNull Supplier<String> text) {
        this.text = text;
    }

    public @Nullable String getDescription() {
        return description.get();
    }

    public void setDescription(@Nullable String description) {
        this.description = () -> description;
    }

    public void setDescription(@NotNull Supplier<String> description) {
        this.description = description;
    }

    public @Nullable Icon getIcon() {
        return icon;
    }

    public void setIcon(@Nullable Icon icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Presentation clone() {
        Presentation p = new Presentation();
        p.text = text;
        p.description = description;
        p.icon = icon;
        p.enabled = enabled;
        return p;
    }
}
