/*
 * Sends chat requests to an OpenAI-compatible or Anthropic endpoint chosen by AiConfig, over a
 * plain HttpURLConnection routed through ProxyResolver. chat and chatSync both go through perform,
 * which checks the config, builds the URL and JSON body, opens the connection, and then either
 * parses server-sent event lines into deltas or reads one JSON response. The connection and a
 * cancelled flag are volatile state shared with cancel, which another thread can call to break a
 * blocking read. Static test, describeTarget and toCurl reuse the same URL rules for diagnostics.
 */
package com.ixmelor.mdassistant.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 多提供商 AI 客户端：基于 HttpURLConnection，支持 OpenAI 兼容协议与 Anthropic Messages 协议的流式(SSE)/非流式调用。
 * 回调在调用线程中执行，UI 层需自行 invokeLater。
 */
public final class AiClient {

    /**
     * Matches a trailing version segment case-insensitively, such as /v1, /V2 or /v1beta, so URL
     * building does not add a second /v1.
     */
    private static final Pattern VERSION_SUFFIX = Pattern.compile("(?i)/v\\d+[a-z]*$");

    private final AiConfig config;
    /**
     * Volatile because cancel reads it from another thread; it is set only while perform has a
     * request open and cleared in its finally block.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set only by cancel and never reset in this class, so it applies to every later call on the
     * same instance.
     */
    private volatile boolean cancelled;

    /** 一条对话消息（role: user / assistant）。 */
    public static final class Msg {
        public final String role;
        public final String content;

        public Msg(@NotNull String role, @NotNull String content) {
            this.role = role;
            this.content = content;
        }
    }

    /** 流式/非流式回调（流式：onDelta逐段；结束：onSuccess(全文) 或 onError）。 */
    public interface Callback {
        void onDelta(String text);
        void onSuccess(String fullText);
        void onError(String message);
    }

    public AiClient(@NotNull AiConfig config) {
        this.config = config;
    }

