/*
 * Unchecked exception that carries a message and, optionally, the underlying cause of a failed AI
 * call.
 */
package com.ixmelor.mdassistant.ai;

/**
 * AI 调用失败（未配置、HTTP 错误、接口返回错误等）时抛出的非受检异常。
 */
public class AiException extends RuntimeException {

    public AiException(String message) {
        super(message);
    }

    public AiException(String message, Throwable cause) {
        super(message, cause);
    }
}
