// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.options;

/** Thrown by a settings page whose values cannot be applied. */
public class ConfigurationException extends Exception {
}
