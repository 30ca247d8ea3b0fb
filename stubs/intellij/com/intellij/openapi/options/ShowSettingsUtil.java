// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.options;

import com.intellij.ide.plugins.PluginXml;
import com.intellij.openapi.components.StateStore;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Opens a projectConfigurable of plugin.xml in a modal dialog with OK, Cancel, Reset and Apply; applying saves the state.
 * Without a display, the page is built and reset and "settings: <name>" is printed instead of showing the dialog.
 */
public final class ShowSettingsUtil {

    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Here the page opens in a dialog of its own, under a fixed Settings > Tools title, and the
     * page class must have a constructor taking a Project. The platform opens the whole Settings
     * dialog with this page selected.
     */
    public void showSettingsDialog(Project project, Class<? extends Configurable> type) {
        if (PluginXml.extension("projectConfigurable", "instance", type.getName()) == null) {
            throw new IllegalArgumentException(type.getName() + " is not a projectConfigurable of plugin.xml");
        }
        Configurable page;
        try {
            page = type.getConstructor(Project.class).newInstance(project);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
        if (GraphicsEnvironment.isHeadless()) {
            page.createComponent();
            page.reset();
            System.out.println("settings: " + page.getDisplayName());
            return;
        }
        JDialog dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                "Settings > Tools > " + page.getDisplayName(), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.add(page.createComponent(), BorderLayout.CENTER);
        page.reset();

        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        JButton reset = new JButton("Reset");
        JButton apply = new JButton("Apply");
        ok.addActionListener(e -> {
            if (apply(dialog, page)) dialog.dispose();
        });
        cancel.addActionListener(e -> dialog.dispose());
        reset.addActionListener(e -> page.reset());
        apply.addActionListener(e -> apply(dialog, page));
        Timer modified = new Timer(300, e -> {
            reset.setEnabled(page.isModified());
            apply.setEnabled(reset.isEnabled());
        });
        modified.start();
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        buttons.add(reset);
        buttons.add(apply);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                modified.stop();
                page.disposeUIResources();
            }
        });
        dialog.setSize(860, 720);
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    private static boolean apply(JDialog dialog, Configurable page) {
        try {
            page.apply();
            StateStore.saveAll();
            return true;
        } catch (ConfigurationException e) {
            JOptionPane.showMessageDialog(dialog, e.getMessage(), "Settings", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
