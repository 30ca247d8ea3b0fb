/*
 * Builds a rules document for AI assistants from the project's knowledge directories and writes it
 * into a configurable project file. generate reads the settings, collects summaries of Markdown
 * files under the error directory, and builds the block text with buildBody. Inside one write
 * command it then creates missing directories and the target file, reads the current text and
 * splices the block in with merge. Text outside BEGIN_MARKER and END_MARKER is kept across runs.
 * An IOException raised inside the write lambda is carried out through a one-element array and
 * rethrown after the command returns.
 */
package com.ixmelor.mdassistant.cat;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.util.I18n;
import com.ixmelor.mdassistant.util.MdText;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 根据项目知识库目录生成 AI 协作规则文件，并汇总错误库目录下的文档。
 * 通过 BEGIN/END 标记维护一段自动管理的块，保留用户在标记外的自定义内容。
 */
public final class AiRulesGenerator {

    public static final String BEGIN_MARKER = "<!-- MD-ASSISTANT:AI-RULES:BEGIN -->";
    public static final String END_MARKER = "<!-- MD-ASSISTANT:AI-RULES:END -->";

    /**
     * Limit on summarized error documents, counted across all nested subdirectories together.
     */
    private static final int MAX_ERROR_ITEMS = 30;

    private AiRulesGenerator() {
    }

