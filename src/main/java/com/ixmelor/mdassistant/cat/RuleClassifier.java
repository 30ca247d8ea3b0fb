/*
 * Works as a fallback classifier. It scores each category by checking its keywords against the
 * lowercased relative path and against the title plus excerpt, then returns the leader if it
 * reaches the threshold. RULES holds the categories with their keyword lists in insertion order,
 * and classify walks them. hit decides each keyword match and applies a word-boundary check only
 * to pure-ASCII keywords. The map is filled once in the static initializer and only read
 * afterwards.
 */
package com.ixmelor.mdassistant.cat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** 规则兜底分类:关键字打分,低于阈值返回 null。 */
public final class RuleClassifier {

    /**
     * Insertion order decides ties, since classify only replaces the leader on a strictly higher
     * score. Keywords must be lowercase because both inputs are lowercased before matching.
     */
    private static final Map<String, List<String>> RULES = new LinkedHashMap<>();

    static {
        RULES.put("项目说明", Arrays.asList("readme", "说明", "introduction", "intro", "overview", "homepage", "项目介绍", "关于项目"));
        RULES.put("设计文档", Arrays.asList("design", "设计", "架构", "architecture", "方案", "scheme", "blueprint", "概要设计", "详细设计", "domain", "时序", "er图", "数据模型", "原型"));
        RULES.put("开发文档", Arrays.asList("changelog", "变更", "release", "发布", "deploy", "部署", "install", "安装", "build", "构建", "规范", "standard", "coding", "convention", "贡献", "contribute", "开发指南", "dev", "debug", "调试", "脚本"));
        RULES.put("接口文档", Arrays.asList("api", "接口", "rest", "graphql", "endpoint", "openapi", "swagger", "proto", "protobuf", "grpc", "webhook"));
        RULES.put("教程指南", Arrays.asList("tutorial", "教程", "guide", "指南", "howto", "how-to", "demo", "示例", "example", "sample", "walkthrough", "入门", "quickstart", "快速开始", "cookbook", "手册"));
        RULES.put("会议记录", Arrays.asList("meeting", "会议", "纪要", "minutes", "周报", "日报", "月报", "standup", "复盘", "retro"));
        RULES.put("计划任务", Arrays.asList("todo", "待办", "task", "任务", "计划", "plan", "roadmap", "路线", "milestone", "里程碑", "backlog", "schedule", "排期", "sprint", "okr"));
        RULES.put("笔记备忘", Arrays.asList("note", "笔记", "备忘", "memo", "journal", "手记", "tips", "经验", "draft", "草稿", "scratch", "learn", "学习", "知识库", "摘录"));
        RULES.put("翻译内容", Arrays.asList("translate", "翻译", "translation", "译文", "i18n", "本地化", "localization", "双语"));
    }

    private RuleClassifier() {}

    /** 返回分数最高的类别；最高分低于 1.0 时视为未知(结果为null)。 */
    public static @Nullable String classify(@Nullable String relativePath,
                                            @Nullable String title,
                                            @Nullable String excerpt) {
        String path = relativePath == null ? "" : relativePath.toLowerCase();
        // The joining space stops a keyword from matching across the end of the title and the
        // start of the excerpt.
        String text = ((title == null ? "" : title.toLowerCase())
                + " " + (excerpt == null ? "" : excerpt.toLowerCase()));
        String best = null;
        double bestScore = 0;
        for (Map.Entry<String, List<String>> e : RULES.entrySet()) {
            double score = 0;
            for (String kw : e.getValue()) {
                // Each keyword adds at most once per source, however often it occurs. A single
                // path hit (2) passes the threshold alone, but text needs two distinct keywords
                // (0.5 each). For example, "docs/api/readme.md" scores 2 for both 项目说明 and 接口文档,
                // and 项目说明 wins because it comes earlier.
                if (hit(path, kw)) score += 2;   // 路径/目录命中权重更高
                if (hit(text, kw)) score += 0.5;
            }
            if (score > bestScore) {
                bestScore = score;
                best = e.getKey();
            }
        }
        return bestScore >= 1 ? best : null;
    }

    /**
     * 命中判定:全 ASCII 关键字要求两侧非"词字符"(字母/数字/-/_),避免 "api" 误命中
     * apikey 这类连字误报;含非 ASCII 字符(如中文)的关键字仍用 contains。
     */
    private static boolean hit(String text, String kw) {
        if (text.isEmpty() || kw.isEmpty()) return false;
        // A failed first search rules out any match. For non-ASCII keywords, any substring hit is
        // enough.
        int i = text.indexOf(kw);
        if (i < 0) return false;
        if (!isAscii(kw)) return true;
        while (i >= 0) {
            int end = i + kw.length();
            // A keyword fails if its neighbour is a letter, digit, '-' or '_'. "api" misses in
            // "apikey" and also in "rest-api.md", but matches in "docs/api/x" or "接口api".
            boolean beforeOk = i == 0 || !isWordChar(text.charAt(i - 1));
            boolean afterOk = end >= text.length() || !isWordChar(text.charAt(end));
            if (beforeOk && afterOk) return true;
            // Restarting one character after the previous start also checks overlapping
            // occurrences.
            i = text.indexOf(kw, i + 1);
        }
        return false;
    }

    /**
     * Any char above 127, including a surrogate half, counts as non-ASCII and switches hit to
     * plain containment.
     */
    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) return false;
        }
        return true;
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_';
    }

}
