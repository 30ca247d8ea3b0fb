// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ide.actions;

import java.io.File;

/** "Reveal in file manager": there is no file manager here, so the path is printed. */
public final class RevealFileAction {

    private RevealFileAction() {
    }

    public static void openFile(File file) {
        System.out.println("reveal: " + file.getAbsolutePath());
    }
}
