// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.actionSystem;

/** An action of a toolbar or menu. */
public abstract class AnAction {

    private final Presentation templatePresentation = new Presentation();

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);
}
