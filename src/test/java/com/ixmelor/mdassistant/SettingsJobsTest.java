/*
 * Drives the plug-in's AI settings page and the tool-window actions that lead to it, through the
 * shared test support. The page class named in plugin.xml is built and filled on the Swing event
 * thread. Its component's setters then edit it, and the results are compared with AiSettings and
 * the project's CategoryService after reset or apply. The connection test points the page at the
 * fake model server and polls the status label for the result.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ai.AiClient;
import com.ixmelor.mdassistant.ai.AiConfig;
import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.cat.CategoryService;
import com.ixmelor.mdassistant.ui.ChatPanel;
import com.ixmelor.mdassistant.ui.MdToolWindowPanel;
import com.ixmelor.mdassistant.ui.settings.AiConfigurable;
import com.ixmelor.mdassistant.ui.settings.AiSettingsComponent;
import com.ixmelor.mdassistant.util.I18n;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 8, 19 and 20: opening the settings page, the page itself and its connection test. */
class SettingsJobsTest extends PluginTestSupport {

    /**
     * Set by open(); tests call reset, isModified and apply on this same instance and look up
     * buttons under root.
     */
    private AiConfigurable page;
    private JComponent root;

    /** Opens the settings page that plugin.xml declares, as ShowSettingsUtil does. */
    private AiSettingsComponent open() throws ReflectiveOperationException {
        // The class comes from the projectConfigurable declaration, so a wrong class name there
        // fails here; it is built with the project as its only constructor argument.
        page = (AiConfigurable) declared("projectConfigurable", "instance").getConstructor(Project.class).newInstance(project);
        root = onEdt(() -> page.createComponent());
        // reset runs after createComponent so the stored settings are copied into the component
        // built there; the private component field is read only after both.
        onEdt(() -> page.reset());
        return (AiSettingsComponent) field(page, "component");
    }

    @Test
    void gearAndUnconfiguredChatOpenTheSettingsPage() throws Exception {
        write("a.md", "# A");
        MdToolWindowPanel panel = openPanel();
        ChatPanel chat = (ChatPanel) field(panel, "chatPanel");
        // Every entry point is expected to print this same line, so the three checks share it.
        String opened = "settings: " + AiConfigurable.DISPLAY_NAME;

        assertContains(printed(() -> toolbar(panel, I18n.t("tb.settings"))), opened);
        assertContains(printed(() -> {
            ((JTextArea) field(chat, "input")).setText("hi?");
            button(chat, I18n.t("chat.send")).doClick(0);
        }), opened);
        assertContains(printed(() -> {
            // Gives the classify button a document in context, so what opens the page is the
            // missing configuration.
            chat.setContext(file(panel, "a.md"));
            button(chat, I18n.t("chat.classify")).doClick(0);
        }), opened);
        // Only the two chat actions add the needs-configuration notice, the gear opens the page
        // silently, hence a count of two; the empty request list shows nothing reached the fake
        // server.
        assertEquals(2, notices.stream().filter(n -> n.contains(I18n.t("notify.needConfig"))).count());
        assertTrue(llm.requests.isEmpty());
    }

