// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui.content;

import javax.swing.JComponent;

/** One tab of a tool window. */
public final class Content {

    final JComponent component;
    private boolean closeable = true;
    private JComponent preferredFocusableComponent;

    Content(JComponent component) {
        this.component = component;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public void setPreferredFocusableComponent(JComponent component) {
        this.preferredFocusableComponent = component;
    }
}
