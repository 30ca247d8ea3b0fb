// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTree;

/** Typing over a tree selects the first row whose text contains what was typed (case-insensitive). */
public final class TreeSpeedSearch {

    private final StringBuilder typed = new StringBuilder();
    private long lastKey;

    public TreeSpeedSearch(JTree tree) {
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (Character.isISOControl(c)) return;
                if (e.getWhen() - lastKey > 1000) typed.setLength(0);
                lastKey = e.getWhen();
                typed.append(Character.toLowerCase(c));
                for (int row = 0; row < tree.getRowCount(); row++) {
                    String text = String.valueOf(tree.getPathForRow(row).getLastPathComponent()).toLowerCase();
                    // This is a plain substring test; the platform's matcher also finds camel-hump
                    // and word-start matches.
                    if (text.contains(typed)) {
                        tree.setSelectionRow(row);
                        tree.scrollRowToVisible(row);
                        return;
                    }
                }
            }
        });
    }
}