    @Test
    void resetFillsModifiedTracksAndApplyStoresEveryField() throws Exception {
        AiSettings s = AiSettings.getInstance();
        // Stored before the page opens, so the values read next show that reset filled the
        // component.
        s.setModel("m1");
        s.setRuleExtra("be brief");
        AiSettingsComponent c = open();
        assertEquals("m1", c.getModel());
        assertEquals("be brief", c.getRuleExtra());
        // Right after reset the component matches storage, so nothing counts as modified.
        assertFalse(onEdt(() -> page.isModified()));

        // Every setter runs on the event thread, as Swing components expect, and touches each
        // field the assertions below read back.
        onEdt(() -> {
            c.setProvider("anthropic");
            c.setBaseUrl("http://127.0.0.1:1");
            c.setModel("m2");
            c.setApiKey("k2");
            c.setMaxTokens(99);
            c.setTimeout(7);
            c.setUiLanguage("zh");
            c.setAiToolDirsText(".x");
            c.setShowAiToolDocs(true);
            c.setChatCollapsedByDefault(true);
            c.setDefaultGroupMode(2);
            c.setAutoCreateLibs(false);
            c.setRulesTarget("R.md");
            c.setRuleRead(false);
            c.setRuleExample(false);
            c.setRuleAvoid(false);
            c.setRuleArchive(false);
            c.setRuleExtra("x");
            c.setDirMapping(Map.of("docs/", "会议记录"));
            ((JComboBox<?>) field(c, "libExa")).setSelectedIndex(0);
        });
        assertTrue(onEdt(() -> page.isModified()));
        onEdt(() -> {
            // Any exception from apply is rethrown as an AssertionError, which the lambda may
            // throw, so it fails the test.
            try {
                page.apply();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(List.of("anthropic", "http://127.0.0.1:1", "m2", "k2", 99, 7, "zh", ".x"),
                List.of(s.getProvider(), s.getBaseUrl(), s.getModel(), s.getApiKey(), s.getMaxTokens(),
                        s.getTimeoutSeconds(), s.getUiLanguage(), s.getAiToolDirsText()));
        assertEquals(List.of(true, true, 2, false, "R.md", false, false, false, false, "x"),
                List.of(s.isShowAiToolDocs(), s.isChatAreaCollapsed(), s.getDefaultGroupMode(), s.isAutoCreateLibDirs(),
                        s.getAiRulesTarget(), s.isRuleReadRequirement(), s.isRulePreferExample(), s.isRuleAvoidError(),
                        s.isRuleArchiveResult(), s.getRuleExtra()));
        assertEquals(Map.of("docs/", "会议记录"), s.getDirMapping());
        // Picking the first entry of the example-library box is stored as a project-level override
        // with an empty value, while the global example library checked next keeps its value.
        assertEquals(Map.of("exa", ""), CategoryService.getInstance(project).getKnowledgeOverrides());
        assertEquals("示例库", s.getLibExample());
        // After apply the component and storage agree again.
        assertFalse(onEdt(() -> page.isModified()));
    }

    @Test
    void categoryLibraryEditKeepsKnowledgeChoicesResetUndoesBothAndSaveAsGlobal() throws Exception {
        // A project-level knowledge choice made before opening, so reset must show it in the
        // knowledge boxes.
        CategoryService.getInstance(project).getKnowledgeOverrides().put("req", "设计文档");
        AiSettingsComponent c = open();
        // Editing the category library must keep the knowledge choices: the project override for
        // req and the untouched err choice both survive the click.
        click(button(root, "+"));
        assertEquals("设计文档", c.getKnowledgeSelection().get("req"));
        assertEquals("错误库", c.getKnowledgeSelection().get("err"));
        onEdt(() -> ((JComboBox<?>) field(c, "libErr")).setSelectedItem("会议记录"));
        assertTrue(onEdt(() -> page.isModified()));
        // reset undoes both the library edit and the err choice, restoring what storage holds.
        onEdt(() -> page.reset());
        assertEquals(AiSettings.getInstance().getCategories(), c.getLibrary());
        assertEquals("错误库", c.getKnowledgeSelection().get("err"));
        assertFalse(onEdt(() -> page.isModified()));

        // Saving as global moves the project override into the global requirement library and
        // empties the project overrides.
        click(button(root, I18n.t("set.saveGlobal")));
        assertEquals("设计文档", AiSettings.getInstance().getLibRequirement());
        assertTrue(CategoryService.getInstance(project).getKnowledgeOverrides().isEmpty());
    }

    @Test
    void restoresIgnoredDocuments() throws Exception {
        CategoryService.getInstance(project).ignore(new VirtualFile(write("a.md", "a")));
        open();
        click(button(root, I18n.t("set.restoreAll")));
        assertTrue(CategoryService.getInstance(project).getIgnored().isEmpty());
    }

    @Test
    void testsConnectionWithDiagnosisAndBuildsCurl() throws Exception {
        AiSettingsComponent c = open();
        JLabel status = (JLabel) field(c, "status");
        onEdt(() -> {
            c.setBaseUrl(llm.url());
            c.setModel("m");
            c.setApiKey("wrong");
        });
        // The 401 JSON error must yield a failure text carrying both the status and the hint for
        // that status.
        llm.answer(r -> new FakeLlm.Reply(401, "application/json", "{\"error\":{\"message\":\"bad key\"}}"));
        click(button(root, I18n.t("set.test")));
        // The result arrives later, so the label is polled until it starts with the failure text;
        // formatting with an empty detail gives that text's fixed start.
        await(() -> onEdt(() -> status.getText()).startsWith(I18n.f("set.testFail", "")));
        assertContains(onEdt(() -> status.getText()), "HTTP 401");
        assertContains(onEdt(() -> status.getText()), I18n.t("set.hint401"));

        llm.answer(r -> FakeLlm.openAi("OK"));
        click(button(root, I18n.t("set.test")));
        await(() -> onEdt(() -> status.getText()).startsWith(I18n.f("set.testOk", "")));

        // Each protocol's curl command carries its own authentication headers: a Bearer token for
        // openai, an x-api-key plus a version header for anthropic.
        assertContains(AiClient.toCurl(new AiConfig("openai", "http://h", "m", "k", 1, 1)),
                " -H \"Content-Type: application/json\" -H \"Authorization: Bearer k\"");
        assertContains(AiClient.toCurl(new AiConfig("anthropic", "http://h", "m", "k", 1, 1)),
                " -H \"Content-Type: application/json\" -H \"x-api-key: k\" -H \"anthropic-version: 2023-06-01\"");
    }
}
