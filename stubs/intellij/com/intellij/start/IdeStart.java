// The start (stubs/intellij): plays the IDE's part for this plug-in, and nothing more. It reads
// META-INF/plugin.xml, makes the Project for the folder given as its argument, opens a window for the
// declared toolWindow and lets the factoryClass fill it. The latest notification shows at the bottom.
package com.intellij.start;

import com.intellij.ide.plugins.PluginXml;
import com.intellij.notification.Notification;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public final class IdeStart {

    private IdeStart() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        Element toolWindow = PluginXml.extensions("toolWindow").get(0);
        Project project = new Project(folder);
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame(toolWindow.getAttribute("id") + " - " + folder.getName());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JLabel notice = new JLabel(" ");
            notice.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
            Notification.listener = line -> SwingUtilities.invokeLater(() -> notice.setText(line));
            ToolWindow window = new ToolWindow();
            frame.add(window.getContentManager().getComponent(), BorderLayout.CENTER);
            frame.add(notice, BorderLayout.SOUTH);
            try {
                ToolWindowFactory factory = (ToolWindowFactory) Class.forName(toolWindow.getAttribute("factoryClass"))
                        .getDeclaredConstructor().newInstance();
                factory.createToolWindowContent(project, window);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the tool window factory", e);
            }
            frame.setSize(720, 900);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
        // The window's close button ends the program; until then the start waits.
        Thread.currentThread().join();
    }
}
