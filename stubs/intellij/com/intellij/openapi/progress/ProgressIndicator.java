// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.progress;

/** Progress of a background task; checkCanceled throws ProcessCanceledException once it is cancelled. */
public interface ProgressIndicator {
    void checkCanceled();

    void setText(String text);

    void setFraction(double fraction);

    void setIndeterminate(boolean indeterminate);
}
