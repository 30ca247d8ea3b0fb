// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

/** Gives the descriptor of the plug-in in META-INF/plugin.xml. */
public final class PluginManagerCore {

    private PluginManagerCore() {
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        // Only this plug-in's id gives a descriptor, unlike the platform, which finds any
        // installed plug-in.
        if (!id.getIdString().equals(PluginXml.text("id"))) return null;
        String version = PluginXml.text("version");
        return () -> version;
    }
}
