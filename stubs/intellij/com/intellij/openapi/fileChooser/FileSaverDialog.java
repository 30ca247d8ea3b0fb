// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A save-file chooser; the descriptor's extension is added when the name lacks it. Without a display it answers
 * the suggested name in the suggested folder.
 */
public final class FileSaverDialog {

    private final FileSaverDescriptor descriptor;

    FileSaverDialog(FileSaverDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** The chosen file, or null when cancelled. */
    public VirtualFileWrapper save(VirtualFile baseDir, String filename) {
        if (GraphicsEnvironment.isHeadless()) return new VirtualFileWrapper(new File(baseDir.getPath(), filename));
        JFileChooser chooser = new JFileChooser(baseDir == null ? null : new File(baseDir.getPath()));
        chooser.setDialogTitle(descriptor.title);
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), filename));
        if (descriptor.extensions.length > 0) {
            chooser.setFileFilter(new FileNameExtensionFilter(descriptor.description, descriptor.extensions));
        }
        if (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow())
                != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        if (descriptor.extensions.length > 0 && !file.getName().endsWith("." + descriptor.extensions[0])) {
            file = new File(file.getParentFile(), file.getName() + "." + descriptor.extensions[0]);
        }
        return new VirtualFileWrapper(file);
    }
}
