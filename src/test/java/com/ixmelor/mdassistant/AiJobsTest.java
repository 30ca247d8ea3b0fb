/*
 * Drives the tool window's LLM features against the local FakeLlm server: batch and
 * single-document AI classification, quick operations streamed into the result dialog, and the
 * chat panel with its history, Stop button and classify button. Each test points the settings at
 * the server and scripts the reply. It then acts through menus or buttons on the event thread and
 * polls the recorded requests, stored categories, tree groups or notices until the expected state
 * appears.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ai.AiConfig;
import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.ai.Json;
import com.ixmelor.mdassistant.cat.CategoryService;
import com.ixmelor.mdassistant.ui.AiResultDialog;
import com.ixmelor.mdassistant.ui.ChatPanel;
import com.ixmelor.mdassistant.ui.MdToolWindowPanel;
import com.ixmelor.mdassistant.ui.QuickOp;
import com.ixmelor.mdassistant.util.I18n;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs that call the LLM: AI classification, quick operations, chat and its classify button. */
class AiJobsTest extends PluginTestSupport {

    /**
     * Matches each numbered document line that the classification prompt lists, such as "3. 《" at
     * a line start; group 1 is the number the reply echoes back as "i".
     */
    private static final Pattern DOC = Pattern.compile("(?m)^(\\d+)\\. 《");

    @Test
    void classifiesAllButAiToolDocsByAiInBatchesOfFifteen() throws Exception {
        // Sixteen ordinary documents give one full batch of 15 and a batch of 1. The setting below
        // lists the tool document in the tree, but it is expected to stay out of both requests.
        for (int i = 0; i < 16; i++) write(String.format("docs/d%02d.md", i), "# Doc " + i);
        write(".cursor/tool.md", "# Tool");
        AiSettings.getInstance().setShowAiToolDocs(true);
        llm.configure(AiConfig.PROVIDER_OPENAI);
        // Answers every batch by echoing each listed number with a category, except number 2,
        // which gets an unknown name.
        llm.answer(r -> {
            String prompt = r.messages();
            StringBuilder results = new StringBuilder();
            Matcher m = DOC.matcher(prompt);
            while (m.find()) {
                String c = m.group(1).equals("2") ? "Bogus" : "接口文档";
                results.append(results.length() == 0 ? "" : ",").append("{\"i\":").append(m.group(1)).append(",\"c\":\"").append(c).append("\"}");
            }
            // The results come wrapped in a fenced json block, so the classifier has to accept a
            // fenced reply.
            return FakeLlm.openAi("```json\n{\"results\":[" + results + "]}\n```");
        });
        MdToolWindowPanel panel = openPanel();

        toolbar(panel, I18n.t("tb.classify"), I18n.t("classify.ai"));
        CategoryService cats = CategoryService.getInstance(project);
        // Waits until each document outside the AI tool folders has a stored category, meaning
        // both batches were applied.
        await(() -> panel.getFiles().stream().allMatch(f -> f.isFromAiToolDir() || cats.categoryOf(f.getFile()) != null));
        assertEquals(2, llm.requests.size());
        assertNull(cats.categoryOf(file(panel, ".cursor/tool.md").getFile()));
        assertEquals(15, count(llm.requests.get(0).messages()));
        assertEquals(1, count(llm.requests.get(1).messages()));
        // d01 is the second document of the first batch, numbered 2, so its unknown category
        // "Bogus" ends up stored as "其他".
        assertEquals("其他", cats.categoryOf(file(panel, "docs/d01.md").getFile()));
        assertEquals("接口文档", cats.categoryOf(file(panel, "docs/d15.md").getFile()));
        assertEquals("接口文档", cats.categoryOf(file(panel, "docs/d00.md").getFile()));
        await(() -> groups(panel).get(1).startsWith("接口文档"));
    }

    private static int count(String prompt) {
        int n = 0;
        Matcher m = DOC.matcher(prompt);
        while (m.find()) n++;
        return n;
    }

