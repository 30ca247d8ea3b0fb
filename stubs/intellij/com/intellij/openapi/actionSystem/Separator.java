// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.actionSystem;

/** A separator between actions of a group. */
public final class Separator extends AnAction {

    static final Separator INSTANCE = new Separator();

    private Separator() {
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
