/*
 * Runs AiClient against a FakeLlm HTTP server created per test instance and closed after each
 * test. Tests check the requests it sends (path, headers, JSON body, messages) and what comes
 * back: chatSync's text or thrown AiException, and chat's callbacks recorded as ordered strings in
 * events. The static URL builders and the proxy choice from environment variables are checked too.
 */
package com.ixmelor.mdassistant.ai;

import com.ixmelor.mdassistant.FakeLlm;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.ClearEnvironmentVariable;
import org.junitpioneer.jupiter.SetEnvironmentVariable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 22: both protocols, streamed and not, through AiClient against a local server. */
class AiClientTest {

    private final FakeLlm llm = new FakeLlm();
    private final List<String> events = new ArrayList<>();

    /**
     * Needed because the FakeLlm field initializer can throw a checked exception, which every
     * constructor must then declare.
     */
    AiClientTest() throws Exception {
    }

    @AfterEach
    void stop() {
        llm.close();
    }

    private AiClient client(String provider, String model) {
        // Every client here uses key sk-1, max tokens 100 and timeout 5, which the assertions
        // below expect as Bearer sk-1 and 100.
        return new AiClient(new AiConfig(provider, llm.url(), model, "sk-1", 100, 5));
    }

    /**
     * Tags each callback, so one list shows both the order and the kind of events.
     */
    private final AiClient.Callback record = new AiClient.Callback() {
        @Override public void onDelta(String text) { events.add("delta:" + text); }
        @Override public void onSuccess(String fullText) { events.add("ok:" + fullText); }
        @Override public void onError(String message) { events.add("error:" + message); }
    };

    private static List<AiClient.Msg> ask(String q) {
        return Collections.singletonList(new AiClient.Msg("user", q));
    }

    @Test
    void openAiPutsSystemFirstAndLeavesMaxTokensOutForNewModels() {
        llm.answer(r -> FakeLlm.openAi("hi"));
        assertEquals("hi", client("openai", "gpt-4o").chatSync("sys", ask("q")));
        FakeLlm.Request r = llm.requests.get(0);
        assertEquals("/v1/chat/completions", r.path);
        assertEquals("Bearer sk-1", r.header("Authorization"));
        assertEquals("system: sys\nuser: q\n", r.messages());
        // The parsed body holds JSON numbers as doubles, so 100 arrives as 100.0; chatSync sends
        // stream false.
        assertEquals(100.0, r.body.get("max_tokens"));
        assertEquals(false, r.body.get("stream"));

        // A null system prompt adds no system message, and the O1-mini model, matched despite its
        // capital O, gets no max_tokens, unlike gpt-4o.
        client("openai", "O1-mini").chatSync(null, ask("q"));
        assertFalse(llm.requests.get(1).body.containsKey("max_tokens"));
        assertEquals("user: q\n", llm.requests.get(1).messages());
    }

    @Test
    void openAiStreamDeliversDeltasInOrderAndSkipsBadLines() {
        // The non-JSON line and the comment line are skipped, and nothing after [DONE] is
        // delivered.
        llm.answer(r -> new FakeLlm.Reply(200, "text/event-stream",
                "data: {\"choices\":[{\"delta\":{\"content\":\"a\"}}]}\n\ndata: not json\n\n: comment\n\n"
                        + "data: {\"choices\":[{\"delta\":{\"content\":\"b\"}}]}\n\ndata: [DONE]\n\n"
                        + "data: {\"choices\":[{\"delta\":{\"content\":\"late\"}}]}\n\n"));
        client("openai", "m").chat("s", ask("q"), record);
        assertEquals(List.of("delta:a", "delta:b", "ok:ab"), events);
        assertEquals(true, llm.requests.get(0).body.get("stream"));
    }

    @Test
    void anthropicSendsTopLevelSystemAndJoinsContentBlocks() {
        // The tool_use block has no text and is skipped; the text blocks are joined without a
        // separator, x and y giving xy.
        llm.answer(r -> new FakeLlm.Reply(200, "application/json",
                "{\"content\":[{\"type\":\"text\",\"text\":\"x\"},{\"type\":\"tool_use\"},{\"type\":\"text\",\"text\":\"y\"}]}"));
        assertEquals("xy", client("anthropic", "claude").chatSync("sys", ask("q")));
        FakeLlm.Request r = llm.requests.get(0);
        assertEquals("/v1/messages", r.path);
        // Anthropic authenticates by x-api-key plus a version header and sends no Authorization;
        // the system prompt goes at the top level, not into the messages.
        assertEquals("sk-1", r.header("X-api-key"));
        assertEquals("2023-06-01", r.header("Anthropic-version"));
        assertNull(r.header("Authorization"));
        assertEquals("sys", r.body.get("system"));
        assertEquals(100.0, r.body.get("max_tokens"));
        assertEquals("user: q\n", r.messages());
    }

