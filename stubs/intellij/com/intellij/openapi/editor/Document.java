// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.editor;

/** An editor's text buffer. */
public interface Document {
    String getText();

    void setText(CharSequence text);
}
