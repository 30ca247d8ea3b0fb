/*
 * Persists each project's classification results, keyed by file URL, and checks each cached
 * category against the file's modification stamp so that an edited file reads as unclassified. The
 * platform reads and writes the single State object through getState and loadState, and the other
 * instance methods work on that object. getIgnored and getKnowledgeOverrides re-create their map
 * if it is null after a load. Knowledge-base directories are resolved by combining the project
 * override map with the global AiSettings values. manualCategory is a stateless helper that picks
 * the longest directory key matching a relative path.
 */
package com.ixmelor.mdassistant.cat;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 分类结果的项目级持久化:保存到 md-assistant.xml。
 * 结果按文件 URL 索引,存工程级。
 * 同时用文件修改时间戳校验,有差异时返回 null,让该文件失效、重新分类。
 */
@com.intellij.openapi.components.State(name = "MdAssistantCategories", storages = @Storage("md-assistant.xml"))
public class CategoryService implements PersistentStateComponent<CategoryService.State> {

    /** 知识库角色键(req/exa/res/err)。 */
    public static final String ROLE_REQ = "req";
    public static final String ROLE_EXA = "exa";
    public static final String ROLE_RES = "res";
    public static final String ROLE_ERR = "err";

    /**
     * The platform serializes these public mutable maps; category and stamp share the same URL
     * keys and are written together by store.
     */
    public static class State {
        /** 文件 URL -> 类别 */
        public Map<String, String> category = new LinkedHashMap<>();
        /** 文件 URL -> 分类时刻的文件 modificationStamp,用于比对文件是否变化 */
        public Map<String, String> stamp = new LinkedHashMap<>();
        /** 手动忽略的文件 URL -> 忽略日期(yyyy-MM-dd HH:mm) */
        public Map<String, String> ignored = new LinkedHashMap<>();
        /** 知识库输出目录覆盖(角色key -> 目录相对路径)。无该 key 用全局 AiSettings,空串=根目录 */
        public Map<String, String> knowledgeOverrides = new LinkedHashMap<>();
    }

    /**
     * loadState replaces this object as a whole, so a State reference kept from before a load no
     * longer affects what gets saved.
     */
    private State state = new State();

    public static CategoryService getInstance(@NotNull Project project) {
        return project.getService(CategoryService.class);
    }

    @Override
    public @Nullable State getState() {
        return state;
    }

    @Override
    public void loadState(@NotNull State s) {
        this.state = s;
    }

    /** 取文件缓存的类别;若文件已变更(stamp 不同)或无记录,返回 null 表示需要重新分类 */
    public @Nullable String categoryOf(@NotNull VirtualFile file) {
        String url = file.getUrl();
        String v = state.category.get(url);
        if (v == null) return null;
        String saved = state.stamp.get(url);
        // A missing stamp leaves the cached category valid, and only a recorded stamp that differs
        // invalidates it, e.g. saved "12" against current 13. The stale entry stays in both maps
        // until store overwrites it.
        if (saved != null && !saved.equals(String.valueOf(file.getModificationStamp()))) {
            return null; // 文件变了,缓存失效
        }
        return v;
    }

    public void store(@NotNull VirtualFile file, @NotNull String category) {
        String url = file.getUrl();
        state.category.put(url, category);
        // The stamp is stored as a decimal string so that categoryOf can compare it by plain
        // string equality.
        state.stamp.put(url, String.valueOf(file.getModificationStamp()));
    }

    /** 已忽略文件 URL -> 忽略日期(保序) */
    public Map<String, String> getIgnored() {
        if (state.ignored == null) state.ignored = new LinkedHashMap<>();
        return state.ignored;
    }

    /** 将本地文件加入忽略列表(记录当前时间) */
    public void ignore(@NotNull VirtualFile file) {
        // The minute-precision date is a label only; ignoring a file again overwrites its date but
        // keeps its original position in the LinkedHashMap.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        getIgnored().put(file.getUrl(), date);
    }