    /** 生成/刷新规则文件，返回目标文件。 */
    @NotNull
    public static VirtualFile generate(@NotNull Project project, @Nullable ProgressIndicator indicator) throws IOException {
        AiSettings s = AiSettings.getInstance();
        VirtualFile base = project.getBaseDir();
        if (base == null || !base.isValid()) throw new IOException("project base dir unavailable");

        // 知识库目录（需求/示例/成果/错误）
        String[] libs = CategoryService.effectiveKnowledgeDirs(project);
        // The four directories are read by position: requirements, examples, results, errors.
        String libReq = libs[0], libExa = libs[1], libRes = libs[2], libErr = libs[3];

        // 收集错误库文档，摘要至规则中
        List<String> errorItems = new ArrayList<>();
        // Runs before the write command; a missing or non-directory path leaves the list empty,
        // which buildBody renders as a placeholder line.
        if (s.isRuleAvoidError() && !libErr.isEmpty()) {
            VirtualFile dir = base.findChild(libErr);
            if (dir != null && dir.isDirectory()) collectErrorItems(dir, errorItems, indicator);
        }

        String body = buildBody(s, libReq, libExa, libRes, libErr, errorItems);

        // A lambda can neither throw a checked IOException nor assign locals, so one-element
        // arrays carry the error and the file out.
        IOException[] failure = new IOException[1];
        VirtualFile[] target = new VirtualFile[1];
        // Directory creation and the file write run inside one write command.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                if (s.isAutoCreateLibDirs()) {
                    for (String lib : libs) if (!lib.isEmpty()) VfsUtil.createDirectoryIfMissing(base, lib);
                }
                String rel = s.getAiRulesTarget();
                VirtualFile f = base.findFileByRelativePath(rel);
                if (f == null || !f.isValid()) {
                    // Handles either separator: for "docs/ai/RULES.md" slash is 7, docs/ai is
                    // created and the file is named "RULES.md"; with no separator slash is -1 and
                    // the file is created directly under the base directory.
                    int slash = Math.max(rel.lastIndexOf('/'), rel.lastIndexOf('\\'));
                    VirtualFile parent = base;
                    String name = rel.replace('\\', '/');
                    if (slash > 0) {
                        parent = VfsUtil.createDirectoryIfMissing(base, rel.substring(0, slash));
                        name = rel.substring(slash + 1);
                    }
                    f = parent.createChildData(AiRulesGenerator.class, name);
                }
                VirtualFile vf = f;
                Document doc = FileDocumentManager.getInstance().getDocument(f);
                // An open Document's text is merged, so unsaved editor edits are kept.
                // A read failure is treated as an empty file, so the block replaces nothing and
                // becomes the whole content.
                String existing = ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
                    if (doc != null) return doc.getText();
                    try {
                        return VfsUtil.loadText(vf);
                    } catch (IOException e) {
                        return "";
                    }
                });
                // The block ends with its own line break, which merge relies on when it replaces
                // an existing block.
                String block = BEGIN_MARKER + "\n" + body + "\n" + END_MARKER + "\n";
                String merged = merge(existing, block);
                // Writing through the open Document and saving it keeps the editor and the disk in
                // agreement; otherwise the file is written directly.
                if (doc != null) {
                    doc.setText(merged);
                    FileDocumentManager.getInstance().saveDocument(doc);
                } else {
                    VfsUtil.saveText(f, merged);
                }
                target[0] = f;
            } catch (IOException e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
        // A missing target without a recorded IOException is still turned into one, so callers get
        // either a file or an exception.
        if (target[0] == null) throw new IOException("rules file was not created");
        return target[0];
    }

    /** 将 block 合并入既有内容：替换标记块，或追加；保留标记外内容。 */
    private static String merge(String existing, String block) {
        // Blank or missing content is replaced by the block alone.
        if (existing == null || existing.trim().isEmpty()) return block;
        int b = existing.indexOf(BEGIN_MARKER);
        int e = existing.indexOf(END_MARKER);
        // Only the first BEGIN and first END markers count; if either is missing or END comes
        // first, the block is appended instead.
        if (b >= 0 && e > b) {
            // The block ends with its own line break, so the one after END_MARKER is dropped.
            String after = existing.substring(e + END_MARKER.length()).replaceFirst("^\r?\n", "");
            return existing.substring(0, b) + block + after;
        }
        // Appending leaves one blank line before the block: "notes" becomes "notes\n\n" + block,
        // and "notes\n" gets one more line break.
        return (existing.endsWith("\n") ? existing + "\n" : existing + "\n\n") + block;
    }

    private static void collectErrorItems(VirtualFile dir, List<String> items, ProgressIndicator indicator) {
        for (VirtualFile f : dir.getChildren()) {
            // Cancellation is checked at every entry, so a deep error directory can be stopped
            // promptly.
            if (indicator != null) indicator.checkCanceled();
            // The cap is checked before each entry, and again by the parent loop after a recursive
            // call returns, so no more than 30 items are added.
            if (items.size() >= MAX_ERROR_ITEMS) return;
            if (f.isDirectory()) collectErrorItems(f, items, indicator);
            else {
                String ext = f.getExtension();
                // Only files with the md extension in any letter case are summarized; other files
                // are skipped.
                if (ext == null || !"md".equalsIgnoreCase(ext)) continue;
                String content = MdText.read(f);
                String title = MdText.title(content);
                if (title == null || title.isEmpty()) title = f.getNameWithoutExtension();
                String excerpt = MdText.excerpt(content, 80);
                // Each item is a list line "- title：excerpt", with the colon left out when the
                // excerpt is empty.
                items.add("- " + title + (excerpt.isEmpty() ? "" : "：" + excerpt));
            }
        }
    }

    private static String buildBody(AiSettings s, String libReq, String libExa, String libRes, String libErr, List<String> errorItems) {
        // Each section appears only when its setting is on and its directory name is non-empty, in
        // English or Chinese according to I18n.
        boolean en = I18n.isEn();
        StringBuilder sb = new StringBuilder();
        sb.append(en ? "# AI Collaboration Rules (managed by EasyMDAssistant; edit outside the markers)\n\n"
                : "# AI 协作规则（由 EasyMDAssistant 维护，标记块之外的内容可自由编辑）\n\n");
        if (s.isRuleReadRequirement() && !libReq.isEmpty()) {
            sb.append(en ? "## Requirements\n- Read the latest documents in `" + libReq + "/` before starting work.\n\n"
                    : "## 需求\n- 开始工作前，先阅读 `" + libReq + "/` 目录下的最新需求文档。\n\n");
        }
        if (s.isRulePreferExample() && !libExa.isEmpty()) {
            sb.append(en
                    ? "## Prefer\n- When generating code, first look for reference implementations in `" + libExa + "/` and follow their style and conventions.\n\n"
                    : "## 优先参考\n- 生成代码时，优先在 `" + libExa + "/` 目录中查找参考实现，遵循其中的风格与约定。\n\n");
        }
        if (s.isRuleAvoidError() && !libErr.isEmpty()) {
            sb.append(en ? "## Avoid (lessons from `" + libErr + "/`)\n- Do not repeat the mistakes recorded below:\n"
                    : "## 避免（来自 `" + libErr + "/` 错误库）\n- 请勿重复以下记录过的错误：\n");
            if (errorItems.isEmpty()) {
                // Keeps the Avoid section non-empty when no error documents were found.
                sb.append(en ? "  - (empty; add documents to the error library)\n" : "  - （暂无记录；向错误库目录添加文档即可自动汇总）\n");
            } else {
                for (String it : errorItems) sb.append(it).append('\n');
            }
            sb.append('\n');
        }
        if (s.isRuleArchiveResult() && !libRes.isEmpty()) {
            sb.append(en
                    ? "## Archive\n- After completing a task, write a summary (what was built, key decisions, code snippets) into `" + libRes + "/`.\n\n"
                    : "## 归档\n- 任务完成后，将产出说明（做了什么、关键决策、核心代码片段）写入 `" + libRes + "/` 目录。\n\n");
        }
        String extra = s.getRuleExtra();
        if (!extra.trim().isEmpty()) {
            sb.append(en ? "## Extra rules\n" : "## 附加规则\n").append(extra.trim()).append("\n\n");
        }
        // The final trim removes the trailing blank line, so generate's single line break puts
        // END_MARKER on the next line.
        return sb.toString().trim();
    }
}
