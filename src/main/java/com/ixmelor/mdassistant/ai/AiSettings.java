/*
 * Holds the application-wide AI settings, which the IDE saves as XML through the
 * PersistentStateComponent contract. The API key is kept apart in the IDE password store, which is
 * reached by reflection. A single mutable State object carries every setting: loadState swaps it
 * in and getState hands it back for saving. Getters turn null, blank or out-of-range values into
 * defaults, and most setters trim or clamp before storing. The key is read from the password store
 * first, and falls back to a plain State field when the store is unreachable or returns nothing.
 */
package com.ixmelor.mdassistant.ai;

import com.ixmelor.mdassistant.cat.AiClassifier;
import com.ixmelor.mdassistant.util.I18n;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 应用级 AI 配置（持久化配置放 XML，API Key 机密单独放入系统密码库）。
 */
@com.intellij.openapi.components.State(name = "MdAssistantAiSettings", storages = @Storage("md-assistant.xml"))
public class AiSettings implements PersistentStateComponent<AiSettings.State> {

    /** AI 工具目录的默认值（可在设置里修改） */
    public static final String DEFAULT_AI_TOOL_DIRS = String.join("\n", Arrays.asList(
            ".codex", ".workbuddy", ".claude", ".claude-code", ".cursor", ".aider",
            ".continue", ".copilot", ".github-copilot", ".windsurf", ".codeium",
            ".tabnine", ".cody", ".gemini", ".qwen", ".kiro", ".trae", ".augment",
            ".augment-guidelines", ".cline", ".roo", ".goose", ".openai", ".anthropic",
            ".zcode", ".openhands", ".devin", ".avante", ".spec-story", "specstory", "memory-bank"));

    /**
     * The public fields with initialisers are what gets serialised; a freshly constructed State
     * carries these defaults until loadState replaces it with the instance read from
     * md-assistant.xml.
     */
    public static class State {
        public String provider = AiConfig.PROVIDER_OPENAI; // openai | anthropic
        public String baseUrl = "";             // 留空用官方默认
        public String model = "";
        public int maxTokens = 2048;
        public int timeoutSeconds = 120;
        /**
         * Emptied whenever setApiKey succeeds in writing to the password store; it keeps the
         * trimmed key only when both password-store routes fail.
         */
        public String fallbackApiKey = "";      // 密码库不可用时的兜底存储
        public String aiToolDirsText = DEFAULT_AI_TOOL_DIRS; // AI 工具目录（换行分隔）
        public boolean showAiToolDocs = false;  // 显示 AI 工具目录内的文档
        /**
         * A loaded state may leave this null, so getDirMapping recreates it on demand.
         */
        public Map<String, String> dirMapping = new LinkedHashMap<>(); // 目录映射
        public String uiLanguage = I18n.LANG_AUTO; // 界面语言，默认 auto
        /** 知识库分类列表，默认取 AiClassifier.CATEGORIES */
        public List<String> categories = new ArrayList<>(AiClassifier.CATEGORIES);
        // 各分类对应的库名
        public String libRequirement = "需求库";
        public String libResult = "成果库";
        public String libError = "错误库";
        public String libExample = "示例库";
        public String aiRulesTarget = "AGENTS.md";   // 规则写入的目标文件名
        public boolean ruleAvoidError = true;       // 避错：检查错误库
        public boolean rulePreferExample = true;     // 参考示例库
        public boolean ruleArchiveResult = true;     // 归档成果
        public boolean ruleReadRequirement = true;   // 读取需求库
        public String ruleExtra = "";                // 用户自定义附加规则
        public boolean autoCreateLibDirs = true;     // 自动创建库目录
        public boolean chatAreaCollapsed = false;    // 对话区是否折叠
        /**
         * Both the getter and the setter force values outside 0..3 back to 0.
         */
        public int defaultGroupMode = 0;             // 默认分组方式（0..3）
    }

    /**
     * Looks up the application-level service, so every caller shares the one instance the platform
     * manages.
     */
    public static AiSettings getInstance() {
        return ApplicationManager.getApplication().getService(AiSettings.class);
    }

