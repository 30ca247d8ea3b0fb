// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

/** Keeps no unsaved editor buffers: files are read and written on disk directly. */
public final class FileDocumentManager {

    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    /**
     * This stub always returns null; the platform gives a document for a text file.
     */
    public Document getDocument(VirtualFile file) {
        return null;
    }

    public void saveDocument(Document document) {
    }

    public void saveAllDocuments() {
    }
}
