// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;

/** Background work: run on a pooled thread, then onSuccess on the event thread when run returned uncancelled. */
public abstract class Task {

    public abstract void run(ProgressIndicator indicator);

    public void onSuccess() {
    }

    public abstract static class Backgroundable extends Task {

        private final String title;
        private final boolean canBeCancelled;

        protected Backgroundable(Project project, String title, boolean canBeCancelled) {
            this.title = title;
            this.canBeCancelled = canBeCancelled;
        }

        public void queue() {
            BackgroundProgress indicator = new BackgroundProgress(title, canBeCancelled);
            BackgroundProgress.listener.accept(indicator);
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                try {
                    run(indicator);
                } catch (ProcessCanceledException e) {
                    return;
                } catch (RuntimeException | Error e) {
                    // A failure is only printed to standard error here, while the platform passes
                    // it to the task's onThrowable.
                    System.err.println("task '" + title + "' failed: " + e);
                    return;
                } finally {
                    indicator.finished();
                }
                if (!indicator.isCanceled()) {
                    ApplicationManager.getApplication().invokeLater(this::onSuccess, ModalityState.any());
                }
            });
        }
    }
}
