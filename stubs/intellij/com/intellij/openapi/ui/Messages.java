// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.ui;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

public final class Messages {

    private Messages() {
    }

    /** A modal message; the text may be HTML. */
    public static void showInfoMessage(String message, String title) {
        JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
