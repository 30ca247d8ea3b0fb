/*
 * Queues a Runnable on the event dispatch thread with ModalityState.any(), so it runs even while a
 * modal dialog is open.
 */
package com.ixmelor.mdassistant.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;

import org.jetbrains.annotations.NotNull;

/** 跨线程 UI 工具：把任务派发到 EDT 执行。 */
public final class Ui {

    private Ui() {
    }

    public static void invokeLater(@NotNull Runnable r) {
        ApplicationManager.getApplication().invokeLater(r, ModalityState.any());
    }
}
