// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.project;

import com.intellij.ide.plugins.PluginXml;
import com.intellij.openapi.components.StateStore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** A project on a folder, with its services (projectService in plugin.xml), one each. */
public final class Project {

    private final VirtualFile baseDir;
    private final Map<Class<?>, Object> services = new HashMap<>();

    public Project(File folder) {
        this.baseDir = new VirtualFile(folder);
    }

    public VirtualFile getBaseDir() {
        return baseDir;
    }

    public <T> T getService(Class<T> type) {
        return PluginXml.service(services, "projectService", type, StateStore.projectFolder(new File(baseDir.getPath())));
    }
}
