// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ide.plugins;

/** A loaded plug-in's descriptor. */
public interface IdeaPluginDescriptor {
    String getVersion();
}