    /**
     * loadState replaces this reference, so a State object held elsewhere across a load would be
     * the stale one.
     */
    private State state = new State();

    @Nullable @Override public State getState() { return state; }
    /**
     * Keeps the given object itself, so later setters write straight into the instance the
     * platform supplied.
     */
    @Override public void loadState(@NotNull State state) { this.state = state; }

    // ===== 非机密 =====
    public String getProvider() { return state.provider == null || state.provider.isEmpty() ? AiConfig.PROVIDER_OPENAI : state.provider; }
    public String getBaseUrl() { return state.baseUrl == null ? "" : state.baseUrl.trim(); }
    public String getModel() { return state.model == null ? "" : state.model.trim(); }
    /**
     * setMaxTokens stores the raw value, so after setMaxTokens(-5) this returns 2048; the timeout
     * works the same way with 120.
     */
    public int getMaxTokens() { return state.maxTokens <= 0 ? 2048 : state.maxTokens; }
    public int getTimeoutSeconds() { return state.timeoutSeconds <= 0 ? 120 : state.timeoutSeconds; }

    public void setProvider(String p) { state.provider = p; }
    public void setBaseUrl(String u) { state.baseUrl = u == null ? "" : u.trim(); }
    public void setModel(String m) { state.model = m == null ? "" : m.trim(); }
    public void setMaxTokens(int n) { state.maxTokens = n; }
    public void setTimeoutSeconds(int n) { state.timeoutSeconds = n; }

    // ===== 机密：API Key =====
    public String getApiKey() {
        // Returns null only when neither password API could be used, and "" when no entry exists;
        // in both cases the plain fallback field is used.
        String pwd = readFromPasswordSafe();
        if (pwd != null && !pwd.isEmpty()) return pwd;
        return state.fallbackApiKey == null ? "" : state.fallbackApiKey;
    }

    public void setApiKey(String key) {
        String v = key == null ? "" : key.trim();
        // An empty key still goes to the store: the newer API receives null credentials, which
        // clears the entry, and the older API stores "".
        boolean stored = writeToPasswordSafe(v);
        if (stored) {
            state.fallbackApiKey = ""; // 已入库，不在 XML 留明文
        } else {
            state.fallbackApiKey = v;  // 密码库不可用，兜底明文（仍可用）
        }
    }

    /**
     * The newer API identifies the entry by CRED_SERVICE plus CRED_USER, while the older API uses
     * CRED_KEY, so the two routes address separate entries.
     */
    private static final String CRED_SERVICE = "com.ixmelor.mdassistant";
    private static final String CRED_USER = "api_key";
    private static final String CRED_KEY = "MD Assistant API Key";

    /**
     * Tries the credentialStore API first and the older passwordSafe API if anything in that path
     * throws; the result is the stored password, "" when nothing is stored, or null when both
     * routes fail.
     */
    private static String readFromPasswordSafe() {
        try {
            // 新版 API：
            Class<?> ps = Class.forName("com.intellij.credentialStore.PasswordSafe");
            Object instance = ps.getMethod("getInstance").invoke(null);
            Class<?> caClass = Class.forName("com.intellij.credentialStore.CredentialAttributes");
            Object attrs = caClass.getConstructor(String.class, String.class)
                    .newInstance(CRED_SERVICE, CRED_USER);
            Object creds = ps.getMethod("get", caClass).invoke(instance, attrs);
            // A null credentials object means no entry exists for these attributes.
            if (creds == null) return "";
            String pw = (String) creds.getClass().getMethod("getPasswordAsString").invoke(creds);
            return pw == null ? "" : pw;
        } catch (Throwable e) {
            // 回退到旧 API
            try {
                // The older API takes a project (passed as null), a requestor class and a key
                // string.
                Class<?> ps = Class.forName("com.intellij.ide.passwordSafe.PasswordSafe");
                Object instance = ps.getMethod("getInstance").invoke(null);
                Object pw = ps.getMethod("getPassword",
                        Class.forName("com.intellij.openapi.project.Project"), Class.class, String.class)
                        .invoke(instance, null, AiSettings.class, CRED_KEY);
                return pw == null ? "" : pw.toString();
            } catch (Throwable e2) {
                // Returning null rather than "" tells getApiKey that the store is unreachable, not
                // merely empty.
                return null;
            }
        }
    }

