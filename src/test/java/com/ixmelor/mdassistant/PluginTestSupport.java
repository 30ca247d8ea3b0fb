/*
 * Base class for the plugin tests. Before each test it resets the application-wide AiSettings to a
 * fresh English state, opens a Project over a JUnit temp folder, routes every Notification into
 * the notices list and starts a FakeLlm, which is stopped afterwards. The helpers write and read
 * files in that folder and open the tool window through the factory that plugin.xml declares. They
 * touch Swing only through onEdt, which runs code on the event thread and rethrows its failures as
 * AssertionError. await polls a condition for up to 10 s, and field and call reach private state
 * by reflection.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.model.MdFile;
import com.ixmelor.mdassistant.ui.MdToolWindowPanel;
import com.ixmelor.mdassistant.util.I18n;
import com.intellij.ide.plugins.PluginXml;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.IllegalComponentStateException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Test helpers: a project on a temp folder, fresh settings, the notices shown, and ways into the panel. */
public abstract class PluginTestSupport {

    @TempDir
    protected Path dir;
    protected Project project;
    protected final List<String> notices = new CopyOnWriteArrayList<>();
    protected FakeLlm llm;

    @BeforeEach
    void freshState() throws IOException {
        // Settings are shared across tests, so each test starts from a new State rather than
        // whatever an earlier test left.
        AiSettings.getInstance().loadState(new AiSettings.State());
        AiSettings.getInstance().setUiLanguage(I18n.LANG_EN);
        project = new Project(dir.toFile());
        // The listener is static, so it is pointed at this test's own list each time.
        Notification.listener = notices::add;
        llm = new FakeLlm();
    }

    @AfterEach
    void stopServer() {
        llm.close();
    }

    protected File write(String relativePath, String text) throws IOException {
        Path p = dir.resolve(relativePath);
        // Creates missing parent folders, so paths like "docs/api.md" work in an empty temp
        // folder.
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return p.toFile();
    }

