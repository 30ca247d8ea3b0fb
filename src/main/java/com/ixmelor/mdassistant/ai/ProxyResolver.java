package com.ixmelor.mdassistant.ai;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * 解析 AI 请求应该走的代理（HTTP 或 SOCKS）。检测顺序：
 * <ol>
 *   <li>非本地地址 → JVM 默认 {@link ProxySelector}（后台执行，见 {@link #viaJvmSelector}）</li>
 *   <li>环境变量（HTTPS_PROXY 等）</li>
 *   <li>IDE 的 HTTP 代理设置</li>
 * </ol>
 * 都没有时返回 {@code null}（直连）。
 */
public final class ProxyResolver {

    private ProxyResolver() {}

    /** 给定 AI 请求的目标 URL，返回应使用的 Proxy；null 表示直连 */
    public static Proxy resolve(String targetUrl) {
        // 回环地址不查 JVM ProxySelector。
        if (targetUrl != null && !isLocal(targetUrl)) {
            // 1) JVM 默认 ProxySelector —— 后台执行，不阻塞调用点。
            Proxy jvm = viaJvmSelector(targetUrl);
            if (jvm != null) return jvm;
        }
        // 2) 环境变量；3) IDE HttpConfigurable。
        Proxy env = fromEnv();
        if (env != null) return env;
        return fromIdeSettings();
    }

    /** JVM 自动代理检测最长等待：超时按「无代理」放行 */
    private static final long JVM_SELECT_TIMEOUT_MS = 5000;

    /** JVM ProxySelector 走的后台线程池，避免阻塞 EDT */
    private static final ExecutorService SELECT_POOL =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "mda-proxy-select");
                t.setDaemon(true);
                return t;
            });

    /**
     * 调 JVM 默认 ProxySelector 取第一个 HTTP 代理。
     * <p>查询放到后台线程，只等有限时长；超时或出错返回 {@code null}。
     * 在 EDT 上直接返回 {@code null}。
     */
    private static Proxy viaJvmSelector(String url) {
        // On the EDT the JVM selector is skipped entirely, because even a bounded wait of up to 5
        // s would freeze the UI. Resolution then falls through to env/IDE settings.
        if (SwingUtilities.isEventDispatchThread()) return null;
        final Future<Proxy> f = SELECT_POOL.submit(() -> {
            // Only HTTP proxies are returned. SOCKS and DIRECT entries are skipped, so a selector
            // that answers only DIRECT yields null here.
            for (Proxy p : ProxySelector.getDefault().select(URI.create(url))) {
                if (p != null && p.type() == Proxy.Type.HTTP) return p;
            }
            return null;
        });
        try {
            return f.get(JVM_SELECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            // 超时 / 中断 / 执行异常：视为无代理。
            f.cancel(true);
            return null;
        }
    }

    /** 人类可读的代理描述（供状态/调试显示），与 resolve 一致 */
    public static String describe(String targetUrl) {
        Proxy p = resolve(targetUrl);
        if (p == null) return "direct";
        return "proxy " + p.address();
    }

    /** 是否回环/本地地址 */
    private static boolean isLocal(String url) {
        try {
            String host = URI.create(url).getHost();
            // A host that is null, for example from a URL with no authority, counts as local. The
            // "[::1]" check covers the bracketed IPv6 form that getHost returns.
            return host == null || host.equalsIgnoreCase("localhost")
                    || host.startsWith("127.") || host.startsWith("[::1]");
        } catch (Throwable ignore) {
            // Unparseable URLs count as non-local, so the JVM selector is tried. Its URI.create
            // failure inside the task then yields null.
            return false;
        }
    }

    // ---- IDE HTTP 代理设置（HttpConfigurable 用反射读取，不可用时返回 null）----
    private static Proxy fromIdeSettings() {
        try {
            Class<?> c = Class.forName("com.intellij.util.net.HttpConfigurable");
            Object hc = c.getMethod("getInstance").invoke(null);
            // Field values are read as strings and parsed, so the check works whether the field is
            // a boolean or a Boolean.
            boolean enabled = Boolean.parseBoolean(String.valueOf(c.getField("USE_HTTP_PROXY").get(hc)));
            Object hostObj = c.getField("PROXY_HOST").get(hc);
            int port = c.getField("PROXY_PORT").getInt(hc);
            String host = hostObj == null ? "" : String.valueOf(hostObj).trim();
            if (!enabled || host.isEmpty() || port <= 0) return null;
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        } catch (Throwable e) {
            return null;
        }
    }

    /** 从代理环境变量取代理，按 HTTPS_PROXY、ALL_PROXY、HTTP_PROXY 的顺序 */
    private static Proxy fromEnv() {
        // Upper-case names are checked before lower-case names for each variable. The first entry
        // that parses with a positive port wins.
        String[] names = {"HTTPS_PROXY", "https_proxy", "ALL_PROXY", "all_proxy", "HTTP_PROXY", "http_proxy"};
        for (String name : names) {
            String v = System.getenv(name);
            if (v == null || v.trim().isEmpty()) continue;
            String u = v.trim();
            // A socks/socks5/socks5h scheme selects a SOCKS proxy; any other is taken as HTTP.
            Proxy.Type type = u.toLowerCase().startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
            // 去掉 scheme、path、userinfo
            int scheme = u.indexOf("://");
            if (scheme >= 0) u = u.substring(scheme + 3);
            int slash = u.indexOf('/');
            if (slash >= 0) u = u.substring(0, slash);
            int at = u.lastIndexOf('@');
            if (at >= 0) u = u.substring(at + 1);
            int colon = u.lastIndexOf(':');
            // A value with no port, or with nothing before the colon, is skipped rather than given
            // a default port. An example is "proxy.local".
            if (colon <= 0) continue;
            try {
                int port = Integer.parseInt(u.substring(colon + 1));
                if (port <= 0) continue;
                return new Proxy(type, new InetSocketAddress(u.substring(0, colon), port));
            } catch (NumberFormatException ignore) {
                // 端口非数字，试下一个变量
            }
        }
        return null;
    }
}
