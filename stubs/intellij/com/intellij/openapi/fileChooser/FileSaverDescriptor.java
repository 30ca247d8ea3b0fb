// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.fileChooser;

public final class FileSaverDescriptor {

    final String title;
    final String description;
    final String[] extensions;

    public FileSaverDescriptor(String title, String description, String... extensions) {
        this.title = title;
        this.description = description;
        this.extensions = extensions;
    }
}
