// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
