// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui;

/** The button of a table toolbar that was pressed. */
public final class AnActionButton {

    AnActionButton() {
    }
}
