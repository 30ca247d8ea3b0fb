/*
 * Syncs the AI rules file through the toolbar, then checks the managed block, the text around it,
 * the library folders, and a target inside sub-folders.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.cat.AiRulesGenerator;
import com.ixmelor.mdassistant.ui.MdToolWindowPanel;
import com.ixmelor.mdassistant.util.I18n;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 7: the managed block of AI rules. */
class RulesSyncTest extends PluginTestSupport {

    @Test
    void writesManagedBlockKeepsOwnTextAndCreatesLibraries() throws Exception {
        write("AGENTS.md", "my notes\n");
        write("错误库/leak.md", "# Key leak\n\nkey in code");
        MdToolWindowPanel panel = openPanel();

        sync(panel, "AGENTS.md");
        String first = read("AGENTS.md");
        // Existing text stays first, separated from the block by a blank line; the 错误库 document is
        // listed by its title.
        assertTrue(first.startsWith("my notes\n\n" + AiRulesGenerator.BEGIN_MARKER));
        assertContains(first, "- Key leak：");
        assertContains(first, "`需求库/`");
        assertTrue(first.endsWith(AiRulesGenerator.END_MARKER + "\n"));
        for (String lib : new String[]{"需求库", "示例库", "成果库"}) assertTrue(Files.isDirectory(dir.resolve(lib)));

        // With text added after the end marker, repeated syncs must leave the file exactly as it
        // is.
        write("AGENTS.md", first + "tail\n");
        for (int i = 0; i < 2; i++) {
            notices.clear();
            sync(panel, "AGENTS.md");
            assertEquals(first + "tail\n", read("AGENTS.md"));
        }
    }

    @Test
    void writesIntoTargetInSubFolder() throws Exception {
        AiSettings.getInstance().setAiRulesTarget("rules/ai/CLAUDE.md");
        // With folder creation off, the library folders must not appear, while the target's
        // missing parent folders are still created.
        AiSettings.getInstance().setAutoCreateLibDirs(false);
        MdToolWindowPanel panel = openPanel();
        sync(panel, "CLAUDE.md");
        assertTrue(read("rules/ai/CLAUDE.md").startsWith(AiRulesGenerator.BEGIN_MARKER));
        assertTrue(Files.notExists(dir.resolve("需求库")));
    }

    private void sync(MdToolWindowPanel panel, String name) {
        // Waits for the success notice, which carries the target's file name.
        toolbar(panel, I18n.t("tb.syncRules"));
        awaitNotice(I18n.f("notify.rulesSynced", name));
    }
}