    /** 从忽略列表移除 */
    public void unignore(@NotNull String url) {
        // Takes the stored URL string rather than a VirtualFile, so an entry can be removed
        // without resolving its file.
        getIgnored().remove(url);
    }

    public void clearIgnored() {
        getIgnored().clear();
    }

    /** 知识库输出目录覆盖(角色key->相对路径)。读时缺省,解析见 effective() */
    public Map<String, String> getKnowledgeOverrides() {
        if (state.knowledgeOverrides == null) state.knowledgeOverrides = new LinkedHashMap<>();
        return state.knowledgeOverrides;
    }

    public void setKnowledgeOverrides(Map<String, String> m) {
        // Keeps the caller's map itself rather than a copy, so later changes to it affect
        // resolution. Null resets to an empty map, which makes every role fall back to the global
        // setting.
        state.knowledgeOverrides = (m == null) ? new LinkedHashMap<>() : m;
    }

    /**
     * 知识库某角色的生效目录:有工程覆盖 key 用之(空串=根目录),否则用全局设置值。
     */
    private String effective(String role, String globalDefault) {
        Map<String, String> ov = getKnowledgeOverrides();
        // containsKey separates an explicit override from an absent key. A null or empty value
        // both mean the knowledge root, e.g. {"req": ""} yields "" even when the global
        // requirement directory is set.
        if (ov.containsKey(role)) return ov.get(role) == null ? "" : ov.get(role);
        return globalDefault == null ? "" : globalDefault;
    }

    /**
     * 生效的四个知识库相对目录 [req, exa, res, err]:工程覆盖(空串=知识库根)优先,
     * 否则用全局 AiSettings 角色目录。
     */
    public static String[] effectiveKnowledgeDirs(@NotNull Project project) {
        // Positions follow the role order, so index 0 is always req and index 3 always err.
        AiSettings s = AiSettings.getInstance();
        CategoryService cs = getInstance(project);
        return new String[]{
                cs.effective(ROLE_REQ, s.getLibRequirement()),
                cs.effective(ROLE_EXA, s.getLibExample()),
                cs.effective(ROLE_RES, s.getLibResult()),
                cs.effective(ROLE_ERR, s.getLibError())
        };
    }

    /**
     * 手工映射优先:取该文件路径被某条手工条目命中的类别;多条命中取路径最具体(最长)的一条。
     * 条目的目录键规整成无前导 "./"、无尾斜杠后,与文件相对路径比较是否"精确命中"
     * 或"位于该目录之下"。
     */
    public static @Nullable String manualCategory(@NotNull String relativePath,
                                                  @Nullable Map<String, String> mapping) {
        if (mapping == null || mapping.isEmpty()) return null;
        String best = null;
        String bestKey = null;
        for (String key : mapping.keySet()) {
            // Null keys become empty after normalizing and are skipped, as are keys made only of
            // "./" and "/".
            String k = key == null ? "" : key.trim();
            while (k.startsWith("./")) k = k.substring(2);
            while (k.endsWith("/")) k = k.substring(0, k.length() - 1);
            if (k.isEmpty()) continue;
            // Appending "/" enforces a path-segment boundary: key "docs" matches "docs" and
            // "docs/a.md" but not "docsx/a.md".
            boolean match = relativePath.equals(k) || relativePath.startsWith(k + "/");
            if (!match) continue;
            // Because the comparison is a strict >, the first key in map order wins among equally
            // long normalized keys, e.g. "./docs" against "docs/". For "docs/api/x.md", the key
            // "docs/api" beats "docs" because it is longer.
            if (best == null || k.length() > best.length()) {
                best = k;
                bestKey = key;
            }
        }
        // The lookup uses the key as stored, so "./docs/" finds its own category.
        return best == null ? null : mapping.get(bestKey);
    }
}
