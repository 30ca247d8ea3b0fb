// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** A panel with a toolbar on top and the content below. */
public class SimpleToolWindowPanel extends JPanel {

    /**
     * vertical is ignored here: the toolbar always goes on top, never at the left.
     */
    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
    }

    public void setContent(JComponent content) {
        add(content, BorderLayout.CENTER);
    }

    public void setToolbar(JComponent toolbar) {
        add(toolbar, BorderLayout.NORTH);
    }
}
