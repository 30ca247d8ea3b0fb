/*
 * Classifies Markdown files with an AI chat service and records one label per file in
 * CategoryService. classify checks that the AI settings are configured, builds the allowed label
 * list once, then walks the file list in slices of BATCH_SIZE. Each slice goes through
 * classifyBatch, which builds a numbered prompt, parses the JSON reply and stores the labels.
 * Progress and the final outcome (done, cancelled or failed) go to the Listener. Labels stored by
 * earlier batches stay in place when a later batch throws.
 */
package com.ixmelor.mdassistant.cat;

import com.ixmelor.mdassistant.ai.AiClient;
import com.ixmelor.mdassistant.ai.AiConfig;
import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.ai.Json;
import com.ixmelor.mdassistant.model.MdFile;
import com.ixmelor.mdassistant.util.I18n;
import com.ixmelor.mdassistant.util.MdText;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * AI 文档分类。将项目内 .md 文件分批（每批 15 条）发送给 AI，结果写回 CategoryService。
 * 分类标签集合 = 设置中的类别 + 项目配置的知识库目录类别。
 */
public final class AiClassifier {

    /** 内置通用类别（不含“未分类”）。 */
    public static final List<String> CATEGORIES = Collections.unmodifiableList(Arrays.asList(
            "项目说明", "设计文档", "开发文档", "接口文档", "教程指南",
            "会议记录", "计划任务", "笔记备忘", "翻译内容", "其他"));

    public static final String UNCLASSIFIED = "未分类";

    /**
     * Files sent per request; 32 files give batches of 15, 15 and 2.
     */
    private static final int BATCH_SIZE = 15;

    /**
     * 分类标签集合 = 设置中的类别 + 项目配置的知识库目录（需求/示例/成果/错误）。
     * 知识库目录置于集合末尾，便于 AI 在文档内容明显属于某个知识库时优先选择对应类别。
     */
    @NotNull
    public static List<String> allCategories(@NotNull Project project) {
        AiSettings s = AiSettings.getInstance();
        // LinkedHashSet keeps the settings' order and drops duplicates, so the knowledge
        // directories come after the settings' categories and a directory named like an existing
        // category is not added twice.
        Set<String> set = new LinkedHashSet<>(s.getCategories());
        for (String d : CategoryService.effectiveKnowledgeDirs(project)) {
            if (!d.isEmpty()) set.add(d);
        }
        return new ArrayList<>(set);
    }

    private AiClassifier() {
    }

    public static void classify(@NotNull Project project, @NotNull List<MdFile> files,
                                @NotNull ProgressIndicator indicator,
                                @NotNull Listener listener) {
        AiSettings s = AiSettings.getInstance();
        // Returns before any network call, reporting neither cancelled nor failed and passing the
        // localized hint as the error text.
        if (!s.isConfigured()) {
            listener.onFinished(false, false, I18n.t("notify.needConfig"));
            return;
        }
        CategoryService cats = CategoryService.getInstance(project);
        AiClient client = new AiClient(AiConfig.from(s));
        // Computed once, so every batch is prompted and checked against the same label set.
        List<String> allowed = allCategories(project);
        try {
            for (int start = 0; start < files.size(); start += BATCH_SIZE) {
                // Throws ProcessCanceledException only between batches; a request already sent is
                // not interrupted by this check.
                indicator.checkCanceled();
                List<MdFile> batch = files.subList(start, Math.min(start + BATCH_SIZE, files.size()));
                classifyBatch(client, cats, batch, allowed);
                // With 32 files, the last pass starts at 30 and done is min(45, 32) = 32, so the
                // fraction reaches 1.0.
                int done = Math.min(start + BATCH_SIZE, files.size());
                indicator.setFraction((double) done / files.size());
                indicator.setText(I18n.f("classify.progress", done, files.size()));
                listener.onProgress(done, files.size());
            }
            listener.onFinished(false, false, null);
        } catch (ProcessCanceledException pce) {
            // ProcessCanceledException is a RuntimeException, so it must be caught before
            // Exception or a cancel would be reported as a failure.
            listener.onFinished(true, false, null);
        } catch (Exception e) {
            listener.onFinished(false, true, e.getMessage());
        }
    }

