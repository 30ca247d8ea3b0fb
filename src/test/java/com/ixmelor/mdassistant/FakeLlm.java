/*
 * Runs a JDK HttpServer on a free loopback port. For each request it parses the JSON body, records
 * the path, headers and body in arrival order, and answers with whatever Reply the current answer
 * function builds (by default the OpenAI-style JSON for "ok"). configure points the plugin's
 * settings at the server, and the static helpers build OpenAI-compatible JSON or server-sent-event
 * bodies. A paused reply sends its first part, waits on a latch and then sends the rest, so tests
 * can act mid-stream.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.ai.Json;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** Test helper: an HTTP server on 127.0.0.1 that records what it was sent and answers what the test gives it. */
public final class FakeLlm implements AutoCloseable {

    /** One request as received. */
    public static final class Request {
        public final String path;
        public final Map<String, List<String>> headers;
        public final Map<String, Object> body;

        Request(String path, Map<String, List<String>> headers, Map<String, Object> body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> v = headers.get(name);
            // Returns the first value only, or null when the header is absent.
            return v == null ? null : v.get(0);
        }

        /** The content of the messages, in order, as "role: content". */
        public String messages() {
            StringBuilder sb = new StringBuilder();
            // Expects a "messages" array in the body; without one, the loop fails on null.
            for (Object o : Json.asList(body.get("messages"))) {
                Map<String, Object> m = Json.asMap(o);
                sb.append(m.get("role")).append(": ").append(m.get("content")).append('\n');
            }
            return sb.toString();
        }
    }

    /** What to answer: status, content type, body; a paused reply sends the rest only once the gate opens. */
    public static final class Reply {
        final int status;
        final String type;
        final String body;
        /**
         * Both stay null for an ordinary reply; only openAiStreamPaused sets them.
         */
        CountDownLatch gate;
        String rest;

        public Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Server threads write this list while tests read it, hence a copy-on-write list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    /**
     * Tests swap this function while the server thread reads it.
     */
    private volatile Function<Request, Reply> answer = r -> openAi("ok");

    public FakeLlm() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request req = new Request(ex.getRequestURI().getPath(), ex.getRequestHeaders(), Json.asMap(Json.parse(text)));
            requests.add(req);
            Reply reply = answer.apply(req);
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            // A length of 0 makes the server send the body in chunks, so a paused reply can be
            // written in two parts; otherwise the exact byte count is declared.
            ex.sendResponseHeaders(reply.status, reply.gate == null ? bytes.length : 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
                if (reply.gate == null) return;
                // Flushed so the client receives the first part before the handler blocks. If the
                // gate stays closed for 10 s, the rest is sent anyway.
                out.flush();
                reply.gate.await(10, TimeUnit.SECONDS);
                out.write(reply.rest.getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    public void answer(Function<Request, Reply> answer) {
        this.answer = answer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the plug-in's settings at this server. */
    public void configure(String provider) {
        AiSettings s = AiSettings.getInstance();
        s.setProvider(provider);
        s.setBaseUrl(url());
        s.setModel("test-model");
        s.setApiKey("sk-test");
    }

    public static Reply openAi(String text) {
        // Json.write quotes and escapes the text as a JSON string.
        return new Reply(200, "application/json", "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":"
                + Json.write(text) + "}}]}");
    }

    /** OpenAI-compatible server-sent events, one delta per piece. */
    public static Reply openAiStream(String... pieces) {
        StringBuilder sb = new StringBuilder();
        for (String p : pieces) {
            sb.append("data: {\"choices\":[{\"delta\":{\"content\":").append(Json.write(p)).append("}}]}\n\n");
        }
        return new Reply(200, "text/event-stream", sb.append("data: [DONE]\n\n").toString());
    }

    /** Streams the first piece, then the second once the gate opens. */
    public static Reply openAiStreamPaused(String first, CountDownLatch gate, String second) {
        Reply reply = openAiStream(first);
        // The first part drops its [DONE] line so the stream stays open; the rest brings its own.
        Reply paused = new Reply(200, reply.type, reply.body.replace("data: [DONE]\n\n", ""));
        paused.gate = gate;
        paused.rest = openAiStream(second).body;
        return paused;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
