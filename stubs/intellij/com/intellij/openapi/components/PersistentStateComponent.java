// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.components;

/** A service whose state the IDE saves; here StateStore keeps it once the start switches it on. */
public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
