/*
 * Holds a Markdown file with its project-relative path, a flag for its source directory and the
 * timestamp read when the object is built. It also keeps a day key derived from that timestamp.
 * Name, title and parent name are read live from the VirtualFile on each call.
 */
package com.ixmelor.mdassistant.model;

import com.intellij.openapi.vfs.VirtualFile;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/** 工程内一份 Markdown 文件及其修改时间。 */
public final class MdFile {
    private final VirtualFile file;
    private final String relativePath; // 相对工程根
    private final boolean fromAiToolDir; // 来自自部署 AI 工具目录
    /**
     * Captured once, so later edits to the file change neither this value nor dateKey.
     */
    private final long timeStamp;
    private final String dateKey; // "yyyy-MM-dd"

    public MdFile(@NotNull VirtualFile file, @NotNull String relativePath, boolean fromAiToolDir) {
        this.file = file;
        this.relativePath = relativePath;
        this.fromAiToolDir = fromAiToolDir;
        this.timeStamp = file.getTimeStamp();
        // Formatted in the JVM default time zone, so the same timestamp can yield different day
        // keys on machines set to different zones.
        this.dateKey = new SimpleDateFormat("yyyy-MM-dd").format(new Date(timeStamp));
    }

    public @NotNull VirtualFile getFile() { return file; }

    public @NotNull String getRelativePath() { return relativePath; }

    public boolean isFromAiToolDir() { return fromAiToolDir; }

    public long getTimeStamp() { return timeStamp; }

    public @NotNull String getDateKey() { return dateKey; }

    public @NotNull String getName() { return file.getName(); }

    public @NotNull String getTitle() { return file.getNameWithoutExtension(); }

    public @NotNull String getParentDirName() {
        VirtualFile p = file.getParent();
        // A file without a parent gives an empty string rather than null.
        return p == null ? "" : p.getName();
    }

    @Override
    public String toString() { return getName(); }
}
