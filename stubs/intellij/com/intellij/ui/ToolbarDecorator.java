// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** A table with add and remove buttons above it; a disabled button is left out. */
public final class ToolbarDecorator {

    private final JTable table;
    private AnActionButtonRunnable addAction;
    private AnActionButtonRunnable removeAction;
    private boolean addEnabled = true;
    private boolean removeEnabled = true;

    private ToolbarDecorator(JTable table) {
        this.table = table;
    }

    public static ToolbarDecorator createDecorator(JTable table) {
        return new ToolbarDecorator(table);
    }

    public ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
        addAction = action;
        return this;
    }

    public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
        removeAction = action;
        return this;
    }

    public ToolbarDecorator disableAddAction() {
        addEnabled = false;
        return this;
    }

    public ToolbarDecorator disableRemoveAction() {
        removeEnabled = false;
        return this;
    }

    /** There are no up/down buttons here. */
    public ToolbarDecorator disableUpDownActions() {
        return this;
    }

    public JPanel createPanel() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        if (addEnabled && addAction != null) buttons.add(button("+", addAction));
        if (removeEnabled && removeAction != null) buttons.add(button("-", removeAction));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(buttons, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(400, 140));
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    private static JButton button(String text, AnActionButtonRunnable action) {
        JButton b = new JButton(text);
        // Each press passes a new, empty AnActionButton in this stub. The platform passes the
        // toolbar button that was pressed.
        b.addActionListener(e -> action.run(new AnActionButton()));
        return b;
    }
}
