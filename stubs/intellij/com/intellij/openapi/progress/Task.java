// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;

/** Background work: run on a pooled thread, then onSuccess on the event thread when run returned normally. */
public abstract class Task {

    public abstract void run(ProgressIndicator indicator);

    public void onSuccess() {
    }

    public abstract static class Backgroundable extends Task {

        private final String title;

        protected Backgroundable(Project project, String title, boolean canBeCancelled) {
            this.title = title;
        }

        public void queue() {
            ProgressIndicator indicator = new ProgressIndicator() {
                @Override public void checkCanceled() { }
                @Override public void setText(String text) { }
                @Override public void setFraction(double fraction) { }
                @Override public void setIndeterminate(boolean indeterminate) { }
            };
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                try {
                    run(indicator);
                } catch (ProcessCanceledException e) {
                    return;
                } catch (RuntimeException | Error e) {
                    System.err.println("task '" + title + "' failed: " + e);
                    return;
                }
                ApplicationManager.getApplication().invokeLater(this::onSuccess, ModalityState.any());
            });
        }
    }
}
