/*
 * Runs one quick AI operation on a markdown file and streams the reply into a read-only text area.
 * The user can then copy the reply, append it to the source file under a timed heading, or save it
 * as a new sibling file. The constructor builds one client from the current settings and calls
 * init() to build the panel; only then does it start the request on a pooled thread. Every
 * callback routes text through appendUi, so Swing is touched only via Ui.invokeLater. Cancel,
 * Close and Stop all call cancel on that same client.
 */
package com.ixmelor.mdassistant.ui;

import com.ixmelor.mdassistant.ai.AiClient;
import com.ixmelor.mdassistant.ai.AiConfig;
import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.model.MdFile;
import com.ixmelor.mdassistant.util.I18n;
import com.ixmelor.mdassistant.util.MdText;
import com.ixmelor.mdassistant.util.Notify;
import com.ixmelor.mdassistant.util.Ui;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows AI output in a dialog with action buttons:
 *  复制 / 追加到文档 / 另存为 / 停止. */
public class AiResultDialog extends DialogWrapper {
    /**
     * Cap on document characters sent to the model: a 25,000-character file is cut to its first
     * 20,000 characters, followed by a truncation note.
     */
    private static final int MAX_DOC_CHARS = 20000;

    private final Project project;
    private final MdFile file;
    private final QuickOp op;
    private final JTextArea resultArea;
    private final AiClient client;

    public AiResultDialog(@NotNull Project project, @NotNull MdFile file, @NotNull QuickOp op) {
        super(project, true);
        this.project = project;
        this.file = file;
        this.op = op;
        this.resultArea = new JBTextArea(24, 70);
        setTitle(I18n.f("dlg.title", op.getName(), file.getName()));
        setOKButtonText(I18n.t("dlg.close"));
        resultArea.setLineWrap(true);
        resultArea.setWrapStyleWord(true);
        resultArea.setEditable(false);
        // Settings are read once here, so later changes to AiSettings do not reach this dialog's
        // client.
        this.client = new AiClient(AiConfig.from(AiSettings.getInstance()));
        // init() must come before start(), so resultArea is already placed in the panel when the
        // first delta or the not-configured note arrives.
        init();
        if (!AiSettings.getInstance().isConfigured()) {
            appendUi(I18n.t("dlg.notConfigured"));
        } else {
            start();
        }
    }

    @Override
    protected Action[] createActions() {
        // Only Close is shown in the footer; copy, append, save and stop live in the button row
        // built in createCenterPanel.
        return new Action[]{getOKAction()};
    }

    @Override
    public void doCancelAction() {
        // Window close and Escape end up here; the client is told to cancel before the dialog
        // closes.
        client.cancel();
        close(DialogWrapper.CANCEL_EXIT_CODE);
    }

    /** The Close button stops generation too. */
    @Override
    protected void doOKAction() {
        client.cancel();
        super.doOKAction();
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        JPanel p = new JPanel(new BorderLayout(8, 8));
        p.setPreferredSize(new Dimension(760, 560));
        JBLabel caption = new JBLabel(I18n.f("dlg.caption", file.getRelativePath(), op.getName()));
        p.add(caption, BorderLayout.NORTH);
        p.add(ScrollPaneFactory.createScrollPane(resultArea), BorderLayout.CENTER);

        JButton btnCopy = new JButton(I18n.t("dlg.copy"));
        JButton btnAppend = new JButton(I18n.t("dlg.append"));
        JButton btnSaveAs = new JButton(I18n.t("dlg.saveAs"));
        JButton btnStop = new JButton(I18n.t("dlg.stopGen"));
        btnStop.setForeground(new Color(0xC0392B));

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        btnRow.add(btnCopy);
        btnRow.add(btnAppend);
        btnRow.add(btnSaveAs);
        // Blank label used as a gap that sets Stop apart from the other three buttons.
        btnRow.add(new JBLabel("    "));
        btnRow.add(btnStop);
        p.add(btnRow, BorderLayout.SOUTH);

        btnCopy.addActionListener(e -> CopyPasteManager.getInstance()
                .setContents(new StringSelection(resultArea.getText())));
        btnAppend.addActionListener(e -> appendToDocument());
        btnSaveAs.addActionListener(e -> saveAsNewDocument());
        // Stop leaves the dialog open; the stopped note lands after any text already streamed, so
        // it becomes part of what Copy, Append and Save use.
        btnStop.addActionListener(e -> {
            client.cancel();
            appendUi(I18n.t("dlg.stopped"));
        });
        return p;
    }

