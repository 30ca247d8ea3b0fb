// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui;

public interface AnActionButtonRunnable {
    void run(AnActionButton button);
}
