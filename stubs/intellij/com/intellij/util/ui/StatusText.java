// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.text.JTextComponent;

/** Grey text shown in an empty field. */
public final class StatusText {

    private String text = "";

    public StatusText setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    /** Paints the text over the owner while the owner holds no text. */
    public void paint(JTextComponent owner, Graphics g) {
        if (text.isEmpty() || !owner.getText().isEmpty()) return;
        Insets insets = owner.getInsets();
        g.setColor(Color.GRAY);
        g.setFont(owner.getFont());
        g.drawString(text, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
    }
}
