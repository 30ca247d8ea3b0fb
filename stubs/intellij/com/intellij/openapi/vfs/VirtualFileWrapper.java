// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.vfs;

import java.io.File;

/** A file chosen in a save dialog, which may not exist yet. */
public final class VirtualFileWrapper {

    private final File file;

    public VirtualFileWrapper(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