    @Test
    void aiClassificationReportsMalformedReplyAndMissingSettings() throws Exception {
        write("a.md", "# A");
        MdToolWindowPanel panel = openPanel();

        toolbar(panel, I18n.t("tb.classify"), I18n.t("classify.ai"));
        awaitNotice(I18n.t("notify.needConfig"));
        assertTrue(llm.requests.isEmpty());

        llm.configure(AiConfig.PROVIDER_OPENAI);
        // This JSON reply lacks the "results" array that the batch reply above uses; the failure
        // notice quotes the raw reply text.
        llm.answer(r -> FakeLlm.openAi("{\"items\":[]}"));
        menu(panel, file(panel, "a.md"), I18n.t("tree.category"), I18n.t("tree.aiThis"));
        awaitNotice(I18n.f("notify.classifyFail", I18n.f("classify.badFormat", "{\"items\":[]}")));
        assertNull(CategoryService.getInstance(project).categoryOf(file(panel, "a.md").getFile()));
    }

    @Test
    void quickOperationFromMenuStreamsIntoDialogThenAppendsAndSavesAsNew() throws Exception {
        write("notes.md", "# Notes\nbody");
        llm.configure(AiConfig.PROVIDER_OPENAI);
        llm.answer(r -> FakeLlm.openAiStream("- point ", "one"));
        MdToolWindowPanel panel = openPanel();
        QuickOp translate = QuickOp.ALL.get(1);
        // Runs the second quick operation from the document's AI sub-menu; its request must open
        // with the operation's prompt as a user message.
        menu(panel, file(panel, "notes.md"), I18n.t("tree.aiOps"), translate.getName());
        await(() -> llm.requests.size() == 1);
        assertTrue(llm.requests.get(0).messages().startsWith("user: " + translate.prompt + "\n"));
        llm.requests.clear();

        // Building the dialog starts the request for the first quick operation. The two streamed
        // pieces are joined, and the done marker is added when the stream ends.
        AiResultDialog dialog = onEdt(() -> new AiResultDialog(project, file(panel, "notes.md"), QuickOp.ALL.get(0)));
        JTextArea result = (JTextArea) field(dialog, "resultArea");
        await(() -> onEdt(() -> result.getText()).endsWith(I18n.t("dlg.done")));
        assertEquals("- point one" + I18n.t("dlg.done"), onEdt(() -> result.getText()));
        assertContains(llm.requests.get(0).messages(), QuickOp.ALL.get(0).prompt);
        assertContains(llm.requests.get(0).messages(), "# Notes\nbody");

        // The dialog is not shown here, so its center panel is built by reflection to reach the
        // Append and Save-as buttons.
        JComponent center = onEdt(() -> (JComponent) call(dialog, "createCenterPanel"));
        click(button(center, I18n.t("dlg.append")));
        // Append keeps the original text, then adds a separator and a heading that names the
        // operation, and ends with the result plus a newline. As the expected ending shows, the
        // done marker reads "\n(done)" in English.
        assertTrue(read("notes.md").startsWith("# Notes\nbody\n\n---\n\n## AI " + QuickOp.ALL.get(0).getName()));
        assertTrue(read("notes.md").endsWith("- point one\n(done)\n"));
        click(button(center, I18n.t("dlg.saveAs")));
        assertEquals("- point one\n(done)", read("notes-ai.md"));

        // With the source deleted, Append must report a read failure inside the write-failure
        // notice and must not create the file again.
        Files.delete(dir.resolve("notes.md"));
        click(button(center, I18n.t("dlg.append")));
        awaitNotice(I18n.f("dlg.writeFail", I18n.t("dlg.readFail")));
        assertFalse(Files.exists(dir.resolve("notes.md")));
    }

