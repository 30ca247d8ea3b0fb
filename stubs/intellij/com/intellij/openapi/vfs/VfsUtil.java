// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class VfsUtil extends VfsUtilCore {

    private VfsUtil() {
    }

    public static VirtualFile createDirectoryIfMissing(VirtualFile parent, String relativePath) throws IOException {
        File dir = new File(parent.file, relativePath);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create folder " + dir);
        return new VirtualFile(dir);
    }

    public static String loadText(VirtualFile file) throws IOException {
        return new String(loadBytes(file), StandardCharsets.UTF_8);
    }

    public static byte[] loadBytes(VirtualFile file) throws IOException {
        return Files.readAllBytes(file.file.toPath());
    }

    /**
     * Always writes UTF-8 in this stub, where the platform's saveText encodes with the file's own
     * charset.
     */
    public static void saveText(VirtualFile file, String text) throws IOException {
        Files.write(file.file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        VirtualFile.written(file);
    }
}
