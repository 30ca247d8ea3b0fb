/*
 * Supplies the UI text: two static tables map dotted keys to Chinese and English strings, and the
 * static initializer fills both once, when the class is first used. t chooses a table through
 * isEn. isEn asks effective for the language on every call, so lookups follow the current setting
 * with nothing cached. f builds on t and fills indexed placeholders into the chosen template. When
 * English is active, a key the English table lacks falls back to its Chinese entry before the key
 * itself is returned.
 */
package com.ixmelor.mdassistant.util;

import com.ixmelor.mdassistant.ai.AiSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 轻量国际化。
 *
 * <p>key 形如 {@code set.provider}；缺 key 时返回 key 本身。
 * 语言取值：{@link AiSettings#getUiLanguage()} —— "auto"（按 IDE 区域）/"zh"/"en"。
 * 切换语言后需重开工具窗口生效（设置页已提示）。
 */
public final class I18n {

    /**
     * Values the settings store as the UI language. effective tests the stored preference only
     * against LANG_ZH and LANG_EN, so LANG_AUTO, like any other string, goes on to the locale
     * check.
     */
    public static final String LANG_AUTO = "auto";
    public static final String LANG_ZH = "zh";
    public static final String LANG_EN = "en";

    /**
     * Chinese table and the base of every lookup: it is used whenever English is off or the
     * English table lacks the key. Only the static block below writes to it.
     */
    private static final Map<String, String> ZH = new HashMap<>();
    /**
     * English table. It is read first, and only when isEn returns true.
     */
    private static final Map<String, String> EN = new HashMap<>();

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private I18n() {}

    /** 主入口：按当前语言取文案。 */
    public static String t(String key) {
        // The language is worked out again for each lookup, so a changed setting applies to every
        // string fetched after the change.
        if (isEn()) {
            String v = EN.get(key);
            // No stored value is null, so a null here means the key is missing from EN and control
            // falls to the Chinese table. For example, an English UI asking for a key put only
            // into ZH gets the Chinese text.
            if (v != null) return v;
        }
        // 中文为基准；无对应 key 则退化为 key 本身
        return ZH.getOrDefault(key, key);
    }

    /** 带占位符：f(key, args) —— 占位符 {0}、{1}… */
    public static String f(String key, Object... args) {
        // The template comes from t, so f follows the same language choice and fallback chain,
        // including returning the bare key when no table has it.
        String s = t(key);
        // Each index i replaces every occurrence of "{i}" in turn. A placeholder may therefore
        // appear several times or in any order, a placeholder with no matching argument stays as
        // literal text, and extra arguments are ignored.
        for (int i = 0; i < args.length; i++) {
            // String.valueOf renders a null argument as "null". Each substitution runs on the
            // string left by the previous one, so an argument whose text contains "{1}", inserted
            // for {0}, is replaced on the next pass. Example: f("notify.cap", 500) in English
            // gives "Too many documents, only the first 500 loaded".
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }

    public static boolean isEn() {
        // effective always returns either "zh" or "en", never null. This is true only for "en",
        // whether it came from the setting or from the locale.
        return LANG_EN.equals(effective());
    }

    /** 生效语言（未指定 zh/en 时按 IDE 区域：中文区域为中文，其余为英文）。 */
    public static String effective() {
        // pref stays null if obtaining the settings or reading the language throws. Because the
        // catch is on Throwable, errors as well as exceptions fall quietly to the locale path.
        String pref = null;
        try { pref = AiSettings.getInstance().getUiLanguage(); } catch (Throwable ignored) {}
        // Only the exact strings "zh" and "en" count as an explicit choice. "auto", null, an empty
        // string or any unknown value falls through to the locale.
        if (LANG_ZH.equals(pref) || LANG_EN.equals(pref)) return pref;
        // Locale language codes are lowercase. A default locale of zh_CN or zh_TW therefore yields
        // "zh", while en_US, ja_JP or any other language yields "en".
        return Locale.getDefault().getLanguage().startsWith("zh") ? LANG_ZH : LANG_EN;
    }

    // ======================== 词条表 ========================
    static {
        // ---------- 中文 ----------
        ZH.put("tb.refresh", "重新扫描");
        // Chinese entries. If a key were put twice, HashMap.put would keep the later value. Values
        // containing {n} are templates for f; fetched through t, they come back with the braces
        // intact.
        ZH.put("tb.refresh.desc", "重新扫描项目中的全部 Markdown 文档");
        ZH.put("tb.classify", "智能分类");
        ZH.put("tb.classify.desc", "按类别对文档进行分组归类");
        ZH.put("classify.rule", "内置规则分类（免联网）");
        ZH.put("classify.ai", "AI 大模型分类");
        ZH.put("tb.showAiDocs", "显示 AI 工具文档");
        ZH.put("tb.showAiDocs.desc", "显示/隐藏 .codex、.claude、.workbuddy 等 AI 工具目录中的文档");
        ZH.put("tb.settings", "设置");
        ZH.put("tb.settings.desc", "AI 服务、知识库目录、AI 规则等配置");
        ZH.put("tb.syncRules", "同步 AI 规则");
        ZH.put("tb.syncRules.desc", "将知识库规则写入项目的 AI 规范文件（如 AGENTS.md）");

        // Labels for the grouping choices. The group key names are shared with the English block
        // further down.
        ZH.put("group.label", "分组:");
        ZH.put("group.dir", "按目录分组");
        ZH.put("group.smart", "智能分类");
        ZH.put("group.none", "不分组");
        ZH.put("group.date", "按日期分组");
        ZH.put("group.aiTool", "AI 工具文档");
        ZH.put("root.dir", "(项目根目录)");

        ZH.put("tree.open", "打开");
        ZH.put("tree.category", "分类");
        ZH.put("tree.ruleThis", "内置规则识别此文档");
        ZH.put("tree.aiThis", "AI 分类此文档");
        ZH.put("tree.aiOps", "AI 操作");
        ZH.put("tree.ask", "用此文档问答");
        ZH.put("tree.copyPath", "复制完整路径");

        ZH.put("notify.noMd", "未在项目中找到 Markdown 文档");
        // Single-placeholder templates like this one receive the first argument passed to f in
        // place of {0}.
        ZH.put("notify.cap", "文档数量较多，仅加载前 {0} 个");
        ZH.put("notify.ruleDone", "已按内置规则完成分类（免联网）；也可用「AI 大模型分类」获得更准确的结果");
        // Two placeholders: the first argument goes inside the title marks and the second follows
        // the arrow. For example, f("notify.ruleOne.hit", "Guide", "Notes") gives 《Guide》 → Notes.
        ZH.put("notify.ruleOne.hit", "《{0}》 → {1}");
        ZH.put("notify.ruleOne.miss", "内置规则未能识别《{0}》的类别");
        ZH.put("notify.nothingToClassify", "没有可分类的文档，请先扫描");
        ZH.put("notify.classifyFail", "AI 分类失败：{0}");
        ZH.put("notify.needConfig", "请先在 Settings > Tools > EasyMDAssistant AI 中配置 API Key 与模型");
        ZH.put("notify.rulesSynced", "已写入 AI 规则：{0}");
        ZH.put("notify.rulesFail", "AI 规则写入失败：{0}");

        ZH.put("task.scan", "扫描 Markdown 文档");
        ZH.put("task.classify", "AI 智能分类");
        ZH.put("task.syncRules", "同步 AI 规则");

        ZH.put("chat.context", "上下文:");
        ZH.put("chat.noContext", "（无上下文文档）");
        ZH.put("chat.clear", "清空会话");
        // The leading space belongs to the stored value and is returned as is. The English entry
        // has the same leading space.
        ZH.put("chat.inputTitle", " 向 AI 提问（Ctrl+Enter 发送）");
        ZH.put("chat.send", "发送 ➤");
        ZH.put("chat.stop", "停止");
        ZH.put("chat.classify", "归类当前文档");
        ZH.put("chat.classify.tip", "让 AI 阅读当前上下文文档并自动归入类别");
        ZH.put("chat.you", "你");

        ZH.put("about.action", "关于 EasyMDAssistant");
        ZH.put("about.action.desc", "作者与联系方式");
        ZH.put("about.title", "关于 EasyMDAssistant");
        ZH.put("about.desc", "AI Markdown 文档助手：扫描、分类项目文档，并支持流式 AI 对话。");
        ZH.put("about.author", "作者");
        ZH.put("about.email", "邮箱");
        ZH.put("about.home", "主页");
        ZH.put("about.issues", "问题反馈");
        ZH.put("about.license", "许可证");

        ZH.put("chat.ai", "AI");
        ZH.put("chat.sys", "系统");
        // Two literals joined with + form a single constant string that ends in a blank line.
        ZH.put("chat.hint", "提示：在上方选择文档后提问；点「归类当前文档」可让 AI 自动分类。\n"
                + "文档上的右键菜单提供总结/翻译/润色等 AI 操作。\n\n");
        // These chat messages begin and end with line breaks, and t returns them unchanged, so
        // callers receive the spacing together with the text.
        ZH.put("chat.stopped", "\n（已停止）\n\n");
        ZH.put("chat.err", "\n[出错] {0}\n\n");
        ZH.put("chat.applied", "\n✔ 已归入分类：{0}\n\n");
        ZH.put("chat.unrecognized", "\n（未能从回复中识别出类别，未自动应用）\n\n");
        ZH.put("chat.classifyReq", "请求 AI 分类《{0}》…");
        ZH.put("chat.pickContext", "请先在上方选择一个上下文文档");
        ZH.put("chat.inputHint", "输入问题，Ctrl+Enter 发送…");

        // {0} and {1} appear here in that order. The English entry for the same key reverses them,
        // and f handles both because it substitutes by index.
        ZH.put("dlg.caption", "对 {0} 执行「{1}」，结果如下：");
        ZH.put("dlg.close", "关闭");
        ZH.put("dlg.copy", "复制结果");
        ZH.put("dlg.append", "追加到文档末尾");
        ZH.put("dlg.saveAs", "另存为新文档");
        ZH.put("dlg.stopGen", "停止生成");
        ZH.put("dlg.done", "\n（完成）\n");
        ZH.put("dlg.stopped", "\n（已停止生成）\n");
        ZH.put("dlg.empty", "当前没有可写入的结果");
        ZH.put("dlg.appended", "已追加到 {0}");
        ZH.put("dlg.saveFail", "保存失败：{0}");
        ZH.put("dlg.writeFail", "写入失败：{0}");
        // The trailing newline is part of the value, as it is in the other dlg entries that end
        // with one.
        ZH.put("dlg.notConfigured", "（尚未配置 AI：请到 Settings > Tools > EasyMDAssistant AI 配置后重试）\n");
        ZH.put("dlg.readFail", "(无法读取文档内容)");
        // Both languages use the same template, so this key gives matching output apart from the
        // arguments filled in.
        ZH.put("dlg.title", "AI {0} — {1}");

        // Names of the document operations; the texts differ between the two tables while the keys
        // match.
        ZH.put("op.summarize", "总结全文");
        ZH.put("op.translate", "翻译成英文");
        ZH.put("op.polish", "润色优化");
        ZH.put("op.outline", "生成大纲");
        ZH.put("op.todos", "提取待办");

        ZH.put("set.sectionAi", "AI 服务");
        ZH.put("set.sectionUi", "界面与扫描");
        ZH.put("set.sectionLib", "知识库目录");
        ZH.put("set.sectionRules", "项目 AI 规则");
        ZH.put("set.sectionMapping", "文件夹分类映射");
        ZH.put("set.provider", "服务商");
        ZH.put("set.providerOpenAi", "OpenAI 兼容 (chat/completions)");
        ZH.put("set.providerAnthropic", "Anthropic (messages)");
        ZH.put("set.baseUrl", "API 地址 (Base URL)");
        ZH.put("set.model", "模型 ID");
        ZH.put("set.apiKey", "API Key");
        ZH.put("set.maxTokens", "最大输出 Tokens");
        ZH.put("set.timeout", "请求超时（秒）");
        ZH.put("set.test", "测试连接");
        ZH.put("set.copyCurl", "复制 cURL");
        ZH.put("set.curlCopied", "已复制等价 cURL 命令：请在终端（Git Bash/PowerShell）粘贴运行——若 curl 通而插件不通请反馈，若 curl 也不通则是网络/配置问题");
        ZH.put("set.testing", "测试中…");
        ZH.put("set.testingUrl", "测试中… {0}");
        // Two placeholders: the text places {0} before "seconds" and {1} in parentheses after it.
        ZH.put("set.testTimeout", "失败：等待 {0} 秒超时（{1}）。请检查网络，或在 IDE 设置/环境变量(HTTPS_PROXY)中配置代理");
        // Each hint begins with a dash, so it reads as a suffix appended to another message rather
        // than as a sentence on its own.
        ZH.put("set.hint401", "—— API Key 无效或无权限，请核对 Key");
        ZH.put("set.hint404", "—— 接口路径不存在，请核对 Base URL（通常填到域名即可，如 https://api.deepseek.com；带版本号的地址请确认路径）");
        ZH.put("set.hint407", "—— 代理要求认证，暂不支持");
        ZH.put("set.hintTimeout", "—— 网络不通或需要代理：请配置 IDE 的 HTTP Proxy 或 HTTPS_PROXY 环境变量");
        ZH.put("set.hintDns", "—— 域名无法解析，请检查地址拼写或 DNS/代理");
        ZH.put("set.hintAnthropic", "提示：api.anthropic.com 国内通常无法直连；请把 Base URL 换成你的中转/镜像地址（如 cc switch 使用的本地或国内中转），或在 IDE 的 HTTP Proxy 中配置代理后重启");
        ZH.put("set.testOk", "连接成功，模型已响应：{0}");
        ZH.put("set.testFail", "失败：{0}");
        ZH.put("set.testFill", "请先填写 API Key 与模型 ID");
        ZH.put("set.lang", "界面语言");
        ZH.put("set.langAuto", "跟随 IDE");
        ZH.put("set.langHint", "切换语言后重新打开 EasyMDAssistant 工具窗口生效");
        ZH.put("set.aiDirs", "AI 工具目录（每行一个）");
        ZH.put("set.showAiDocs", "在文档树中显示 AI 工具目录的文档");
        ZH.put("set.chatCollapsed", "打开工具窗口时默认折叠对话区（仅保留提问输入框）");
        ZH.put("set.groupMode", "默认分组方式");

        // ZIP packing texts; zip.done takes two arguments, with {0} before the word for documents
        // and {1} after the arrow.
        ZH.put("zip.action", "打包成 ZIP…");
        ZH.put("zip.saveTitle", "打包文档");
        ZH.put("zip.saveDesc", "选择 ZIP 保存位置");
        ZH.put("zip.task", "打包 ZIP");
        ZH.put("zip.done", "已打包 {0} 个文档 → {1}");
        ZH.put("zip.fail", "打包失败：{0}");
        // The value is split across source lines but is still a single string literal.
        ZH.put("set.aiDirsHint",
                "扫描时默认过滤这些目录；勾选上方选项后会在「AI 工具文档」分组中显示。");
        ZH.put("set.libReq", "需求库目录名");
        ZH.put("set.libRes", "成果库目录名");
        ZH.put("set.libErr", "错误库目录名");
        ZH.put("set.libExa", "示例库目录名");
        ZH.put("set.autoCreateLibs", "同步 AI 规则时自动创建缺失的知识库目录");
        ZH.put("set.libHint", "四个知识库目录位于项目根目录下；清空名称即停用对应的库。");
        ZH.put("set.rulesTarget", "AI 规则文件（项目内路径）");
        ZH.put("set.ruleAvoid", "写入「避免」：引用错误库中的教训");
        ZH.put("set.ruleExample", "写入「优先参考」：生成代码优先参考示例库");
        ZH.put("set.ruleArchive", "写入「归档」：生成结果归档到成果库");
        ZH.put("set.ruleRead", "写入「需求」：开发前先阅读需求库");
        ZH.put("set.ruleExtra", "附加规则（追加到生成内容末尾）");
        ZH.put("set.mapping", "文件夹映射");
        ZH.put("set.mapDir", "目录前缀");
        ZH.put("set.mapCat", "类别");
        ZH.put("set.mapHint",
                "匹配规则：相对路径以前缀开头即命中，最长前缀优先；类别可填内置 10 类或自定义。");

        ZH.put("classify.badFormat", "模型返回格式不正确：{0}");
        // {0}/{1} appear as a pair. For example, f("classify.progress", 3, 10) gives "AI 分类中 3/10"
        // when Chinese is active.
        ZH.put("classify.progress", "AI 分类中 {0}/{1}");

        ZH.put("tb.ignore", "忽略此文档");
        ZH.put("notify.ignored", "已忽略《{0}》；可在 设置 → Tools → EasyMDAssistant AI → 忽略的文档 中还原");

        ZH.put("tree.moveTo", "分类到指定目录…");
        ZH.put("tree.moveTo.msg", "选择目标目录（文档将被移动到项目根目录下的对应文件夹）：");
        ZH.put("tree.moveTo.title", "分类到指定目录");
        // {0} is followed by a slash inside the text, so the argument passed for it should not
        // already end in one if a doubled slash is unwanted.
        ZH.put("notify.moved", "已移动到 {0}/ ：{1}");
        ZH.put("notify.moveFail", "移动失败：{0}");
        ZH.put("notify.alreadyThere", "《{0}》已在该目录下");

        ZH.put("chat.context.tip", "选择作为对话参考的文档：向 AI 提问时会携带该文档全文（最多 15000 字符）");
        ZH.put("chat.context.toggle", "折叠 / 展开上下文选择");
        ZH.put("chat.area.toggle", "折叠 / 展开对话区（上下文与对话记录）");
        ZH.put("chat.area.collapsedTitle", " 向 AI 提问（对话区已折叠）");

        // Settings texts for the category library and its global and per-project scope.
        ZH.put("set.sectionLibs", "目录库（类别，全局生效）");
        ZH.put("set.catName", "类别名");
        ZH.put("set.libReset", "恢复默认目录库");
        ZH.put("set.libScopeHint",
                "知识库目录为项目级配置（新项目默认沿用全局）；「保存为全局默认」后所有项目统一使用当前选择。");
        ZH.put("set.saveGlobal", "保存为全局默认（所有项目）");
        ZH.put("set.useGlobal", "恢复全局默认");
        ZH.put("set.disabled", "（未启用）");
        ZH.put("notify.globalSaved", "已保存为全局默认，所有项目将使用当前知识库目录");
        ZH.put("notify.globalRestored", "已恢复为全局默认（本项目）");

        // Labels for the ignored-documents settings section and its restore actions.
        ZH.put("set.sectionIgnore", "忽略的文档（当前项目）");
        ZH.put("set.ignorePath", "文档");
        ZH.put("set.ignoreTime", "忽略时间");
        ZH.put("set.restoreSel", "还原选中");
        ZH.put("set.restoreAll", "全部还原");
        ZH.put("set.ignoreHint", "被忽略的文档不会出现在扫描结果中；还原后点击工具栏「重新扫描」即可恢复显示。");

        // Provider hints, each shown as a single line of text.
        ZH.put("set.aiHint", "地址可只填到域名，自动拼接 /v1/chat/completions 或 /v1/messages。");
        ZH.put("set.hint.line1", "支持两种协议：OpenAI 兼容（OpenAI / DeepSeek / 智谱 GLM / OneAPI 等）与 Anthropic（Claude 官方或兼容网关）。");
        ZH.put("set.hint.line2", "地址示例：https://api.openai.com · https://api.deepseek.com · https://open.bigmodel.cn/api/paas/v4 · https://api.anthropic.com");

        // ---------- English ----------
        EN.put("tb.refresh", "Rescan");
        // English entries, keyed to match the Chinese ones. Any key left out here still shows its
        // Chinese text when English is active, through the fallback in t.
        EN.put("tb.refresh.desc", "Rescan all Markdown documents in the project");
        EN.put("tb.classify", "Classify");
        EN.put("tb.classify.desc", "Group documents by category");
        EN.put("classify.rule", "Rule-based classify (offline)");
        EN.put("classify.ai", "Classify with AI");
        EN.put("tb.showAiDocs", "Show AI tool docs");
        EN.put("tb.showAiDocs.desc", "Show or hide documents from AI tool dirs like .codex, .claude, .workbuddy");
        EN.put("tb.settings", "Settings");
        EN.put("tb.settings.desc", "AI service, libraries, AI rules and more");
        EN.put("tb.syncRules", "Sync AI rules");
        EN.put("tb.syncRules.desc", "Write library rules into the project AI rules file (e.g. AGENTS.md)");

        // English grouping labels; the keys mirror the Chinese group block.
        EN.put("group.label", "Group:");
        EN.put("group.dir", "By directory");
        EN.put("group.smart", "Smart category");
        EN.put("group.none", "Flat list");
        EN.put("group.date", "By date");
        EN.put("group.aiTool", "AI tool docs");
        EN.put("root.dir", "(project root)");

        EN.put("tree.open", "Open");
        EN.put("tree.category", "Classify");
        EN.put("tree.ruleThis", "Recognize with built-in rules");
        EN.put("tree.aiThis", "Classify this doc with AI");
        EN.put("tree.aiOps", "AI actions");
        EN.put("tree.ask", "Ask about this doc");
        EN.put("tree.copyPath", "Copy full path");

        // The notification templates keep the same placeholder indices as their Chinese
        // counterparts, so a single f call serves both languages.
        EN.put("notify.noMd", "No Markdown documents found in the project");
        EN.put("notify.cap", "Too many documents, only the first {0} loaded");
        EN.put("notify.ruleDone", "Rule-based classification done (offline); use \"Classify with AI\" for better results");
        EN.put("notify.ruleOne.hit", "\"{0}\" → {1}");
        EN.put("notify.ruleOne.miss", "Built-in rules could not recognize \"{0}\"");
        EN.put("notify.nothingToClassify", "Nothing to classify; scan first");
        EN.put("notify.classifyFail", "AI classification failed: {0}");
        EN.put("notify.needConfig", "Configure API key and model in Settings > Tools > EasyMDAssistant AI first");
        EN.put("notify.rulesSynced", "AI rules written to {0}");
        EN.put("notify.rulesFail", "Failed to write AI rules: {0}");

        EN.put("task.scan", "Scanning Markdown documents");
        EN.put("task.classify", "AI classification");
        EN.put("task.syncRules", "Syncing AI rules");

        EN.put("chat.context", "Context:");
        EN.put("chat.noContext", "(no context document)");
        EN.put("chat.clear", "Clear chat");
        EN.put("chat.inputTitle", " Ask AI (Ctrl+Enter to send)");
        EN.put("chat.send", "Send ➤");
        EN.put("chat.stop", "Stop");
        EN.put("chat.classify", "Categorize this doc");
        EN.put("chat.classify.tip", "Let AI read the context document and categorize it automatically");
        EN.put("chat.you", "You");

        EN.put("about.action", "About EasyMDAssistant");
        EN.put("about.action.desc", "Author & contact info");
        EN.put("about.title", "About EasyMDAssistant");
        EN.put("about.desc", "AI Markdown assistant: scan, classify and chat about your project docs.");
        EN.put("about.author", "Author");
        EN.put("about.email", "Email");
        EN.put("about.home", "Homepage");
        EN.put("about.issues", "Feedback");
        EN.put("about.license", "License");

        EN.put("chat.ai", "AI");
        EN.put("chat.sys", "System");
        // As in the Chinese hint, two literals joined with + form one constant ending in a blank
        // line.
        EN.put("chat.hint", "Tip: select a document above as context, then ask. \"Categorize this doc\" classifies it via AI.\n"
                + "Right-click a document for summarize / translate / polish actions.\n\n");
        EN.put("chat.stopped", "\n(stopped)\n\n");
        EN.put("chat.err", "\n[error] {0}\n\n");
        EN.put("chat.applied", "\n✔ Categorized as: {0}\n\n");
        EN.put("chat.unrecognized", "\n(could not recognize a category from the reply; not applied)\n\n");
        EN.put("chat.classifyReq", "Asking AI to categorize \"{0}\"…");
        EN.put("chat.pickContext", "Select a context document first");
        EN.put("chat.inputHint", "Type a question, Ctrl+Enter to send…");

        // The placeholder order is swapped relative to the Chinese template. f(key, a, b) still
        // puts a where {0} is and b where {1} is.
        EN.put("dlg.caption", "{1} — {0}. Result:");
        EN.put("dlg.close", "Close");
        EN.put("dlg.copy", "Copy");
        EN.put("dlg.append", "Append to document");
        EN.put("dlg.saveAs", "Save as new doc");
        EN.put("dlg.stopGen", "Stop generating");
        EN.put("dlg.done", "\n(done)\n");
        EN.put("dlg.stopped", "\n(generation stopped)\n");
        EN.put("dlg.empty", "Nothing to write yet");
        EN.put("dlg.appended", "Appended to {0}");
        EN.put("dlg.saveFail", "Save failed: {0}");
        EN.put("dlg.writeFail", "Write failed: {0}");
        EN.put("dlg.notConfigured", "(AI not configured: configure it in Settings > Tools > EasyMDAssistant AI)\n");
        EN.put("dlg.readFail", "(cannot read document)");
        // Identical to the Chinese value, so this title does not change with the language.
        EN.put("dlg.title", "AI {0} — {1}");

        EN.put("op.summarize", "Summarize");
        EN.put("op.translate", "Translate to English");
        EN.put("op.polish", "Polish");
        EN.put("op.outline", "Outline");
        EN.put("op.todos", "Extract TODOs");

        EN.put("set.sectionAi", "AI service");
        EN.put("set.sectionUi", "UI & scanning");
        EN.put("set.sectionLib", "Library directories");
        EN.put("set.sectionRules", "Project AI rules");
        EN.put("set.sectionMapping", "Folder category mappings");
        EN.put("set.provider", "Provider");
        EN.put("set.providerOpenAi", "OpenAI compatible (chat/completions)");
        EN.put("set.providerAnthropic", "Anthropic (messages)");
        EN.put("set.baseUrl", "API base URL");
        EN.put("set.model", "Model ID");
        EN.put("set.apiKey", "API key");
        EN.put("set.maxTokens", "Max output tokens");
        EN.put("set.timeout", "Timeout (seconds)");
        EN.put("set.test", "Test connection");
        EN.put("set.copyCurl", "Copy cURL");
        EN.put("set.curlCopied", "Equivalent cURL copied: run it in a terminal — if curl works but the plugin does not, report it; if curl fails too, it is a network/config issue");
        EN.put("set.testing", "Testing…");
        EN.put("set.testingUrl", "Testing… {0}");
        // Two placeholders, the same as the Chinese entry; {0} comes directly before "s".
        EN.put("set.testTimeout", "Failed: timed out after {0}s ({1}). Check the network or configure a proxy (IDE settings or HTTPS_PROXY)");
        EN.put("set.hint401", "— invalid or unauthorized API key");
        EN.put("set.hint404", "— endpoint path not found; check the base URL (domain only, e.g. https://api.deepseek.com)");
        EN.put("set.hint407", "— proxy authentication required (not supported yet)");
        EN.put("set.hintTimeout", "— network unreachable or a proxy is required (IDE HTTP Proxy or HTTPS_PROXY)");
        EN.put("set.hintDns", "— cannot resolve the host; check the address or DNS/proxy");
        EN.put("set.hintAnthropic", "Tip: api.anthropic.com is usually unreachable without a proxy in some regions; use your relay/mirror base URL (e.g. the local service used by cc switch) or configure the IDE HTTP proxy and restart");
        EN.put("set.testOk", "Connected, model replied: {0}");
        EN.put("set.testFail", "Failed: {0}");
        EN.put("set.testFill", "Fill in API key and model first");
        EN.put("set.lang", "UI language");
        EN.put("set.langAuto", "Follow IDE");
        EN.put("set.langHint", "Reopen the EasyMDAssistant tool window after changing the language");
        EN.put("set.aiDirs", "AI tool dirs (one per line)");
        EN.put("set.showAiDocs", "Show AI tool docs in the tree");
        EN.put("set.chatCollapsed", "Collapse the chat area by default (keep only the input box)");
        EN.put("set.groupMode", "Default grouping");

        EN.put("zip.action", "Pack into ZIP…");
        EN.put("zip.saveTitle", "Pack documents");
        EN.put("zip.saveDesc", "Choose where to save the ZIP");
        EN.put("zip.task", "Packing ZIP");
        // The argument order matches zip.done in the Chinese table: count first, then destination.
        EN.put("zip.done", "Packed {0} documents → {1}");
        EN.put("zip.fail", "Pack failed: {0}");
        EN.put("set.aiDirsHint",
                "These dirs are filtered while scanning; tick the option above to show them under \"AI tool docs\".");
        EN.put("set.libReq", "Requirement library dir");
        EN.put("set.libRes", "Result library dir");
        EN.put("set.libErr", "Error library dir");
        EN.put("set.libExa", "Example library dir");
        EN.put("set.autoCreateLibs", "Auto-create missing library dirs when syncing rules");
        EN.put("set.libHint", "The four library dirs live in the project root; clear a name to disable that library.");
        EN.put("set.rulesTarget", "AI rules file (project path)");
        EN.put("set.ruleAvoid", "Include \"Avoid\": lessons from the error library");
        EN.put("set.ruleExample", "Include \"Prefer\": reference the example library first");
        EN.put("set.ruleArchive", "Include \"Archive\": outputs go to the result library");
        EN.put("set.ruleRead", "Include \"Requirements\": read the requirement library first");
        EN.put("set.ruleExtra", "Extra rules (appended)");
        EN.put("set.mapping", "Folder mappings");
        EN.put("set.mapDir", "Directory prefix");
        EN.put("set.mapCat", "Category");
        EN.put("set.mapHint",
                "A path starting with the prefix matches; longest prefix wins. Category may be built-in or custom.");

        EN.put("classify.badFormat", "Unexpected model reply: {0}");
        // The same {0}/{1} pairing as the Chinese progress text. For example, 3 and 10 give "AI
        // classifying 3/10".
        EN.put("classify.progress", "AI classifying {0}/{1}");

        EN.put("tb.ignore", "Ignore this document");
        EN.put("notify.ignored", "Ignored \"{0}\"; restore it in Settings → Tools → EasyMDAssistant AI → Ignored documents");

        EN.put("tree.moveTo", "Move to category folder…");
        EN.put("tree.moveTo.msg", "Choose the target folder (the document will be moved under it in the project root):");
        EN.put("tree.moveTo.title", "Move to category folder");
        // The same two placeholders as the Chinese entry, with {0} again followed by a slash in
        // the text.
        EN.put("notify.moved", "Moved to {0}/ : {1}");
        EN.put("notify.moveFail", "Move failed: {0}");
        EN.put("notify.alreadyThere", "\"{0}\" is already in that folder");

        EN.put("chat.context.tip", "Pick the reference document for the conversation: its full text (up to 15000 chars) is sent to the AI");
        EN.put("chat.context.toggle", "Collapse / expand the context selector");
        EN.put("chat.area.toggle", "Collapse / expand the chat area (context and history)");
        EN.put("chat.area.collapsedTitle", " Ask AI (chat area collapsed)");

        EN.put("set.sectionLibs", "Category library (global)");
        EN.put("set.catName", "Category name");
        EN.put("set.libReset", "Reset to defaults");
        // Built from two literals joined with +; the space ending the first literal keeps the
        // sentences apart.
        EN.put("set.libScopeHint",
                "Knowledge dirs are per-project (new projects inherit the global defaults); "
                        + "\"Save as global default\" applies the current selection to all projects.");
        EN.put("set.saveGlobal", "Save as global default (all projects)");
        EN.put("set.useGlobal", "Restore global defaults");
        EN.put("set.disabled", "(disabled)");
        EN.put("notify.globalSaved", "Saved as global default; all projects will use these knowledge dirs");
        EN.put("notify.globalRestored", "Restored global defaults (this project)");

        EN.put("set.sectionIgnore", "Ignored documents (this project)");
        EN.put("set.ignorePath", "Document");
        EN.put("set.ignoreTime", "Ignored at");
        EN.put("set.restoreSel", "Restore selected");
        EN.put("set.restoreAll", "Restore all");
        EN.put("set.ignoreHint", "Ignored documents are excluded from scans; rescan after restoring.");

        // The last English group mirrors the last Chinese group key for key, which completes the
        // two parallel tables.
        EN.put("set.aiHint", "Base URL can be domain only; /v1/chat/completions or /v1/messages is appended automatically.");
        EN.put("set.hint.line1", "Providers: OpenAI-compatible (OpenAI / DeepSeek / GLM / OneAPI...) or Anthropic (Claude).");
        EN.put("set.hint.line2", "Examples: https://api.openai.com · https://api.deepseek.com · https://open.bigmodel.cn/api/paas/v4 · https://api.anthropic.com");
    }
}