    @Test
    void chatSendsContextAndTrimmedHistoryStreamsReplyAndStops() throws Exception {
        MdToolWindowPanel panel = openWithApiDoc("Hel", "lo");
        ChatPanel chat = (ChatPanel) field(panel, "chatPanel");

        menu(panel, file(panel, "docs/api.md"), I18n.t("tree.ask"));
        assertEquals("docs/api.md", onEdt(() -> ((JComboBox<?>) field(chat, "contextCombo")).getSelectedItem()));
        ask(chat, "first?");
        await(() -> llm.requests.size() == 1 && onEdt(() -> view(chat).contains("Hello")));
        String sent = llm.requests.get(0).messages();
        assertTrue(sent.startsWith("system: "));
        assertContains(sent, "（路径 docs/api.md）内容如下：\n# API Guide\nendpoints");
        assertContains(sent, "user: first?");

        ask(chat, "second?");
        await(() -> llm.requests.size() == 2);
        assertContains(llm.requests.get(1).messages(), "user: first?\nassistant: Hello\nuser: second?\n");
        for (int i = 3; i <= 9; i++) ask(chat, "q" + i);
        await(() -> llm.requests.size() == 9);
        // Nine questions mean 8 earlier questions, 8 replies and the new question: 17 messages
        // besides the system one. Only 16 are sent, so the oldest, "first?", is dropped.
        assertEquals(1 + 16, Json.asList(llm.requests.get(8).body.get("messages")).size());
        assertFalse(llm.requests.get(8).messages().contains("user: first?"));

        CountDownLatch gate = new CountDownLatch(1);
        // This reply pauses after "partial" and sends "late", together with the end of the stream,
        // only once the gate opens.
        llm.answer(r -> FakeLlm.openAiStreamPaused("partial", gate, "late"));
        ask(chat, "long?");
        await(() -> onEdt(() -> view(chat).contains("partial")));
        // Stop waits for the blocked read, which the next piece of the stream ends.
        SwingUtilities.invokeLater(() -> ((AbstractButton) field(chat, "stopBtn")).doClick(0));
        // Polls up to 500 times at 10 ms intervals, about 5 s, for the client's cancelled flag
        // that Stop sets.
        for (int i = 0; i < 500 && !(Boolean) field(field(chat, "client"), "cancelled"); i++) Thread.sleep(10);
        // Opening the gate ends the blocked read. The pause gives the chat time to print its
        // stopped note, which must follow "partial" directly.
        gate.countDown();
        Thread.sleep(300);
        assertTrue(onEdt(() -> view(chat)).endsWith("partial" + I18n.t("chat.stopped")));
    }

    /** A project with docs/api.md, the LLM streaming these pieces. */
    private MdToolWindowPanel openWithApiDoc(String... reply) throws Exception {
        write("docs/api.md", "# API Guide\nendpoints");
        llm.configure(AiConfig.PROVIDER_OPENAI);
        llm.answer(r -> FakeLlm.openAiStream(reply));
        return openPanel();
    }

    /** Types the question and sends it once the previous reply has come in. */
    private static void ask(ChatPanel chat, String question) {
        await(() -> onEdt(() -> ((AbstractButton) field(chat, "sendBtn")).isEnabled()));
        onEdt(() -> {
            ((JTextArea) field(chat, "input")).setText(question);
            button(chat, I18n.t("chat.send")).doClick(0);
        });
    }

    private static String view(ChatPanel chat) {
        return ((JTextPane) field(chat, "chatView")).getText();
    }

    @Test
    void chatClassifiesContextDocumentOrWarnsWithoutOne() throws Exception {
        MdToolWindowPanel panel = openWithApiDoc("会议", "记录");
        ChatPanel chat = (ChatPanel) field(panel, "chatPanel");
        // Nothing is stored yet, so in smart grouping the path rule alone puts api.md under 接口文档.
        groupMode(panel, "group.smart");
        assertEquals(List.of("接口文档[api.md]"), groups(panel));

        // With no context document, the classify button only warns and sends nothing.
        click(button(chat, I18n.t("chat.classify")));
        awaitNotice(I18n.t("chat.pickContext"));
        assertTrue(llm.requests.isEmpty());

        onEdt(() -> chat.setContext(file(panel, "docs/api.md")));
        click(button(chat, I18n.t("chat.classify")));
        // The streamed pieces join to "会议记录", which is stored and regroups the tree.
        await(() -> groups(panel).equals(List.of("会议记录[api.md]")));
        assertEquals("会议记录", CategoryService.getInstance(project).categoryOf(file(panel, "docs/api.md").getFile()));
        assertContains(llm.requests.get(0).messages(), "只输出一个类别名");
        await(() -> onEdt(() -> view(chat).contains(I18n.f("chat.applied", "会议记录").trim())));
    }
}
