package com.ixmelor.mdassistant.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 轻量 JSON 工具：解析为 Map / List / String / Number / Boolean，序列化请求体。解析与序列化交给 Gson。
 */
public final class Json {

    /** 严格模式：非法 JSON 抛出 RuntimeException（JsonSyntaxException）。 */
    private static final Gson GSON = new GsonBuilder()
            .setStrictness(Strictness.STRICT)
            .disableHtmlEscaping()
            .create();

    private Json() {
    }

    /** 解析 JSON 文本：对象为 Map&lt;String,Object&gt;，数组为 List&lt;Object&gt;；非法文本抛 RuntimeException。 */
    @Nullable
    public static Object parse(String text) {
        // Gson maps a JSON object to a Map, an array to a List and every number to a Double when
        // the target is Object. A JSON null literal yields null.
        return GSON.fromJson(text, Object.class);
    }

    /** 把 Map / List / String / Number / Boolean 组成的值写成 JSON 文本。 */
    public static String write(Object value) {
        return GSON.toJson(value);
    }

    /** 是对象则返回 Map，否则 null。 */
    @SuppressWarnings("unchecked")
    @Nullable
    public static Map<String, Object> asMap(@Nullable Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** 是数组则返回 List，否则 null。 */
    @SuppressWarnings("unchecked")
    @Nullable
    public static List<Object> asList(@Nullable Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /** 是字符串则返回它，否则 null。 */
    @Nullable
    public static String str(@Nullable Object value) {
        return value instanceof String ? (String) value : null;
    }

    /** 取对象中 key 对应的字符串；map 为 null 或值不是字符串时返回 null。 */
    @Nullable
    public static String getStr(@Nullable Map<String, Object> map, String key) {
        return map == null ? null : str(map.get(key));
    }

    /** 取对象中 key 对应的整数（1 与 1.0 均得 1）；缺失或不是数字时返回 def。 */
    public static int getInt(@Nullable Map<String, Object> map, String key, int def) {
        Object v = map == null ? null : map.get(key);
        // Numbers arrive as Double, so intValue truncates. For example, 1.0 gives 1 and 2.9 gives
        // 2.
        return v instanceof Number ? ((Number) v).intValue() : def;
    }
}