    /**
     * Returns true as soon as either route accepts the write, and false only when both throw.
     */
    private static boolean writeToPasswordSafe(String value) {
        try {
            Class<?> ps = Class.forName("com.intellij.credentialStore.PasswordSafe");
            Object instance = ps.getMethod("getInstance").invoke(null);
            Class<?> caClass = Class.forName("com.intellij.credentialStore.CredentialAttributes");
            Class<?> credClass = Class.forName("com.intellij.credentialStore.Credentials");
            Object attrs = caClass.getConstructor(String.class, String.class)
                    .newInstance(CRED_SERVICE, CRED_USER);
            // 空 value：用 null 清除
            Object creds = value.isEmpty() ? null
                    : credClass.getConstructor(String.class, String.class)
                    .newInstance(CRED_USER, value);
            // When value is empty, creds is null here, so the call removes the stored entry.
            ps.getMethod("set", caClass, credClass).invoke(instance, attrs, creds);
            return true;
        } catch (Throwable e) {
            try {
                Class<?> ps = Class.forName("com.intellij.ide.passwordSafe.PasswordSafe");
                Object instance = ps.getMethod("getInstance").invoke(null);
                ps.getMethod("storePassword",
                        Class.forName("com.intellij.openapi.project.Project"), Class.class, String.class, String.class)
                        .invoke(instance, null, AiSettings.class, CRED_KEY, value);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Requires a non-empty key and a non-blank model; a base URL is not needed because
     * effectiveBaseUrl supplies a default.
     */
    public boolean isConfigured() {
        return !getApiKey().isEmpty() && !getModel().isEmpty();
    }

    /** AI 工具目录集合（去空白、去重，按换行分隔） */
    @NotNull
    public Set<String> getAiToolDirs() {
        // Example: "  .codex\n\n.cursor\r\n.codex " yields {.codex, .cursor}. trim removes the \r,
        // blank lines are skipped, and the set drops the repeat while keeping first-seen order.
        Set<String> dirs = new LinkedHashSet<>();
        String text = state.aiToolDirsText == null ? "" : state.aiToolDirsText;
        for (String line : text.split("\n")) {
            String t = line.trim();
            if (!t.isEmpty()) dirs.add(t);
        }
        return dirs;
    }

    /**
     * Returns the raw text unparsed, for the settings editor; getAiToolDirs is the parsed form.
     */
    @NotNull public String getAiToolDirsText() { return state.aiToolDirsText == null ? "" : state.aiToolDirsText; }
    public void setAiToolDirsText(@Nullable String text) { state.aiToolDirsText = text == null ? "" : text; }

    public boolean isShowAiToolDocs() { return state.showAiToolDocs; }
    public void setShowAiToolDocs(boolean v) { state.showAiToolDocs = v; }

    @NotNull
    public Map<String, String> getDirMapping() {
        // Returns the live map, so a caller's edits go straight into the persisted state.
        if (state.dirMapping == null) state.dirMapping = new LinkedHashMap<>();
        return state.dirMapping;
    }

    /**
     * Stores the caller's map itself, not a copy.
     */
    public void setDirMapping(@NotNull Map<String, String> mapping) {
        state.dirMapping = mapping;
    }

    @NotNull
    public String getUiLanguage() {
        // A null value, for example from an older saved file, reads as LANG_AUTO.
        return state.uiLanguage == null ? I18n.LANG_AUTO : state.uiLanguage;
    }

    public void setUiLanguage(@Nullable String lang) {
        state.uiLanguage = lang == null ? I18n.LANG_AUTO : lang;
    }

    /**
     * Library names are trimmed on both read and write, but an empty name stays empty, with no
     * fallback to the initial names. For example, setLibError("  x ") stores "x".
     */
    @NotNull public String getLibRequirement() { return safe(state.libRequirement); }
    public void setLibRequirement(String v) { state.libRequirement = v == null ? "" : v.trim(); }
    @NotNull public String getLibResult() { return safe(state.libResult); }
    public void setLibResult(String v) { state.libResult = v == null ? "" : v.trim(); }
    @NotNull public String getLibError() { return safe(state.libError); }
    public void setLibError(String v) { state.libError = v == null ? "" : v.trim(); }
    @NotNull public String getLibExample() { return safe(state.libExample); }
    public void setLibExample(String v) { state.libExample = v == null ? "" : v.trim(); }
    /** 分类列表（保证非 null；为空则用默认） */
    @NotNull
    public List<String> getCategories() {
        // A null or empty stored list yields AiClassifier.CATEGORIES itself; otherwise the live
        // stored list is returned.
        return (state.categories == null || state.categories.isEmpty())
                ? AiClassifier.CATEGORIES
                : state.categories;
    }
    /**
     * Stores a copy of the input. Null resets the list to a copy of the defaults, while an empty
     * list is stored as-is and reported as the defaults by getCategories.
     */
    public void setCategories(@Nullable List<String> categories) {
        state.categories = categories == null
                ? new ArrayList<>(AiClassifier.CATEGORIES)
                : new ArrayList<>(categories);
    }
    /** 规则写入目标文件名（为空时用 AGENTS.md） */
    @NotNull
    public String getAiRulesTarget() {
        // A blank value such as "   " trims to "" and yields AGENTS.md.
        String v = state.aiRulesTarget == null ? "" : state.aiRulesTarget.trim();
        return v.isEmpty() ? "AGENTS.md" : v;
    }
    public void setAiRulesTarget(String v) { state.aiRulesTarget = v == null ? "" : v.trim(); }

    public boolean isRuleAvoidError() { return state.ruleAvoidError; }
    public void setRuleAvoidError(boolean v) { state.ruleAvoidError = v; }
    public boolean isRulePreferExample() { return state.rulePreferExample; }
    public void setRulePreferExample(boolean v) { state.rulePreferExample = v; }
    public boolean isRuleArchiveResult() { return state.ruleArchiveResult; }
    public void setRuleArchiveResult(boolean v) { state.ruleArchiveResult = v; }
    public boolean isRuleReadRequirement() { return state.ruleReadRequirement; }
    public void setRuleReadRequirement(boolean v) { state.ruleReadRequirement = v; }
    /** 用户自定义的附加规则（可留空） */
    @NotNull public String getRuleExtra() { return state.ruleExtra == null ? "" : state.ruleExtra; }
    /**
     * Stored untrimmed, unlike the library names, so the user's whitespace and line breaks are
     * kept.
     */
    public void setRuleExtra(String v) { state.ruleExtra = v == null ? "" : v; }

    public boolean isAutoCreateLibDirs() { return state.autoCreateLibDirs; }
    public void setAutoCreateLibDirs(boolean v) { state.autoCreateLibDirs = v; }
    public boolean isChatAreaCollapsed() { return state.chatAreaCollapsed; }
    public void setChatAreaCollapsed(boolean v) { state.chatAreaCollapsed = v; }
    /** 默认分组方式，超出 0..3 时回落为 0 */
    public int getDefaultGroupMode() { return state.defaultGroupMode >= 0 && state.defaultGroupMode <= 3 ? state.defaultGroupMode : 0; }
    /**
     * Out-of-range input becomes 0, not the nearest bound, so setDefaultGroupMode(5) stores 0.
     */
    public void setDefaultGroupMode(int v) { state.defaultGroupMode = v >= 0 && v <= 3 ? v : 0; }

    /**
     * Shared null-to-empty and trim helper for the library-name getters.
     */
    private static String safe(String v) { return v == null ? "" : v.trim(); }

    /** 最终实际请求地址（根据 provider 补默认） */
    public String effectiveBaseUrl(String provider) {
        // A non-blank configured base URL wins whatever the provider. Otherwise anthropic maps to
        // the Anthropic host, and every other provider value, including unknown ones, maps to the
        // OpenAI host.
        if (!getBaseUrl().isEmpty()) return getBaseUrl();
        return AiConfig.PROVIDER_ANTHROPIC.equals(provider) ? "https://api.anthropic.com" : "https://api.openai.com";
    }
}
