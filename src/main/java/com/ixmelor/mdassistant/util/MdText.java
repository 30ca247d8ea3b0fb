package com.ixmelor.mdassistant.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * MD 文件内容读取 / 解析工具（标题 / 摘要）。
 */
public final class MdText {

    private MdText() {
    }

    /**
     * 读取 md 文件的全文（IDE VFS 内容）。
     *
     * @return 文件内容；vf 为 null / 无效 / 读取失败返回 null
     */
    public static @Nullable String read(@Nullable VirtualFile vf) {
        if (vf == null || !vf.isValid()) {
            return null;
        }
        try {
            // VFS content must be read inside a read action; any failure, inside or outside it,
            // yields null instead of an exception.
            return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
                try {
                    return VfsUtil.loadText(vf);
                } catch (IOException e) {
                    return null;
                }
            });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从 md 内容取标题：正文前 100 行内第一个 "# " 或 "## " 标题（去掉 # 前缀与首尾空白），没有返回 null。
     */
    public static @Nullable String title(@Nullable String content) {
        if (content == null) {
            return null;
        }
        // The limit of 100 keeps the split to at most 100 pieces; the last piece holds the rest of
        // the text, so only its first line, line 100, is checked.
        for (String line : content.split("\n", 100)) {
            int nl = line.indexOf('\n');
            String t = (nl < 0 ? line : line.substring(0, nl)).trim();
            // Deeper headings such as "### " do not match, since they start with neither prefix.
            if (t.startsWith("# ") || t.startsWith("## ")) {
                // A heading made only of markers, such as "#  ", becomes empty and is skipped.
                String v = t.replaceFirst("^#+\\s*", "").trim();
                if (!v.isEmpty()) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * 取 md 内容摘要：折叠空白 + 去掉 # / * / ` 标记 + 截断到 max 字符。
     */
    public static @NotNull String excerpt(@Nullable String content, int max) {
        if (content == null) {
            return "";
        }
        // Whitespace is collapsed before markers are removed, so removing a marker can leave two
        // spaces in a row.
        String flat = content.replaceAll("\\s+", " ").trim();
        flat = flat.replace("#", "").replace("*", "").replace("`", "");
        // The cut is by UTF-16 units, so with max 5 "abcdefg" becomes "abcde"; a negative max
        // throws.
        return flat.length() > max ? flat.substring(0, max) : flat;
    }
}
