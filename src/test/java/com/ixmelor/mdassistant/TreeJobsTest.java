/*
 * Exercises the document tree of the tool-window panel on the project folder. Files are written,
 * the panel is opened, and toolbar buttons, context-menu items and grouping modes are driven
 * through the shared support. The tree is then read back as relative paths or as group labels with
 * their file names. Results are checked against the disk, the notices raised, printed lines,
 * AiSettings and the project's CategoryService. The private helpers build timestamps, call the
 * panel's category lookup, select rows and read written zip archives back.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.cat.CategoryService;
import com.ixmelor.mdassistant.model.MdFile;
import com.ixmelor.mdassistant.scan.MdScanner;
import com.ixmelor.mdassistant.ui.MdToolWindowPanel;
import com.ixmelor.mdassistant.util.I18n;
import com.intellij.ide.plugins.PluginXml;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs on the document tree and its toolbar: scan, AI-tool toggle, grouping, rule classification, move, ignore, zip, open, copy path, About. */
class TreeJobsTest extends PluginTestSupport {

    @Test
    void scansMarkdownSkipsExcludedDirsAndTogglesAiToolDocs() throws Exception {
        write("README.md", "# Readme");
        write("docs/guide.markdown", "# Guide");
        write("docs/notes.txt", "not markdown");
        write("node_modules/pkg/a.md", "# dep");
        write("build/out.md", "# out");
        write(".claude/rules/api.md", "# API");
        MdToolWindowPanel panel = openPanel();
        // node_modules, build and the .txt never appear, and .claude stays out until the AI-tool
        // toggle; docs/ sorting ahead of README.md shows the order is not a plain case-sensitive
        // one.
        assertEquals(List.of("docs/guide.markdown", "README.md"), paths(panel));

        // The toggle is stored in AiSettings and rebuilds the tree, which then includes the
        // .claude rule file.
        rebuilt(panel, () -> button(panel, I18n.t("tb.showAiDocs")).doClick(0));
        assertTrue(AiSettings.getInstance().isShowAiToolDocs());
        assertEquals(List.of(".claude/rules/api.md", "docs/guide.markdown", "README.md"), paths(panel));
        groupMode(panel, "group.smart");
        // Smart grouping puts the AI-tool file in a group of its own, listed first here.
        assertEquals("AI tool docs[api.md]", groups(panel).get(0));
    }

    @Test
    void noticesAnEmptyProjectAndCapsTheScanAtFiveThousand() throws Exception {
        // An empty project raises the no-Markdown notice.
        openPanel();
        awaitNotice(I18n.t("notify.noMd"));

        // The <= writes one file more than the cap, so exactly one has to be left out and the cap
        // notice raised.
        for (int i = 0; i <= MdScanner.MAX_FILES; i++) write(String.format("many/%04d.md", i), "");
        assertEquals(MdScanner.MAX_FILES, paths(openPanel()).size());
        awaitNotice(I18n.f("notify.cap", MdScanner.MAX_FILES));
    }

    @Test
    void groupsByDefaultModeDateThenFolderAndNone() throws Exception {
        write("README.md", "# Readme").setLastModified(day(3));
        write("docs/api.md", "# REST API\nendpoints").setLastModified(day(1));
        write("docs/plan.md", "# Roadmap").setLastModified(day(2));
        // Mode 3 is set before the panel opens; the expected labels show it is date grouping,
        // newest day first.
        AiSettings.getInstance().setDefaultGroupMode(3);
        MdToolWindowPanel panel = openPanel();

        assertEquals(List.of("2026-01-03[README.md]", "2026-01-02[plan.md]", "2026-01-01[api.md]"), groups(panel));
        groupMode(panel, "group.dir");
        // Files directly in the project folder go under the root label; groups and their files
        // come in name order.
        assertEquals(List.of("(project root)[README.md]", "docs[api.md, plan.md]"), groups(panel));
        groupMode(panel, "group.none");
        // Without grouping every file is a leaf with no children, sorted without regard to case.
        assertEquals(List.of("api.md[]", "plan.md[]", "README.md[]"), groups(panel));
    }

