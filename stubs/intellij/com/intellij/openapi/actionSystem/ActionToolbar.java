// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

/** A row of buttons, one per action. */
public final class ActionToolbar {

    private final JComponent component;

    ActionToolbar(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * This stub ignores the target; the platform uses it as the actions' data context.
     */
    public void setTargetComponent(JComponent target) {
    }
}
