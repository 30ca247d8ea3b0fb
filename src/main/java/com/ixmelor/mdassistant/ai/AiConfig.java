/*
 * Holds one immutable set of AI connection settings, turning null text into empty strings and
 * trimming it on construction. AiClient asks it which protocol to use, whether a request can be
 * made, and which base URL to call.
 */
package com.ixmelor.mdassistant.ai;

/**
 * AI 配置（多提供商）。
 *
 * <ul>
 *   <li>OpenAI 兼容（默认）：POST {baseUrl}/v1/chat/completions，鉴权 Authorization: Bearer。</li>
 *   <li>Anthropic Messages： POST {baseUrl}/v1/messages，鉴权 x-api-key + anthropic-version。</li>
 * </ul>
 */
public final class AiConfig {

    public static final String PROVIDER_OPENAI = "openai";
    public static final String PROVIDER_ANTHROPIC = "anthropic";

    /** 提供商模式：openai（OpenAI 兼容）或 anthropic（Anthropic 协议）。 */
    public final String provider;
    /** Base URL（如 https://api.deepseek.com/v1），为空时按 provider 使用默认值。 */
    public final String baseUrl;
    public final String model;
    public final String apiKey;
    public final int maxTokens;
    public final int timeoutSeconds;

    public AiConfig(String provider, String baseUrl, String model, String apiKey,
                    int maxTokens, int timeoutSeconds) {
        this.provider = provider;
        // Trimmed and never null, so isComplete and effectiveBaseUrl can call isEmpty directly.
        this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
        this.model = model == null ? "" : model.trim();
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.maxTokens = maxTokens;
        this.timeoutSeconds = timeoutSeconds;
    }

    public boolean isAnthropic() {
        // Any provider value other than anthropic, including null, selects the OpenAI-compatible
        // protocol.
        return PROVIDER_ANTHROPIC.equals(provider);
    }

    public boolean isComplete() {
        // The base URL is not required, because effectiveBaseUrl supplies a provider default when
        // it is empty.
        return !model.isEmpty() && !apiKey.isEmpty();
    }

    /** 实际 baseUrl：用户填了用用户的，否则按 provider 回落默认值。 */
    public String effectiveBaseUrl() {
        if (!baseUrl.isEmpty()) return baseUrl;
        return isAnthropic() ? "https://api.anthropic.com" : "https://api.openai.com";
    }

    public static AiConfig from(AiSettings settings) {
        return new AiConfig(
                settings.getProvider(),
                settings.effectiveBaseUrl(settings.getProvider()),
                settings.getModel(),
                settings.getApiKey(),
                settings.getMaxTokens(),
                settings.getTimeoutSeconds());
    }
}
