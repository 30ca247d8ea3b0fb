// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.progress;

import java.util.function.Consumer;

/** The indicator of a running background task; each change is handed to the listener, which the start shows. */
public final class BackgroundProgress implements ProgressIndicator {

    /** Receives the indicator on each change and once more when its task has ended; the start sets it. */
    public static volatile Consumer<BackgroundProgress> listener = progress -> { };

    private final String title;
    private final boolean cancellable;
    private volatile String text = "";
    private volatile double fraction = -1;
    private volatile boolean cancelled;
    private volatile boolean running = true;

    BackgroundProgress(String title, boolean cancellable) {
        this.title = title;
        this.cancellable = cancellable;
    }

    /** The task's title, then the text and the share done, when set. */
    public String line() {
        String line = text.isEmpty() ? title : title + ": " + text;
        return fraction < 0 ? line : line + " (" + Math.round(fraction * 100) + "%)";
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isCanceled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    void finished() {
        running = false;
        listener.accept(this);
    }

    @Override
    public void checkCanceled() {
        if (cancelled) throw new ProcessCanceledException();
    }

    @Override
    public void setText(String text) {
        this.text = text == null ? "" : text;
        listener.accept(this);
    }

    @Override
    public void setFraction(double fraction) {
        this.fraction = fraction;
        listener.accept(this);
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        if (indeterminate) fraction = -1;
    }
}
