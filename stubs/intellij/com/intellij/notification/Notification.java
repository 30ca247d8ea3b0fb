// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

/** A notice: printed to standard output and handed to the listener, which the start shows in its window. */
public final class Notification {

    /** Receives each notice's line; the start sets it. */
    public static volatile Consumer<String> listener = line -> { };

    private final String content;
    private final NotificationType type;
    private String title = "";

    Notification(String content, NotificationType type) {
        this.content = content;
        this.type = type;
    }

    public Notification setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Prints the line and passes it to the listener; the platform shows a balloon instead.
     */
    public void notify(Project project) {
        String line = "[" + type + "] " + title + ": " + content;
        System.out.println(line);
        listener.accept(line);
    }
}
