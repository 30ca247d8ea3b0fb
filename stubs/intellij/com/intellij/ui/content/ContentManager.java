// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui.content;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** The tabs of a tool window; the plug-in adds one, shown alone. */
public final class ContentManager {

    private final JPanel component = new JPanel(new BorderLayout());

    public void addContent(Content content) {
        component.removeAll();
        component.add(content.component, BorderLayout.CENTER);
        component.revalidate();
    }

    public JComponent getComponent() {
        return component;
    }
}
