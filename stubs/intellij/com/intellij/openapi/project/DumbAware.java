// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.project;

/** Marks what may run while indexes are built; there are no indexes here. */
public interface DumbAware {
}