    @Test
    void anthropicStreamEndsOnMessageStopAndReportsErrorEvents() {
        // message_stop ends the stream, so the later delta is dropped.
        llm.answer(r -> new FakeLlm.Reply(200, "text/event-stream",
                "event: message_start\ndata: {\"type\":\"message_start\",\"message\":{}}\n\n"
                        + "data: {\"type\":\"content_block_delta\",\"delta\":{\"text\":\"A\"}}\n\n"
                        + "data: {\"type\":\"content_block_delta\",\"delta\":{\"text\":\"B\"}}\n\n"
                        + "data: {\"type\":\"message_stop\"}\n\n"
                        + "data: {\"type\":\"content_block_delta\",\"delta\":{\"text\":\"late\"}}\n\n"));
        client("anthropic", "claude").chat(null, ask("q"), record);
        assertEquals(List.of("delta:A", "delta:B", "ok:AB"), events);

        events.clear();
        // An error event after a delta gives onError with the server's message and no onSuccess.
        llm.answer(r -> new FakeLlm.Reply(200, "text/event-stream",
                "data: {\"type\":\"content_block_delta\",\"delta\":{\"text\":\"A\"}}\n\n"
                        + "data: {\"type\":\"error\",\"error\":{\"type\":\"overloaded_error\",\"message\":\"Overloaded\"}}\n\n"));
        client("anthropic", "claude").chat(null, ask("q"), record);
        assertEquals(List.of("delta:A", "error:API 错误：Overloaded"), events);
    }

    @Test
    void httpErrorsAndIncompleteConfigFail() {
        // The newline and indentation in the body are collapsed to one space in the exception
        // message.
        llm.answer(r -> new FakeLlm.Reply(500, "application/json", "{\"error\":\n  \"boom\"}"));
        AiException e = assertThrows(AiException.class, () -> client("openai", "m").chatSync(null, ask("q")));
        assertEquals("HTTP 500 {\"error\": \"boom\"}", e.getMessage());

        // An empty model makes the config incomplete: chat both reports onError and throws, and
        // the request count stays at the one from the 500 reply, so nothing was sent.
        AiClient incomplete = new AiClient(new AiConfig("openai", llm.url(), "", "sk-1", 1, 1));
        assertThrows(AiException.class, () -> incomplete.chat(null, ask("q"), record));
        assertEquals(List.of("error:AI 未配置完整（需要 API Key 和模型 ID）"), events);
        assertEquals(1, llm.requests.size());
    }

    /**
     * Both HTTPS proxy variables are cleared so only ALL_PROXY applies; its socks5 scheme gives a
     * SOCKS proxy.
     */
    @Test
    @ClearEnvironmentVariable(key = "HTTPS_PROXY")
    @ClearEnvironmentVariable(key = "https_proxy")
    @SetEnvironmentVariable(key = "ALL_PROXY", value = "socks5://127.0.0.1:1080")
    void socksSchemeInProxyVariableGivesSocksProxy() {
        assertEquals(Proxy.Type.SOCKS, ProxyResolver.resolve(llm.url()).type());
    }

    @Test
    void urlRulesAddVersionOnlyWhenMissing() {
        // A base with only a trailing slash gets /v1 added.
        assertEquals("https://h/v1/chat/completions", AiClient.openAiUrl("https://h/"));
        // A path already ending in a version segment such as v4 is kept and only the endpoint is
        // added; a full endpoint path is left as given.
        assertEquals("https://h/api/paas/v4/chat/completions", AiClient.openAiUrl("https://h/api/paas/v4"));
        assertEquals("https://h/x/chat/completions", AiClient.openAiUrl("https://h/x/chat/completions"));
        assertEquals("https://h/v1/messages", AiClient.anthropicUrl("https://h"));
        // The same rules hold for the messages endpoint, v1beta counting as a version.
        assertEquals("https://h/v1beta/messages", AiClient.anthropicUrl("https://h/v1beta"));
        assertEquals("https://h/custom/messages", AiClient.anthropicUrl("https://h/custom/messages"));
    }
}
