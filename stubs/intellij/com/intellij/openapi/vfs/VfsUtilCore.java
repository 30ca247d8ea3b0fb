// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.vfs;

public class VfsUtilCore {

    /** The path of file below ancestor with the given separator, "" for the ancestor itself, null when not below it. */
    public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
        String path = file.getPath();
        String base = ancestor.getPath();
        if (path.equals(base)) return "";
        String prefix = base.endsWith("/") ? base : base + "/";
        return path.startsWith(prefix) ? path.substring(prefix.length()).replace('/', separator) : null;
    }
}
