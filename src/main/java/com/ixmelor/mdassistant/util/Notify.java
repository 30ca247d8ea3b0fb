/*
 * Shows balloon notifications titled "EasyMDAssistant" through the notification group with that
 * id. The three public methods differ only in the NotificationType they pass to show. show builds
 * a Notification and posts it for the given project. A null project is passed unchanged to
 * Notification.notify.
 */
package com.ixmelor.mdassistant.util;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 轻量用户通知（IDE 右下角气泡），使用 "EasyMDAssistant" 通知组。
 */
public final class Notify {

    private Notify() {
    }

    public static void info(@Nullable Project project, @NotNull String message) {
        show(project, message, NotificationType.INFORMATION);
    }

    public static void warn(@Nullable Project project, @NotNull String message) {
        show(project, message, NotificationType.WARNING);
    }

    public static void error(@Nullable Project project, @NotNull String message) {
        show(project, message, NotificationType.ERROR);
    }

    /**
     * The group is looked up by id on every call, so the string must match the id the group is
     * registered under.
     */
    private static void show(@Nullable Project project, @NotNull String message, @NotNull NotificationType type) {
        Notification n = NotificationGroupManager.getInstance()
                .getNotificationGroup("EasyMDAssistant")
                .createNotification(message, type);
        n.setTitle("EasyMDAssistant");
        n.notify(project);
    }
}
