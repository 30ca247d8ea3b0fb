// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A file or folder of the real file system. Equal when the path is equal; rename and move change it in place. */
public class VirtualFile {

    /** Writes made through VfsUtil, by path, so the modification stamp changes even within one clock tick. */
    private static final Map<String, Long> WRITES = new ConcurrentHashMap<>();

    File file;

    public VirtualFile(File file) {
        this.file = file.getAbsoluteFile().toPath().normalize().toFile();
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath().replace(File.separatorChar, '/');
    }

    public String getUrl() {
        return "file://" + getPath();
    }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public String getNameWithoutExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isValid() {
        return file.exists();
    }

    public VirtualFile getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new VirtualFile(parent);
    }

    public VirtualFile[] getChildren() {
        File[] list = file.listFiles();
        if (list == null) return new VirtualFile[0];
        return Arrays.stream(list).sorted(Comparator.comparing(File::getName))
                .map(VirtualFile::new).toArray(VirtualFile[]::new);
    }

    /** The direct child of this name, or null; a name holding a separator finds nothing. */
    public VirtualFile findChild(String name) {
        File child = new File(file, name);
        return child.exists() && file.equals(child.getParentFile()) ? new VirtualFile(child) : null;
    }

    public VirtualFile findFileByRelativePath(String relativePath) {
        File child = new File(file, relativePath);
        return child.exists() ? new VirtualFile(child) : null;
    }

    public long getTimeStamp() {
        return file.lastModified();
    }

    public long getModificationStamp() {
        // The platform keeps a counter that rises on each change. This stub derives the stamp from
        // disk time and length plus the count of VfsUtil writes, so an outside write that keeps
        // both time and length goes unseen.
        return file.lastModified() * 31 + file.length() * 17 + WRITES.getOrDefault(getPath(), 0L);
    }

    static void written(VirtualFile f) {
        WRITES.merge(f.getPath(), 1L, Long::sum);
    }

    /**
     * The requestor is ignored, and no file-system event is sent, unlike the platform, which fires
     * VFS events carrying it.
     */
    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        File child = new File(file, name);
        if (!child.createNewFile()) throw new IOException("cannot create file " + child);
        return new VirtualFile(child);
    }

    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        File child = new File(file, name);
        if (!child.mkdir()) throw new IOException("cannot create folder " + child);
        return new VirtualFile(child);
    }

    public void rename(Object requestor, String newName) throws IOException {
        relocate(new File(file.getParentFile(), newName));
    }

    public void move(Object requestor, VirtualFile newParent) throws IOException {
        relocate(new File(newParent.file, getName()));
    }

    private void relocate(File target) throws IOException {
        if (target.exists()) throw new IOException("already exists: " + target);
        Files.move(file.toPath(), target.toPath());
        file = target;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile && ((VirtualFile) o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }
}
