// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

/** A list of actions; a popup group shows as a sub-menu or a drop-down button. */
public class DefaultActionGroup extends AnAction {

    private final List<AnAction> children = new ArrayList<>();
    private final boolean popup;

    public DefaultActionGroup() {
        this(null, false);
    }

    public DefaultActionGroup(String name, boolean popup) {
        getTemplatePresentation().setText(name);
        this.popup = popup;
    }

    public final void add(AnAction action) {
        children.add(action);
    }

    public final void addAction(AnAction action) {
        children.add(action);
    }

    public final void addSeparator() {
        children.add(Separator.INSTANCE);
    }

    public boolean isPopup() {
        return popup;
    }

    public AnAction[] getChildren(AnActionEvent e) {
        return children.toArray(new AnAction[0]);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
