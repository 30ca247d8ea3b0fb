// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.GraphicsEnvironment;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** "Opens" a file: shows its text in a plain window (without a display, prints its path). */
public final class FileEditorManager {

    private static final FileEditorManager INSTANCE = new FileEditorManager();

    public static FileEditorManager getInstance(Project project) {
        return INSTANCE;
    }

    /**
     * Each call opens a new window, whereas the platform reuses an editor tab already open.
     */
    public void openFile(VirtualFile file, boolean focusEditor) {
        System.out.println("open: " + file.getPath());
        if (GraphicsEnvironment.isHeadless()) return;
        String text;
        try {
            text = VfsUtil.loadText(file);
        } catch (IOException e) {
            text = e.toString();
        }
        JTextArea area = new JTextArea(text, 30, 80);
        area.setEditable(false);
        JFrame frame = new JFrame(file.getName());
        frame.add(new JScrollPane(area));
        frame.pack();
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }
}