    private static void classifyBatch(AiClient client, CategoryService cats, List<MdFile> batch, List<String> allowed) {
        StringBuilder sb = new StringBuilder();
        sb.append("请为下列 Markdown 文档分类。类别必须从以下集合中选择：").append(String.join("、", allowed)).append('\n')
                .append("集合末尾为项目知识库类别；文档内容明显属于某个知识库（需求/示例/错误复盘/成果记录）时优先选择对应知识库类别。").append('\n')
                .append("输出严格的 JSON，格式：{\"results\":[{\"i\":<序号>,\"c\":\"<类别>\"}]}，必须覆盖全部文档，不要输出任何其他内容。\n")
                .append("文档列表：\n");
        for (int i = 0; i < batch.size(); i++) {
            MdFile f = batch.get(i);
            String content = MdText.read(f.getFile());
            String title = MdText.title(content);
            // Falls back to the MdFile's own title when the content yields no usable heading.
            if (title == null || title.isEmpty()) title = f.getTitle();
            // Items are numbered from 1, matching the reply's "i", which is mapped back to index i
            // - 1.
            sb.append(i + 1).append(". 《").append(title).append("》 路径: ").append(f.getRelativePath())
                    .append(" 摘要: ").append(MdText.excerpt(content, 300)).append('\n');
        }
        String resp = client.chatSync("你是文档分类助手，只输出 JSON，不输出解释。", Collections.singletonList(new AiClient.Msg("user", sb.toString())));
        // stripFences unwraps replies that put the JSON inside a Markdown code fence.
        Object parsed = Json.parse(stripFences(resp));
        Map<String, Object> root = Json.asMap(parsed);
        List<Object> results = root == null ? null : Json.asList(root.get("results"));
        // A reply without a results list aborts the whole run; classify reports it as a failure.
        if (results == null) {
            throw new AiClassifierException(I18n.f("classify.badFormat", MdText.excerpt(resp, 120)));
        }
        for (Object ro : results) {
            Map<String, Object> r = Json.asMap(ro);
            if (r == null) continue;
            int i = Json.getInt(r, "i", -1);
            String c = Json.getStr(r, "c");
            // Non-object entries, out-of-range indexes and missing labels are skipped, so those
            // files, and files the reply leaves out, keep their earlier stored label.
            if (i >= 1 && i <= batch.size() && c != null) {
                // Any label outside the allowed set is stored as "其他".
                if (!allowed.contains(c)) c = "其他";
                cats.store(batch.get(i - 1).getFile(), c);
            }
        }
    }

    /** 去掉可能包裹的 ```json ... ``` 围栏，使其更容易解析。 */
    public static String stripFences(String s) {
        String t = s == null ? "" : s.trim();
        if (t.startsWith("```")) {
            int firstNl = t.indexOf('\n');
            int lastFence = t.lastIndexOf("```");
            // For "```json\n{...}\n```" the opening line and closing fence are cut away; with no
            // closing fence lastFence is 0, which is not past firstNl, so the text is returned
            // unchanged.
            if (firstNl >= 0 && lastFence > firstNl) {
                t = t.substring(firstNl + 1, lastFence).trim();
            }
        }
        return t;
    }

    /** AI 返回内容无法解析为预期格式时抛出；已写入的前几批结果会保留。 */
    public static class AiClassifierException extends RuntimeException {
        public AiClassifierException(String message) {
            super(message);
        }
    }

    public interface Listener {
        void onProgress(int done, int total);

        /** @param cancelled 用户取消 @param failed 分类过程出错 @param error 提示或错误信息，可为空 */
        void onFinished(boolean cancelled, boolean failed, String error);
    }
}
