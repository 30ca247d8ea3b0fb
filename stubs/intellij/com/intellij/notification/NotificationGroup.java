// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.notification;

public final class NotificationGroup {

    NotificationGroup() {
    }

    public Notification createNotification(String content, NotificationType type) {
        return new Notification(content, type);
    }
}
