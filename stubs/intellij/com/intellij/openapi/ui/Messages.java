// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.ui;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

public final class Messages {

    private Messages() {
    }

    /** A modal message; the text may be HTML. Without a display, its title and text are printed instead. */
    public static void showInfoMessage(String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("message: " + title + "\n" + message);
            return;
        }
        JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