    protected String read(String relativePath) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(relativePath)), StandardCharsets.UTF_8);
    }

    /** Opens the tool window as the IDE does, with the factory plugin.xml names, and waits for its first scan. */
    protected MdToolWindowPanel openPanel() throws ReflectiveOperationException {
        ToolWindow window = new ToolWindow();
        // The factory class is read from plugin.xml, so a wrong class name there fails the test.
        ToolWindowFactory factory = (ToolWindowFactory) declared("toolWindow", "factoryClass").getDeclaredConstructor().newInstance();
        AtomicReference<MdToolWindowPanel> panel = new AtomicReference<>();
        // The panel does not exist until the factory has run, so the rebuild check reads it
        // through a supplier.
        rebuiltBy(() -> panel.get(), () -> {
            factory.createToolWindowContent(project, window);
            panel.set((MdToolWindowPanel) window.getContentManager().getComponent().getComponent(0));
        });
        return panel.get();
    }

    /** The class that plugin.xml's first element of this tag names in this attribute. */
    protected static Class<?> declared(String tag, String attribute) throws ClassNotFoundException {
        // Only the first matching element is used; an unknown class name throws
        // ClassNotFoundException.
        return Class.forName(PluginXml.extensions(tag).get(0).getAttribute(attribute));
    }

    /** Runs the action on the event thread and waits until the tree was built again. */
    protected static void rebuilt(MdToolWindowPanel panel, Runnable action) {
        rebuiltBy(() -> panel, action);
    }

    private static void rebuiltBy(Supplier<MdToolWindowPanel> panel, Runnable action) {
        // The old root is read in the same event-thread task right after the action, so only a
        // later rebuild replaces it.
        Object before = onEdt(() -> {
            action.run();
            return rootNode(panel.get());
        });
        // Compares by identity: the wait ends once the tree model holds a different root object.
        await(() -> onEdt(() -> rootNode(panel.get())) != before);
    }

    protected static JTree tree(MdToolWindowPanel panel) {
        return (JTree) field(panel, "tree");
    }

    protected static DefaultMutableTreeNode rootNode(MdToolWindowPanel panel) {
        return (DefaultMutableTreeNode) tree(panel).getModel().getRoot();
    }

    /** Group name -> file names under it, in tree order. */
    protected static List<String> groups(MdToolWindowPanel panel) {
        List<String> result = new ArrayList<>();
        DefaultMutableTreeNode root = onEdt(() -> rootNode(panel));
        for (int i = 0; i < root.getChildCount(); i++) {
            DefaultMutableTreeNode group = (DefaultMutableTreeNode) root.getChildAt(i);
            List<String> names = new ArrayList<>();
            for (int j = 0; j < group.getChildCount(); j++) {
                names.add(String.valueOf(((DefaultMutableTreeNode) group.getChildAt(j)).getUserObject()));
            }
            // Each entry is the group's label followed by List.toString of its children, for
            // example "接口文档[api.md]".
            result.add(group.getUserObject() + names.toString());
        }
        return result;
    }

    protected static List<String> paths(MdToolWindowPanel panel) {
        return onEdt(() -> panel.getFiles().stream().map(MdFile::getRelativePath).collect(Collectors.toList()));
    }

    protected static MdFile file(MdToolWindowPanel panel, String relativePath) {
        // Returns the first file with exactly this relative path; if none matches, an
        // AssertionError names the path.
        return onEdt(() -> panel.getFiles().stream().filter(f -> f.getRelativePath().equals(relativePath))
                .findFirst().orElseThrow(() -> new AssertionError("not in the tree: " + relativePath)));
    }

    @SuppressWarnings("unchecked")
    protected static void groupMode(MdToolWindowPanel panel, String key) {
        JComboBox<String> combo = (JComboBox<String>) field(panel, "groupModeCombo");
        // Selects by translated text, so the key must exist in the current UI language.
        onEdt(() -> combo.setSelectedItem(I18n.t(key)));
    }

    /** Clicks the toolbar button with this text, then the item of the drop-down menu that the click built. */
    protected static void toolbar(MdToolWindowPanel panel, String text, String... menuPath) {
        AbstractButton button = button(panel, text);
        onEdt(() -> {
            try {
                button.doClick(0);
            } catch (IllegalComponentStateException headless) {
                // The menu was built; only showing it needs a screen.
            }
            // The path is resolved in the popup the click attached to the button, so the click has
            // to come first.
            if (menuPath.length > 0) menuItem(button.getComponentPopupMenu().getSubElements(), menuPath, 0).doClick(0);
        });
    }

    /** Runs the document menu's item found by its texts (sub-menus first). */
    protected static void menu(MdToolWindowPanel panel, MdFile f, String... path) {
        onEdt(() -> {
            // The document menu is the panel's private action group for this file, turned into a
            // popup so its items can be walked.
            DefaultActionGroup group = (DefaultActionGroup) call(panel, "buildFileActions", f);
            MenuElement[] items = ActionManager.getInstance().createActionPopupMenu("test", group).getComponent().getSubElements();
            menuItem(items, path, 0).doClick(0);
        });
    }

    /**
     * Walks one menu level per path element. A matching item ends the walk at the last element;
     * otherwise it must be a JMenu whose popup is searched next. For example, a two-element path
     * finds the sub-menu at depth 0 and its item at depth 1.
     */
    private static JMenuItem menuItem(MenuElement[] items, String[] path, int depth) {
        for (MenuElement e : items) {
            if (e instanceof JMenuItem && path[depth].equals(((JMenuItem) e).getText())) {
                if (depth == path.length - 1) return (JMenuItem) e;
                return menuItem(((JMenu) e).getPopupMenu().getSubElements(), path, depth + 1);
            }
        }
        // Names the text that was missing at the depth where the walk failed.
        throw new AssertionError("no menu item " + path[depth]);
    }

    /**
     * Depth-first search over the whole component tree. The first match in that order wins, and
     * fail ends the test when there is none.
     */
    protected static AbstractButton button(Container root, String text) {
        List<AbstractButton> found = new ArrayList<>();
        collect(root, text, found);
        if (found.isEmpty()) fail("no button " + text);
        return found.get(0);
    }

    private static void collect(Container c, String text, List<AbstractButton> found) {
        for (Component child : c.getComponents()) {
            // Buttons are searched into as well, since a button is a Container.
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) found.add((AbstractButton) child);
            if (child instanceof Container) collect((Container) child, text, found);
        }
    }

    protected static void click(AbstractButton button) {
        onEdt(() -> button.doClick(0));
    }

    /** Runs the action on the event thread and returns what the stand-in printed meanwhile (it prints what it would show). */
    protected static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped globally and restored in finally, even when the action fails.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            onEdt(action);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    protected void awaitNotice(String text) {
        await(() -> notices.stream().anyMatch(n -> n.contains(text)));
    }

    protected static void await(BooleanSupplier condition) {
        // Sets a deadline 10 s from now; the condition is checked about every 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            // An empty event-thread task each round lets queued Swing work, such as invokeLater
            // calls, run before the next check.
            onEdt(() -> null);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void onEdt(Runnable r) {
        onEdt(() -> {
            r.run();
            return null;
        });
    }

    protected static <T> T onEdt(Callable<T> c) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        try {
            // On the event thread the callable runs directly, since invokeAndWait may not be
            // called from that thread.
            if (SwingUtilities.isEventDispatchThread()) return c.call();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // Failures are caught inside the task and rethrown on the calling thread
                    // below.
                    result.set(c.call());
                } catch (Throwable t) {
                    error.set(t);
                }
            });
        } catch (Exception e) {
            // Interruption, a failure of invokeAndWait itself, or an exception from a direct call
            // each becomes an AssertionError.
            throw new AssertionError(e);
        }
        if (error.get() != null) throw new AssertionError(error.get());
        return result.get();
    }

    protected static Object field(Object target, String name) {
        try {
            // Looks only at fields declared by the target's own class, not its superclasses.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the private method of that name (the first one taking that many arguments). */
    protected static Object call(Object target, String name, Object... args) {
        // Searches the class and then each superclass; overloads are told apart only by argument
        // count.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        // Unwraps the exception the invoked method threw, so the test reports it
                        // directly.
                        throw new AssertionError(e.getCause() == null ? e : e.getCause());
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    protected static void assertContains(String text, String part) {
        // The message is built only when the assertion fails.
        assertTrue(text.contains(part), () -> "expected <" + part + "> in <" + text + ">");
    }
}
