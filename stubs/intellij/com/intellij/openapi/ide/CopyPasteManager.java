// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.ide;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/** Puts text on the system clipboard; without a display, prints "copy: <text>" instead. */
public final class CopyPasteManager {

    private static final CopyPasteManager INSTANCE = new CopyPasteManager();

    public static CopyPasteManager getInstance() {
        return INSTANCE;
    }

    public void setContents(Transferable content) {
        if (GraphicsEnvironment.isHeadless()) {
            try {
                System.out.println("copy: " + content.getTransferData(DataFlavor.stringFlavor));
            } catch (UnsupportedFlavorException | IOException e) {
                throw new IllegalArgumentException("not text", e);
            }
            return;
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
    }
}
