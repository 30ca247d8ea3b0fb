/*
 * Immutable pairs of an i18n key for the display name and a fixed Chinese prompt sent to the AI;
 * ALL holds the five preset operations in an unmodifiable list.
 */
package com.ixmelor.mdassistant.ui;

import com.ixmelor.mdassistant.util.I18n;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 文档「快捷操作」定义：预设发送给 AI 的指令。
 * prompt 为发送给 AI 的指令内容；名称走 I18n 资源，随界面语言切换。
 */
public final class QuickOp {

    /** 快捷操作名称对应的 i18n key */
    public final String nameKey;
    /** 发送给 AI 的指令 */
    public final String prompt;

    public QuickOp(String nameKey, String prompt) {
        this.nameKey = nameKey;
        this.prompt = prompt;
    }

    /** 按当前界面语言取显示名称 */
    public String getName() {
        // Resolved on each call, so the name follows the current interface language.
        return I18n.t(nameKey);
    }

    /** 预置的快捷操作集 */
    public static final List<QuickOp> ALL = Collections.unmodifiableList(Arrays.asList(
            new QuickOp("op.summarize", "请全面总结这篇文档的核心内容，按要点分条输出。"),
            new QuickOp("op.translate", "请将这篇文档完整翻译成英文，保持原有的 Markdown 结构与格式。"),
            new QuickOp("op.polish", "请润色优化这篇文档的措辞与排版，保持原意不变，输出完整优化后的 Markdown。"),
            new QuickOp("op.outline", "请为这篇文档生成一个层级大纲，每个标题附一句话说明。"),
            new QuickOp("op.todos", "请提取这篇文档中所有待办事项或任务项，输出为任务清单。")
    ));
}