    private void start() {
        String content = MdText.read(file.getFile());
        // An unreadable file does not abort: the failure message itself is sent as the document
        // content.
        if (content == null) content = I18n.t("dlg.readFail");
        if (content.length() > MAX_DOC_CHARS) {
            content = content.substring(0, MAX_DOC_CHARS) + "\n……（内容过长，已截断）";
        }
        // Prompt layout: the op's prompt, a blank line, a line naming the document, a blank line,
        // then the possibly truncated content.
        String userMsg = op.prompt + "\n\n以下是文档《" + file.getName() + "》的内容：\n\n" + content;
        // The chat runs on a pooled thread so the event thread stays free while deltas arrive.
        ApplicationManager.getApplication().executeOnPooledThread(() ->
                client.chat(null, Collections.singletonList(new AiClient.Msg("user", userMsg)),
                        new AiClient.Callback() {
                            @Override public void onDelta(String t) { appendUi(t); }
                            // The full text is not appended again, because the deltas have already
                            // built it up in the area.
                            @Override public void onSuccess(String full) { appendUi(I18n.t("dlg.done")); }
                            @Override public void onError(String msg) { appendUi(I18n.f("chat.err", msg)); }
                        }));
    }

    /**
     * Safe to call from any thread; moving the caret to the end keeps the newest text in view.
     */
    private void appendUi(String text) {
        Ui.invokeLater(() -> {
            resultArea.append(text);
            resultArea.setCaretPosition(resultArea.getDocument().getLength());
        });
    }

    private void appendToDocument() {
        // The area's whole text, status notes included, with outer whitespace trimmed.
        String result = resultArea.getText().trim();
        if (result.isEmpty()) { Notify.warn(project, I18n.t("dlg.empty")); return; }
        // The file is re-read rather than using the text sent earlier, so edits made meanwhile are
        // kept, unsaved ones in an open Document too; an unreadable file is left untouched and
        // reported.
        Document doc = FileDocumentManager.getInstance().getDocument(file.getFile());
        String original = doc != null ? doc.getText() : MdText.read(file.getFile());
        if (original == null) { Notify.error(project, I18n.f("dlg.writeFail", I18n.t("dlg.readFail"))); return; }
        // The result goes after a horizontal rule and a level-two heading of the op name plus
        // local time in yyyy-MM-dd HH:mm form.
        String merged = original + "\n\n---\n\n## AI " + op.getName() + " · "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())
                + "\n\n" + result + "\n";
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                VirtualFile vf = file.getFile();
                // Writing through the open Document keeps the editor in step, and saveDocument
                // then flushes it to disk; without a Document the file is written directly.
                if (doc != null) {
                    doc.setText(merged);
                    FileDocumentManager.getInstance().saveDocument(doc);
                } else {
                    VfsUtil.saveText(vf, merged);
                }
                // The notice and the editor opening are deferred until after the write command.
                Ui.invokeLater(() -> {
                    Notify.info(project, I18n.f("dlg.appended", file.getName()));
                    // 打开编辑器，让用户立刻看到变化
                    FileEditorManager.getInstance(project).openFile(file.getFile(), true);
                });
            } catch (IOException e) {
                Notify.error(project, I18n.f("dlg.writeFail", e.getMessage()));
            }
        });
    }

    private void saveAsNewDocument() {
        String result = resultArea.getText().trim();
        if (result.isEmpty()) { Notify.warn(project, I18n.t("dlg.empty")); return; }
        VirtualFile parent = file.getFile().getParent();
        // A file with no parent directory makes this return without any notice.
        if (parent == null) return;
        String base = file.getFile().getNameWithoutExtension();
        String name = base + "-ai.md";
        // On a clash, notes-ai.md becomes notes-ai- followed by the current milliseconds and .md;
        // that second name is not checked again.
        if (parent.findChild(name) != null) name = base + "-ai-" + System.currentTimeMillis() + ".md";
        // Effectively final copy, so the write-command lambda can capture the chosen name.
        String fileName = name;
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                VirtualFile nf = parent.createChildData(this, fileName);
                VfsUtil.saveText(nf, result);
                Ui.invokeLater(() -> FileEditorManager.getInstance(project).openFile(nf, true));
            } catch (IOException e) {
                Notify.error(project, I18n.f("dlg.saveFail", e.getMessage()));
            }
        });
    }
}
