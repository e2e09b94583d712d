/* Stand-in for the IntelliJ Platform: a busy indicator; a label that cycles dots while running. */
package com.intellij.util.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JLabel;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/**
 * Shows cycling dots as label text, where the platform's AsyncProcessIcon paints an animated icon.
 */
public class AsyncProcessIcon extends JLabel implements Disposable {
    private final Timer timer = new Timer(300, e -> tick());
    private int step;

    public AsyncProcessIcon(@NotNull String name) {
        super("   ");
        setName(name);
    }

    public void resume() {
        timer.start();
    }

    public void suspend() {
        timer.stop();
        setText("   ");
    }

    private void tick() {
        step = (step + 1) % 4;
        setText(".".repeat(step) + " ".repeat(3 - step));
    }

    @Override
    public void dispose() {
        timer.stop();
    }
}
