// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

/** A tool window; the start puts its content manager's component into a window. */
public final class ToolWindow {

    private final ContentManager contentManager = new ContentManager();

    public ContentManager getContentManager() {
        return contentManager;
    }
}