    /** 取消当前请求（主动断开连接，可打断阻塞读流）。 */
    public void cancel() {
        // The flag is set before disconnecting so that the exception the aborted read then throws
        // inside perform is treated as a cancellation and not reported.
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    /** 发送对话（异步回调，建议在后台线程/任务中调用）。 */
    public void chat(@Nullable String system, @NotNull List<Msg> messages, @NotNull Callback cb) {
        // Streaming mode: deltas reach cb on the calling thread as they arrive, and the call
        // blocks until the stream ends.
        perform(system, messages, true, cb);
    }

    /** 发送对话（同步，返回完整文本；失败抛 AiException）。 */
    @NotNull
    public String chatSync(@Nullable String system, @NotNull List<Msg> messages) {
        // With no callback, perform rethrows failures as AiException unless the client was
        // cancelled, in which case it returns an empty string.
        return perform(system, messages, false, null);
    }

    /**
     * 探测配置是否可用（OpenAI 兼容 / Anthropic）：最小化请求确认 URL / Key / 模型 ID 是否正确。
     * 返回人类可读结果摘要，失败抛 AiException。
     */
    @NotNull
    public static String test(@NotNull AiConfig cfg) {
        // Caps output at 16 tokens and the timeout at 30 seconds; maxTokens 0 becomes 16 and 4
        // stays 4, though buildBody raises any sent limit below 16 back to 16.
        AiConfig small = new AiConfig(cfg.provider, cfg.baseUrl, cfg.model, cfg.apiKey,
                Math.min(cfg.maxTokens > 0 ? cfg.maxTokens : 16, 16), 30);
        AiClient client = new AiClient(small);
        String reply = client.chatSync("You are a connectivity probe. Reply with exactly: OK",
                Collections.singletonList(new Msg("user", "ping")));
        // Any failure, including a non-2xx status or unparsable reply, surfaces as an AiException
        // from chatSync, so reaching here means the endpoint answered.
        return "连接成功，模型已响应：" + (reply.isEmpty() ? "OK" : reply.trim());
    }

    /** 描述当前调用目标（供诊断展示）：URL、协议与代理情况。 */
    @NotNull
    public static String describeTarget(@NotNull AiConfig cfg) {
        // Uses the same URL rules as perform, so the diagnostic shows the endpoint a real request
        // would hit.
        String url = cfg.isAnthropic() ? anthropicUrl(cfg.effectiveBaseUrl()) : openAiUrl(cfg.effectiveBaseUrl());
        return "POST " + url + " [" + (cfg.isAnthropic() ? "anthropic" : "openai")
                + ", " + ProxyResolver.describe(url) + "]";
    }

    /**
     * 生成等效 curl 命令（供复制），便于用户在终端中排查代理、证书、客户端侧问题。
     * 复制后在 Git Bash / PowerShell 中运行。
     */
    @NotNull
    public static String toCurl(@NotNull AiConfig cfg) {
        String url = cfg.isAnthropic() ? anthropicUrl(cfg.effectiveBaseUrl()) : openAiUrl(cfg.effectiveBaseUrl());
        StringBuilder sb = new StringBuilder();
        sb.append("# EasyMDAssistant 探测命令（Git Bash / PowerShell 运行；超时可加 --proxy http://127.0.0.1:端口）\n");
        sb.append("curl -sS -X POST \"").append(url).append('"')
                .append(" -H \"Content-Type: application/json\"");
        if (cfg.isAnthropic()) {
            sb.append(" -H \"x-api-key: ").append(cfg.apiKey).append('"')
                    .append(" -H \"anthropic-version: 2023-06-01\"");
        } else {
            sb.append(" -H \"Authorization: Bearer ").append(cfg.apiKey).append('"');
        }
        // The JSON is escaped for a double-quoted shell argument and always sends max_tokens 16
        // with one user message, ping, whatever the configured limit or model.
        sb.append(" -d \"{\\\"model\\\":\\\"").append(cfg.model)
                .append("\\\",\\\"max_tokens\\\":16,\\\"messages\\\":[{\\\"role\\\":\\\"user\\\",\\\"content\\\":\\\"ping\\\"}]}\"");
        return sb.toString();
    }

    @NotNull
    private String perform(@Nullable String system, @NotNull List<Msg> messages, boolean stream, @Nullable Callback cb) {
        // An incomplete config is reported to the callback and also thrown, so chat callers see
        // both onError and an AiException.
        if (!config.isComplete()) {
            String err = "AI 未配置完整（需要 API Key 和模型 ID）";
            if (cb != null) cb.onError(err);
            throw new AiException(err);
        }
        try {
            String url = config.isAnthropic() ? anthropicUrl(config.effectiveBaseUrl()) : openAiUrl(config.effectiveBaseUrl());
            String body = buildBody(system, messages, stream);
            // 自管 HttpURLConnection：支持代理、超时与流式取消（cancel 时断开连接）。
            connection = open(url, body, config);
            HttpURLConnection conn = connection;
            int code = conn.getResponseCode();
            // Any non-2xx status becomes an AiException carrying the error body,
            // whitespace-collapsed and cut to 600 characters by shorten.
            if (code < 200 || code >= 300) {
                String errText = readAll(conn.getErrorStream());
                throw new AiException("HTTP " + code + " " + shorten(errText, 600));
            }
            // 组装回复文本（流式逐段解析，并把增量推送给回调，以便 UI 流式展示）
            StringBuilder full = new StringBuilder();
            if (stream) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A cancel that lands between lines stops reading here; one that lands
                        // during readLine surfaces as an exception handled below.
                        if (cancelled) break;
                        line = line.trim();
                        // Only data: lines carry payloads; blank separators, event: lines and
                        // comments are skipped.
                        if (line.isEmpty() || !line.startsWith("data:")) continue;
                        String payload = line.substring("data:".length()).trim();
                        if ("[DONE]".equals(payload)) break;
                        Object chunk;
                        try {
                            // A payload that is not valid JSON is dropped and reading continues
                            // with the next line.
                            chunk = Json.parse(payload);
                        } catch (RuntimeException ignored) {
                            continue;
                        }
                        if (config.isAnthropic()) {
                            // Anthropic SSE 是命名事件：顶层 error 抛出错误，message_stop 结束流；
                            // 其余无正文的生命周期事件（如 message_start）由 extractText 返回 null 而跳过。
                            Map<String, Object> m = Json.asMap(chunk);
                            String type = Json.getStr(m, "type");
                            if ("error".equals(type)) {
                                Map<String, Object> errMap = m == null ? null : Json.asMap(m.get("error"));
                                // An error that arrives inside a 200 stream becomes an AiException
                                // here, so it reaches the same handler as HTTP failures.
                                throw new AiException("API 错误：" + (errMap == null ? payload : Json.getStr(errMap, "message")));
                            }
                            if ("message_stop".equals(type)) break;
                        }
                        String delta = extractText(chunk, config.isAnthropic());
                        if (delta != null && !delta.isEmpty()) {
                            full.append(delta);
                            if (cb != null) cb.onDelta(delta);
                        }
                    }
                }
            } else {
                String respText = readAll(conn.getInputStream());
                Object resp = Json.parse(respText);
                String text = extractText(resp, config.isAnthropic());
                if (text != null) full.append(text);
            }
            // After a cancel the partial text is returned without calling onSuccess.
            if (!cancelled) {
                if (cb != null) cb.onSuccess(full.toString());
                return full.toString();
            }
            return full.toString();
        } catch (AiException e) {
            if (!cancelled) {
                if (cb != null) cb.onError(e.getMessage());
                else throw e;
            }
            return "";
        } catch (Exception e) {
            if (!cancelled) {
                String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
                if (cb != null) cb.onError(msg);
                else throw new AiException(msg, e);
            }
            return "";
        } finally {
            // Clearing the field means a later cancel no longer disconnects this finished request.
            connection = null;
        }
    }

    /** 打开一条 POST 连接（经 ProxyResolver 选择直连或代理），写入请求体。响应由调用方读取。 */
    private HttpURLConnection open(String url, String body, AiConfig cfg) throws IOException {
        // A null proxy means a direct connection; otherwise the connection goes through the
        // returned proxy.
        Proxy proxy = ProxyResolver.resolve(url);
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
        conn.setRequestMethod("POST");
        // Both timeouts come from timeoutSeconds, so 30 gives 30000 ms; zero means waiting without
        // limit.
        conn.setConnectTimeout(cfg.timeoutSeconds * 1000);
        conn.setReadTimeout(cfg.timeoutSeconds * 1000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", cfg.isAnthropic() ? "text/event-stream" : "application/json");
        conn.setRequestProperty("User-Agent", "MDAssistant-IDEA/1.0");
        // OpenAI 兼容（默认）：Authorization Bearer。
        // Anthropic：x-api-key + anthropic-version。
        if (cfg.isAnthropic()) {
            conn.setRequestProperty("x-api-key", cfg.apiKey);
            conn.setRequestProperty("anthropic-version", "2023-06-01");
        } else {
            conn.setRequestProperty("Authorization", "Bearer " + cfg.apiKey);
        }
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        // Declaring the exact byte length sends a Content-Length header and streams the body
        // without buffering it in memory.
        conn.setFixedLengthStreamingMode(payload.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(payload);
        }
        return conn;
    }

    private String buildBody(String system, List<Msg> messages, boolean stream) {
        List<Object> msgs = new ArrayList<>();
        // OpenAI-compatible requests carry the system prompt as the first message; Anthropic ones
        // put it in a top-level system field further down.
        if (!config.isAnthropic() && system != null && !system.isEmpty()) {
            Map<String, Object> sys = new LinkedHashMap<>();
            sys.put("role", "system");
            sys.put("content", system);
            msgs.add(sys);
        }
        for (Msg m : messages) {
            Map<String, Object> mm = new LinkedHashMap<>();
            mm.put("role", m.role);
            mm.put("content", m.content);
            msgs.add(mm);
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", config.model);
        body.put("stream", stream);
        if (config.isAnthropic()) {
            // Anthropic requires max_tokens, so a limit of 0 or anything under 16 is sent as 16.
            body.put("max_tokens", Math.max(config.maxTokens, 16));
            if (system != null && !system.isEmpty()) body.put("system", system);
            body.put("messages", msgs);
        } else {
            // OpenAI 兼容：o1 / o3 / gpt-5 系列模型不发送 max_tokens，其余模型发送（至少 16）。
            String model = config.model.toLowerCase();
            // Matched on the lowercased prefix, so O3-mini counts as new-style and gets no
            // max_tokens, while gpt-4o with maxTokens 8 is sent 16.
            final boolean openaiNewStyle = model.startsWith("o1") || model.startsWith("gpt-5") || model.startsWith("o3");
            if (!openaiNewStyle) {
                body.put("max_tokens", Math.max(config.maxTokens, 16));
            }
            body.put("messages", msgs);
        }
        return Json.write(body);
    }

    /** 从一个(流式 delta 块或完整响应)里提取文本內容。 */
    @Nullable
    private static String extractText(Object chunk, boolean anthropic) {
        // Returns null when a chunk holds no text, which perform treats the same as an empty
        // delta.
        if (chunk == null) return null;
        if (!anthropic) {
            Map<String, Object> root = Json.asMap(chunk);
            List<Object> choices = root == null ? null : Json.asList(root.get("choices"));
            if (choices == null || choices.isEmpty()) return null;
            Map<String, Object> c0 = Json.asMap(choices.get(0));
            if (c0 == null) return null;
            Map<String, Object> delta = Json.asMap(c0.get("delta"));
            // A streaming chunk has choices[0].delta; a full response has choices[0].message,
            // which is checked only when delta is absent.
            if (delta != null) return Json.str(delta.get("content"));
            Map<String, Object> message = Json.asMap(c0.get("message"));
            return message == null ? null : Json.str(message.get("content"));
        }
        Map<String, Object> root = Json.asMap(chunk);
        if (root == null) return null;
        // Anthropic 流式：提取 content_block_delta 的 delta.text；非流式：content[].text 拼接
        String type = Json.getStr(root, "type");
        if ("content_block_delta".equals(type)) {
            Map<String, Object> d = Json.asMap(root.get("delta"));
            return d == null ? null : Json.str(d.get("text"));
        }
        // For a full response all text blocks are joined in order and blocks without text are
        // skipped, so a content list with no text gives an empty string.
        List<Object> content = Json.asList(root.get("content"));
        if (content != null) {
            StringBuilder sb = new StringBuilder();
            for (Object o : content) {
                Map<String, Object> block = Json.asMap(o);
                String t = block == null ? null : Json.str(block.get("text"));
                if (t != null) sb.append(t);
            }
            return sb.toString();
        }
        return null;
    }

    // ==================== URL 组装 ====================

    static String openAiUrl(String base) {
        // A base of host/v1/ loses the slash and, having a version suffix, becomes
        // host/v1/chat/completions; a bare host gets /v1/chat/completions; a base already ending
        // in /chat/completions is kept.
        String b = stripSlash(base);
        if (b.endsWith("/chat/completions")) return b;
        if (hasVersionSuffix(b)) return b + "/chat/completions";
        return b + "/v1/chat/completions";
    }

    static String anthropicUrl(String base) {
        String b = stripSlash(base);
        // Same rules as openAiUrl with /messages as the endpoint, so host/v1 becomes
        // host/v1/messages.
        if (b.endsWith("/messages")) return b;
        if (hasVersionSuffix(b)) return b + "/messages";
        return b + "/v1/messages";
    }

    private static String stripSlash(String s) {
        String b = s.trim();
        while (b.endsWith("/")) {
            b = b.substring(0, b.length() - 1);
        }
        return b;
    }

    private static boolean hasVersionSuffix(String base) {
        return VERSION_SUFFIX.matcher(base).find();
    }

    // ==================== 工具 ====================

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream can return null when the server sent no body, which yields an empty
        // string here.
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    private static String shorten(String s, int max) {
        if (s == null) return "";
        // Whitespace, including newlines, collapses to single spaces before the length check, and
        // a cut text gets a trailing ellipsis.
        String flat = s.replaceAll("\\s+", " ").trim();
        return flat.length() > max ? flat.substring(0, max) + "…" : flat;
    }
}
