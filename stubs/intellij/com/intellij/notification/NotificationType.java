// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.notification;

public enum NotificationType {
    INFORMATION, WARNING, ERROR
}
