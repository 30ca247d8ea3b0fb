package com.ixmelor.mdassistant.scan;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds Markdown files under the project base directory for the assistant, with optional handling
 * of AI-toolchain directories.
 */
public final class MdScanner {

    /** Directories that we never descend into. Hardcoded skips: build outputs,
     *  caches, vendored deps. */
    private static final Set<String> EXCLUDED_DIRS = new HashSet<>(Arrays.asList(
            ".git", ".svn", ".hg",
            ".idea", ".gradle", ".mvn",
            "build", "out", "target",
            "node_modules", "bower_components", "vendor",
            "dist", ".next", ".nuxt",
            "__pycache__", ".pytest_cache",
            "venv", ".venv",
            ".terraform", ".cache",
            "tmp", "temp", "logs",
            "coverage",
            "cmake-build-debug", "cmake-build-release"
    ));

    /** Hard safety cap — never collect more than this many md files in one scan. */
    public static final int MAX_FILES = 5000;

    /** Walk the project. The {@code aiToolDirs} set is the list of dir names
     *  recognised as AI-toolchain dirs; the {@code includeAiToolDirs} flag
     *  controls whether anything inside them is collected. The md files coming
     *  out of such dirs are also recorded in {@link ScanResult#aiToolFiles}. */
    @NotNull
    public static ScanResult scan(@NotNull Project project,
                                  @Nullable ProgressIndicator indicator,
                                  @NotNull Set<String> aiToolDirs,
                                  boolean includeAiToolDirs) {
        ScanResult result = new ScanResult();
        VirtualFile root = project.getBaseDir();
        if (root == null || !root.isValid()) return result;

        // The whole walk runs under one read action so the VFS tree stays consistent while
        // children are listed; cancellation via the indicator aborts it with an exception.
        return ApplicationManager.getApplication().runReadAction((Computable<ScanResult>) () -> {
            // add() appends to the tail and poll() takes from the head, so this is used as a FIFO
            // queue: the walk is breadth-first, and shallow files fill the cap first.
            Deque<DirEntry> queue = new ArrayDeque<>();
            queue.add(new DirEntry(root, /* inAiDir */ false));
            while (!queue.isEmpty()) {
                if (indicator != null) indicator.checkCanceled();
                DirEntry current = queue.poll();
                // A directory queued earlier may have been deleted since; reading an invalid
                // file's children is skipped.
                if (!current.dir.isValid()) continue;
                for (VirtualFile child : current.dir.getChildren()) {
                    // Checked before every child, so the result never exceeds MAX_FILES; the
                    // partial result is returned as is.
                    if (result.files.size() >= MAX_FILES) return result;
                    if (child.isDirectory()) {
                        String name = child.getName();
                        // Exclusion wins over AI-dir recognition: an AI dir whose name is also in
                        // EXCLUDED_DIRS is never entered.
                        if (EXCLUDED_DIRS.contains(name)) continue;
                        // The flag is inherited, so every descendant of an AI-tool dir counts as
                        // inside it, however deep.
                        boolean enteringAiDir = current.inAiDir || aiToolDirs.contains(name);
                        if (!includeAiToolDirs && enteringAiDir) continue;
                        queue.add(new DirEntry(child, enteringAiDir));
                    } else {
                        String ext = child.getExtension();
                        // Names without a dot have no extension and are never collected.
                        if (ext == null) continue;
                        if ("md".equalsIgnoreCase(ext) || "markdown".equalsIgnoreCase(ext)) {
                            result.files.add(child);
                            // Files directly under the root are never AI-tool files, since the
                            // root entry starts with the flag false.
                            if (current.inAiDir) result.aiToolFiles.add(child);
                        }
                    }
                }
            }
            return result;
        });
    }

    /**
     * Queue entry pairing a directory with whether it lies inside an AI-tool dir.
     */
    private static final class DirEntry {
        final VirtualFile dir;
        final boolean inAiDir;
        DirEntry(VirtualFile dir, boolean inAiDir) {
            this.dir = dir;
            this.inAiDir = inAiDir;
        }
    }

    public static final class ScanResult {
        public final List<VirtualFile> files = new ArrayList<>();
        /** Subset of {@link #files} that came out of an AI-config directory. */
        public final Set<VirtualFile> aiToolFiles = new HashSet<>();
    }

    private MdScanner() {}
}
