// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.notification;

import com.intellij.ide.plugins.PluginXml;

/** Gives the notification groups declared in META-INF/plugin.xml. */
public final class NotificationGroupManager {

    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    public static NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    public NotificationGroup getNotificationGroup(String id) {
        return PluginXml.extension("notificationGroup", "id", id) == null ? null : new NotificationGroup();
    }
}
