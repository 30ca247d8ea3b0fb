// The start (stubs/intellij): plays the IDE's part for this plug-in, and nothing more. It reads
// META-INF/plugin.xml, makes the Project for the folder given as its argument, opens a window for the
// declared toolWindow and lets the factoryClass fill it. The bottom line shows a running background task's
// progress, with Cancel where the task allows it, and otherwise the latest notification. Services' state is
// loaded when they are created and saved when the window is closed (see StateStore for the folders).
package com.intellij.start;

import com.intellij.ide.plugins.PluginXml;
import com.intellij.notification.Notification;
import com.intellij.openapi.components.StateStore;
import com.intellij.openapi.progress.BackgroundProgress;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public final class IdeStart {

    /** The latest notice and the task whose progress shows, both touched on the event thread only. */
    private static String latestNotice = " ";
    private static BackgroundProgress shownProgress;

    private IdeStart() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        Element toolWindow = PluginXml.extensions("toolWindow").get(0);
        StateStore.enable(new File(System.getProperty("user.home"), ".intellij-standin"));
        Project project = new Project(folder);
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame(toolWindow.getAttribute("id") + " - " + folder.getName());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    StateStore.saveAll();
                }
            });
            JLabel notice = new JLabel(" ");
            notice.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
            JButton cancel = new JButton("Cancel");
            cancel.setVisible(false);
            cancel.addActionListener(e -> {
                if (shownProgress != null) shownProgress.cancel();
            });
            Notification.listener = line -> SwingUtilities.invokeLater(() -> {
                latestNotice = line;
                if (shownProgress == null) notice.setText(line);
            });
            BackgroundProgress.listener = progress -> SwingUtilities.invokeLater(() -> {
                if (progress.isRunning()) shownProgress = progress;
                else if (progress == shownProgress) shownProgress = null;
                else return;
                notice.setText(shownProgress == null ? latestNotice : progress.line());
                cancel.setVisible(shownProgress != null && progress.isCancellable());
            });
            JPanel bottom = new JPanel(new BorderLayout());
            bottom.add(notice, BorderLayout.CENTER);
            bottom.add(cancel, BorderLayout.EAST);
            ToolWindow window = new ToolWindow();
            frame.add(window.getContentManager().getComponent(), BorderLayout.CENTER);
            frame.add(bottom, BorderLayout.SOUTH);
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
