// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.application;

import com.intellij.ide.plugins.PluginXml;
import com.intellij.openapi.components.StateStore;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.content.ContentFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/** The application: its services (applicationService in plugin.xml), the event thread and a thread pool. */
public final class Application {

    private final Map<Class<?>, Object> services = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pooled");
        t.setDaemon(true);
        return t;
    });

    Application() {
        services.put(ContentFactory.class, new ContentFactory());
    }

    public <T> T getService(Class<T> type) {
        return PluginXml.service(services, "applicationService", type, StateStore.applicationFolder());
    }

    /**
     * Runs on the calling thread with no read lock, unlike the platform, which holds one.
     */
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    public void invokeLater(Runnable runnable, ModalityState state) {
        SwingUtilities.invokeLater(runnable);
    }

    public Future<?> executeOnPooledThread(Runnable runnable) {
        return pool.submit(runnable);
    }
}
