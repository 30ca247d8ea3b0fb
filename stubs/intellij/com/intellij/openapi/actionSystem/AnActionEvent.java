// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.actionSystem;

/** The event an action is updated and performed with. */
public final class AnActionEvent {

    private final Presentation presentation;

    /**
     * This holds the template presentation itself rather than the copy the platform passes.
     */
    AnActionEvent(Presentation presentation) {
        this.presentation = presentation;
    }

    public Presentation getPresentation() {
        return presentation;
    }
}
