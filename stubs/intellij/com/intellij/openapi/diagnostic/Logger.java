// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.diagnostic;

/** Writes to standard error. */
public final class Logger {

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getInstance(Class<?> type) {
        return new Logger(type.getSimpleName());
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void warn(String message, Throwable t) {
        System.err.println("WARN " + name + ": " + message + " (" + t + ")");
    }
}
