// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A form of rows: a label beside its component, or a component across the whole row. */
public final class FormBuilder {

    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    private FormBuilder() {
    }

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder addLabeledComponent(String label, JComponent component) {
        panel.add(new JLabel(label), constraints(0, 1, 0));
        panel.add(component, constraints(1, 1, 0));
        row++;
        return this;
    }

    public FormBuilder addComponent(JComponent component) {
        panel.add(component, constraints(0, 2, 0));
        row++;
        return this;
    }

    public FormBuilder addSeparator() {
        return addComponent(new JSeparator());
    }

    public FormBuilder addComponentFillVertically(JComponent component, int verticalGap) {
        GridBagConstraints c = constraints(0, 2, 1);
        c.fill = GridBagConstraints.BOTH;
        panel.add(component, c);
        row++;
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }

    private GridBagConstraints constraints(int column, int width, double weightY) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.gridwidth = width;
        c.weightx = column == 0 && width == 1 ? 0 : 1;
        c.weighty = weightY;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(2, 4, 2, 4);
        return c;
    }
}
