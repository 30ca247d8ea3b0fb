// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/** A tree cell of text fragments, each with its attributes, plus an icon and a tooltip. */
public abstract class ColoredTreeCellRenderer extends JLabel implements TreeCellRenderer {

    private final StringBuilder html = new StringBuilder();

    protected ColoredTreeCellRenderer() {
        setOpaque(true);
    }

    public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
                                               boolean leaf, int row, boolean hasFocus);

    public final void append(String fragment, SimpleTextAttributes attributes) {
        // Here the fragments are joined as HTML in one label, so the text must be escaped. The
        // platform's renderer paints each fragment itself, without HTML.
        String text = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;");
        if ((attributes.style & Font.BOLD) != 0) text = "<b>" + text + "</b>";
        if ((attributes.style & Font.ITALIC) != 0) text = "<i>" + text + "</i>";
        if (attributes.fgColor != null) {
            text = String.format("<font color='#%06x'>%s</font>", attributes.fgColor.getRGB() & 0xFFFFFF, text);
        }
        html.append(text);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        html.setLength(0);
        setIcon(null);
        setToolTipText(null);
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        setText("<html>" + html + "</html>");
        Color background = UIManager.getColor(selected ? "Tree.selectionBackground" : "Tree.background");
        setBackground(background == null ? tree.getBackground() : background);
        return this;
    }
}
