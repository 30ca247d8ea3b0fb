// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

/** Runs a change to files; there is no undo history here, so it just runs. */
public final class WriteCommandAction {

    private WriteCommandAction() {
    }

    public static void runWriteCommandAction(Project project, Runnable runnable) {
        runnable.run();
    }
}
