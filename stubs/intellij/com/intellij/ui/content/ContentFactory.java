// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui.content;

import javax.swing.JComponent;

public final class ContentFactory {

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new Content(component);
    }
}
