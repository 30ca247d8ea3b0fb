// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the state of PersistentStateComponent services in JSON files, one per @State name: application
 * state in one folder, project state in the project's .idea folder. Off until the start switches it on,
 * so without the start (the tests) nothing is read or written.
 */
public final class StateStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<PersistentStateComponent<Object>, File> FILES = new LinkedHashMap<>();
    private static volatile File applicationFolder;

    private StateStore() {
    }

    /** Switches persistence on, with application state kept in this folder. */
    public static void enable(File folder) {
        applicationFolder = folder;
    }

    /** Where application state is kept, or null while persistence is off. */
    public static File applicationFolder() {
        return applicationFolder;
    }

    /** Where a project's state is kept, or null while persistence is off. */
    public static File projectFolder(File projectDir) {
        return applicationFolder == null ? null : new File(projectDir, ".idea");
    }

    /** Loads the saved state into a service just created, and keeps it for saving. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(Object service, File folder) {
        if (folder == null || !(service instanceof PersistentStateComponent)) return;
        PersistentStateComponent<Object> component = (PersistentStateComponent<Object>) service;
        File file = new File(folder, service.getClass().getAnnotation(State.class).name() + ".json");
        FILES.put(component, file);
        if (!file.isFile()) return;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object state = GSON.fromJson(in, component.getState().getClass());
            if (state != null) component.loadState(state);
        } catch (IOException | JsonParseException e) {
            System.err.println("cannot read " + file + ": " + e);
        }
    }

    /** Writes the state of every loaded service to its file. */
    public static synchronized void saveAll() {
        for (Map.Entry<PersistentStateComponent<Object>, File> entry : FILES.entrySet()) {
            File file = entry.getValue();
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.writeString(file.toPath(), GSON.toJson(entry.getKey().getState()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                System.err.println("cannot write " + file + ": " + e);
            }
        }
    }
}
