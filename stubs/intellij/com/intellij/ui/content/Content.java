// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui.content;

import javax.swing.JComponent;

/** One tab of a tool window; the start shows it alone, so it has no close button or focus to keep. */
public final class Content {

    final JComponent component;

    Content(JComponent component) {
        this.component = component;
    }

    public void setCloseable(boolean closeable) {
    }

    public void setPreferredFocusableComponent(JComponent component) {
    }
}
