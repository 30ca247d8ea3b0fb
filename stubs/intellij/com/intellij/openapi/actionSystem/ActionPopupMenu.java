// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;

public final class ActionPopupMenu {

    private final JPopupMenu component;

    ActionPopupMenu(JPopupMenu component) {
        this.component = component;
    }

    public JPopupMenu getComponent() {
        return component;
    }
}