    /**
     * Noon in the system time zone keeps each stamp clear of the midnight boundaries of day d.
     */
    private static long day(int d) {
        return java.time.LocalDate.of(2026, 1, d).atTime(12, 0)
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void classifiesByRulesAllAndOne() throws Exception {
        write("docs/api.md", "# REST API\nendpoints");
        write("misc.md", "nothing to see");
        MdToolWindowPanel panel = openPanel();

        // Classifying all by rules puts api.md under its rule category from its contents and
        // leaves misc.md uncategorized.
        toolbar(panel, I18n.t("tb.classify"), I18n.t("classify.rule"));
        awaitNotice(I18n.t("notify.ruleDone"));
        assertEquals(List.of("接口文档[api.md]", "未分类[misc.md]"), groups(panel));

        // The single-file rule run reports either a hit with the category or a miss.
        menu(panel, file(panel, "docs/api.md"), I18n.t("tree.category"), I18n.t("tree.ruleThis"));
        awaitNotice(I18n.f("notify.ruleOne.hit", "api.md", "接口文档"));
        menu(panel, file(panel, "misc.md"), I18n.t("tree.category"), I18n.t("tree.ruleThis"));
        awaitNotice(I18n.f("notify.ruleOne.miss", "misc.md"));
    }

    @Test
    void effectiveCategoryTakesMappingThenLibraryThenStoredThenRules() throws Exception {
        write("需求库/mapped.md", "# api");
        write("需求库/req.md", "# api");
        write("docs/stored-api.md", "# api");
        write("docs/api.md", "# api");
        write("misc.md", "nothing");
        // The mapping key starts with ./ yet still matches the file, and it outranks the library
        // folder the file sits in.
        AiSettings.getInstance().getDirMapping().put("./需求库/mapped.md", "会议记录");
        MdToolWindowPanel panel = openPanel();
        CategoryService cats = CategoryService.getInstance(project);
        // Both files get a stored category: for req.md the library folder still wins, for
        // stored-api.md the stored value beats the rule its text would match.
        for (String p : Arrays.asList("需求库/req.md", "docs/stored-api.md")) {
            cats.store(file(panel, p).getFile(), "笔记备忘");
        }

        assertEquals("会议记录", category(panel, "需求库/mapped.md"));
        assertEquals("需求库", category(panel, "需求库/req.md"));
        assertEquals("笔记备忘", category(panel, "docs/stored-api.md"));
        assertEquals("接口文档", category(panel, "docs/api.md"));
        assertEquals("未分类", category(panel, "misc.md"));
    }

    private static String category(MdToolWindowPanel panel, String path) {
        // effectiveCategory is private, so it is called by reflection on the event thread.
        return onEdt(() -> (String) call(panel, "effectiveCategory", file(panel, path)));
    }

    @Test
    void movesIntoCategoryFolderRenamingOnClashButNotOntoItselfAndIgnores() throws Exception {
        write("notes.md", "# mine");
        write("设计文档/notes.md", "# theirs");
        write("todo.md", "# todo");
        MdToolWindowPanel panel = openPanel();

        // Moving to a category creates its folder, moves the file there and records that category
        // for the moved file.
        rebuilt(panel, () -> menu(panel, file(panel, "todo.md"), I18n.t("tree.category"), "计划任务"));
        assertTrue(new File(dir.toFile(), "计划任务/todo.md").isFile());
        assertEquals("计划任务", CategoryService.getInstance(project).categoryOf(file(panel, "计划任务/todo.md").getFile()));

        // A clash with an existing notes.md leaves that file alone and moves ours to a name with a
        // numeric suffix.
        rebuilt(panel, () -> menu(panel, file(panel, "notes.md"), I18n.t("tree.category"), "设计文档"));
        assertFalse(new File(dir.toFile(), "notes.md").exists());
        assertEquals("# theirs", read("设计文档/notes.md"));
        String moved = paths(panel).stream().filter(p -> p.matches("设计文档/notes-\\d+\\.md")).findFirst().orElseThrow();
        assertEquals("# mine", read(moved));

        // Moving a file into the folder it already sits in only raises a notice and writes
        // nothing.
        menu(panel, file(panel, "设计文档/notes.md"), I18n.t("tree.category"), "设计文档");
        awaitNotice(I18n.f("notify.alreadyThere", "notes.md"));
        assertEquals("# theirs", read("设计文档/notes.md"));

        // Ignore drops the file from the tree, and a refresh does not bring it back because the
        // ignore list keeps it.
        menu(panel, file(panel, "设计文档/notes.md"), I18n.t("tb.ignore"));
        assertFalse(paths(panel).contains("设计文档/notes.md"));
        rebuilt(panel, () -> button(panel, I18n.t("tb.refresh")).doClick(0));
        assertFalse(paths(panel).contains("设计文档/notes.md"));
        assertEquals(1, CategoryService.getInstance(project).getIgnored().size());
    }

    @Test
    void zipsSelectionWithEntriesNamedByGroupMode() throws Exception {
        write("a/readme.md", "# one");
        write("b/readme.md", "# two");
        write("c/other.md", "# other");
        MdToolWindowPanel panel = openPanel();
        for (String p : List.of("a/readme.md", "b/readme.md")) {
            // The same stored category for both, containing /, : and *, so entry names built from
            // it can be checked.
            CategoryService.getInstance(project).store(file(panel, p).getFile(), "Q/A: *");
        }
        // In the starting mode entries keep their relative paths, so the two readme.md files
        // cannot clash.
        assertEquals(Map.of("a/readme.md", "# one", "b/readme.md", "# two"), zip(panel, "a/readme.md", "b/readme.md"));
        groupMode(panel, "group.none");
        // Without grouping entries are bare file names; the second readme.md becomes readme-2.md.
        assertEquals(Map.of("readme.md", "# one", "readme-2.md", "# two"), zip(panel, "a/readme.md", "b/readme.md"));
        groupMode(panel, "group.smart");
        // In smart mode the folder is the category with each /, : and * turned into _ while the
        // space stays; other.md lands under the uncategorized name.
        assertEquals(Map.of("Q_A_ _/readme.md", "# one", "Q_A_ _/readme-2.md", "# two", "未分类/other.md", "# other"),
                zip(panel, "a/readme.md", "b/readme.md", "c/other.md"));
    }

    /** Selects these documents, runs the menu's zip item and reads the written archive back: entry name -> text. */
    private Map<String, String> zip(MdToolWindowPanel panel, String... selected) throws Exception {
        select(panel, selected);
        // Clearing first keeps a done notice from an earlier call from ending this wait.
        notices.clear();
        menu(panel, file(panel, selected[0]), I18n.t("zip.action"));
        awaitNotice(I18n.f("zip.done", selected.length, ""));
        File archive;
        try (Stream<Path> files = Files.list(dir)) {
            // The archive is taken as the first .zip in the project folder, which works because
            // each call deletes its archive below.
            archive = files.filter(p -> p.toString().endsWith(".zip")).findFirst().orElseThrow().toFile();
        }
        // Keeps entries in archive order, though the callers' Map.equals ignores order anyway.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(archive)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Deleted so the next call finds only its own archive.
        Files.delete(archive.toPath());
        return entries;
    }

    /** Selects these documents in the tree, as clicks with Ctrl held would. */
    private static void select(MdToolWindowPanel panel, String... selected) {
        onEdt(() -> {
            JTree tree = tree(panel);
            List<TreePath> paths = new ArrayList<>();
            // Rows are expanded first, since files inside collapsed groups have no row;
            // getRowCount is read anew on each pass, so rows added by expanding are visited too.
            for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
            // Picks file nodes by relative path; group nodes are skipped since their user object
            // is not an MdFile.
            for (int row = 0; row < tree.getRowCount(); row++) {
                Object node = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
                if (node instanceof MdFile && List.of(selected).contains(((MdFile) node).getRelativePath())) {
                    paths.add(tree.getPathForRow(row));
                }
            }
            // Replaces the whole selection at once, so earlier selections do not linger.
            tree.setSelectionPaths(paths.toArray(new TreePath[0]));
        });
    }

    @Test
    void opensDocumentByDoubleClickAndByMenu() throws Exception {
        File a = write("a.md", "# A");
        File b = write("docs/b.md", "# B");
        MdToolWindowPanel panel = openPanel();
        select(panel, "a.md");
        JTree tree = tree(panel);

        // a.md was selected first, and this event with click count 2 is a double click, expected
        // to open that selection.
        assertEquals("open: " + a.getPath(), printed(() -> tree.dispatchEvent(
                new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false))).trim());
        // The menu's open item opens the file it was invoked on.
        assertEquals("open: " + b.getPath(), printed(() -> menu(panel, file(panel, "docs/b.md"), I18n.t("tree.open"))).trim());
    }

    @Test
    void copiesTheDocumentsFullPath() throws Exception {
        File b = write("docs/b.md", "# B");
        MdToolWindowPanel panel = openPanel();

        assertEquals("copy: " + b.getPath(), printed(() -> menu(panel, file(panel, "docs/b.md"), I18n.t("tree.copyPath"))).trim());
    }

    @Test
    void aboutShowsTheVersionFromPluginXmlAndTheLicence() throws Exception {
        MdToolWindowPanel panel = openPanel();
        // Read straight from plugin.xml, so the dialog must show this same value.
        String version = PluginXml.text("version");

        String shown = printed(() -> toolbar(panel, I18n.t("about.action")));
        assertFalse(version.isBlank());
        assertContains(shown, "message: " + I18n.t("about.title"));
        assertContains(shown, "v" + version + "</h3>");
        // The licence line uses a full-width colon.
        assertContains(shown, I18n.t("about.license") + "：Apache-2.0");
    }
}
