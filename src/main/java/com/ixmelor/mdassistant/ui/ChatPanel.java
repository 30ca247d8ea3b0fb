/*
 * Runs an AI chat beside a list of Markdown files: the user's question, a bounded history and
 * optionally the text of one chosen file are sent to an AiClient on a pooled thread, and reply
 * chunks are streamed into a read-only styled pane. The combo box and comboFiles are rebuilt
 * together so that combo index i+1 maps to comboFiles index i, with index 0 meaning no context.
 * Send and classify each create a fresh AiClient and keep it in the client field so Stop can
 * cancel it. Because chat runs on a worker thread, transcript writes and busy-state changes go
 * through Ui.invokeLater. Classification matches the reply against the project's categories and
 * stores the match through CategoryService.
 */
package com.ixmelor.mdassistant.ui;

import com.ixmelor.mdassistant.ai.AiClient;
import com.ixmelor.mdassistant.ai.AiConfig;
import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.cat.AiClassifier;
import com.ixmelor.mdassistant.cat.CategoryService;
import com.ixmelor.mdassistant.model.MdFile;
import com.ixmelor.mdassistant.ui.settings.AiConfigurable;
import com.ixmelor.mdassistant.util.I18n;
import com.ixmelor.mdassistant.util.MdText;
import com.ixmelor.mdassistant.util.Notify;
import com.ixmelor.mdassistant.util.Ui;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBTextArea;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 工具窗口中的 AI 聊天区：
 * - 顶部「当前关注的文档」下拉，决定消息的上下文（为空 = 不带上下文对话）；
 * - 中部主体可折叠：展开为历史聊天框，收起后仅留底部输入区 + 一个小按钮用于重新打开；
 * - 底部输入区位于最下方，结果在该区域上方区域刷新显示。
 */
public class ChatPanel extends JPanel {

    /**
     * Used in send: with 17 messages, subList(0, 1) is cleared, so only the newest 16 are kept and
     * sent.
     */
    private static final int MAX_HISTORY = 16;     // 保留最近的对话消息数（避免上下文过长）
    /**
     * Used in buildSystem: a 20000-character file is cut to its first 15000 characters plus a
     * truncation note.
     */
    private static final int MAX_DOC_CHARS = 15000; // 注入系统提示的文档最大字符数

    private final Project project;
    /**
     * Queried on every refreshContexts to get the files offered in the context combo.
     */
    private final Supplier<List<MdFile>> filesSupplier;
    /**
     * Run after classification stores a category, so other views can pick up the change.
     */
    private final Runnable onCategoryChanged;
    /** 主体展开/收起时回调（true = 刚收起） */
    private final Consumer<Boolean> onAreaToggle;

    /**
     * Read-only transcript; text is added only by insert, which always appends at the end.
     */
    private final JTextPane chatView = new JTextPane();
    private final ComboBox<String> contextCombo = new ComboBox<>();
    /**
     * Index i here matches combo index i + 1, because combo index 0 is the no-context entry.
     */
    private final List<MdFile> comboFiles = new ArrayList<>(); // 与 combo 第 2 项起一一对应

    private final JBTextArea input = new JBTextArea(3, 24);
    private final JButton classifyBtn = new JButton();
    private final JButton sendBtn = new JButton();
    private final JButton stopBtn = new JButton();
    private final JButton clearBtn = new JButton();
    private final JLabel collapseToggle = new JLabel();
    private JComponent contextBar;
    private JScrollPane chatScroll;
    /**
     * Created in buildInputArea, which runs after the first applyChatAreaCollapsed call, so that
     * call finds it null.
     */
    private TitledBorder inputBorder;
    /**
     * When true, the context bar and the transcript are hidden and only the input area remains.
     */
    private boolean chatAreaCollapsed;

    /**
     * Conversation sent with every chat request; changed in send, in the onSuccess lambda posted
     * to the EDT and in clearConversation.
     */
    private final List<AiClient.Msg> history = new ArrayList<>();
    /**
     * Holds only the latest request's client; Stop cancels this one.
     */
    private AiClient client;

    // 对话样式
    private final SimpleAttributeSet headUser = new SimpleAttributeSet();
    private final SimpleAttributeSet headAi = new SimpleAttributeSet();
    private final SimpleAttributeSet headSys = new SimpleAttributeSet();
    private final SimpleAttributeSet bodyStyle = new SimpleAttributeSet();
    private final SimpleAttributeSet errStyle = new SimpleAttributeSet();
    private final SimpleAttributeSet okStyle = new SimpleAttributeSet();
    private final SimpleAttributeSet hintStyle = new SimpleAttributeSet();

    /**
     * @param onAreaToggle 主体「收起/展开」时触发（true = 刚收起），为 null 则不联动
     */
    public ChatPanel(@NotNull Project project,
                     @NotNull Supplier<List<MdFile>> filesSupplier,
                     @NotNull Runnable onCategoryChanged,
                     @Nullable Consumer<Boolean> onAreaToggle) {
        this.project = project;
        this.filesSupplier = filesSupplier;
        this.onCategoryChanged = onCategoryChanged;
        this.onAreaToggle = onAreaToggle;

        setLayout(new BorderLayout());
        setBorder(JBUI.Borders.empty(2));

        StyleConstants.setBold(headUser, true);
        StyleConstants.setForeground(headUser, new Color(0x1E66C9));
        StyleConstants.setBold(headAi, true);
        StyleConstants.setForeground(headAi, new Color(0x0E7A46));
        StyleConstants.setBold(headSys, true);
        StyleConstants.setForeground(headSys, new Color(0x8C6D1F));
        StyleConstants.setForeground(errStyle, new Color(0xC0392B));
        StyleConstants.setForeground(okStyle, new Color(0x0E7A46));
        StyleConstants.setItalic(hintStyle, true);
        StyleConstants.setForeground(hintStyle, new Color(0x8A8A8A));
        // Body text uses the pane's foreground as it is at construction time.
        StyleConstants.setForeground(bodyStyle, chatView.getForeground());

        chatView.setEditable(false);
        insert(I18n.t("chat.hint"), hintStyle);

        classifyBtn.setText(I18n.t("chat.classify"));
        classifyBtn.setToolTipText(I18n.t("chat.classify.tip"));
        sendBtn.setText(I18n.t("chat.send"));
        stopBtn.setText(I18n.t("chat.stop"));
        clearBtn.setText(I18n.t("chat.clear"));

        // 「文档上下文」选取栏（常驻顶部，可收起）
        contextBar = buildContextBar();
        // Must exist before applyChatAreaCollapsed runs, because that call sets its visibility.
        chatScroll = ScrollPaneFactory.createScrollPane(chatView);

        // 按已保存的设置恢复主体展开/收起状态
        chatAreaCollapsed = AiSettings.getInstance().isChatAreaCollapsed();
        // false applies the saved state without firing onAreaToggle during construction.
        applyChatAreaCollapsed(false);

        add(contextBar, BorderLayout.NORTH);     // 上方：文档挂载下拉（可收起）
        add(chatScroll, BorderLayout.CENTER);    // 中部：主体
        add(buildInputArea(), BorderLayout.SOUTH); // 下方：输入区（始终存在）

        // Fills the combo; with no earlier selection the no-context entry stays selected.
        refreshContexts();
    }

    // ======================== UI ========================

    /** 顶部：文档挂载下拉（收起时整条隐藏，点击输入区左侧箭头按钮重新打开） */
    private JComponent buildContextBar() {
        JPanel bar = new JPanel(new BorderLayout(6, 0));
        bar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        JLabel label = new JLabel(I18n.t("chat.context"));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setToolTipText(I18n.t("chat.context.tip"));
        bar.add(label, BorderLayout.WEST);

        // Preferred width is fixed at 120 with the combo's own height, so long paths do not set
        // the bar's width; the CENTER slot still stretches it.
        contextCombo.setPreferredSize(new Dimension(120, contextCombo.getPreferredSize().height));
        contextCombo.setToolTipText(I18n.t("chat.context.tip"));
        bar.add(contextCombo, BorderLayout.CENTER);

        clearBtn.setMargin(JBUI.insets(1, 6));
        clearBtn.addActionListener(e -> clearConversation());
        bar.add(clearBtn, BorderLayout.EAST);
        return bar;
    }

    /** 底部：输入区；始终显示，收起/展开时标题随之变化 */
    private JComponent buildInputArea() {
        // Keeps the input area at least 140 pixels high, whatever its children ask for.
        JPanel area = new JPanel(new BorderLayout(6, 0)) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                // 最小高度保底
                return new Dimension(d.width, Math.max(d.height, 140));
            }
        };
        inputBorder = BorderFactory.createTitledBorder(I18n.t("chat.inputTitle"));
        area.setBorder(BorderFactory.createCompoundBorder(
                inputBorder, JBUI.Borders.empty(2, 4, 4, 4)));

        // 左侧箭头按钮：点击展开/收起聊天展示区
        // （收起时仅显示输入区，按钮仍可点击）
        collapseToggle.setToolTipText(I18n.t("chat.area.toggle"));
        collapseToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        collapseToggle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Goes through setChatAreaCollapsed, so a user click always notifies onAreaToggle.
                setChatAreaCollapsed(!chatAreaCollapsed);
            }
        });
        JPanel toggleWrap = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        toggleWrap.add(collapseToggle);
        area.add(toggleWrap, BorderLayout.WEST);

        input.setLineWrap(true);
        input.setWrapStyleWord(true);
        input.setMargin(JBUI.insets(4, 6));
        input.getEmptyText().setText(I18n.t("chat.inputHint"));
        // Only Ctrl+Enter sends; plain Enter still inserts a newline in the text area.
        input.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"), "send");
        input.getActionMap().put("send", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                send();
            }
        });
        area.add(ScrollPaneFactory.createScrollPane(input), BorderLayout.CENTER);

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 2));
        sendBtn.setFont(sendBtn.getFont().deriveFont(Font.BOLD));
        sendBtn.setForeground(new Color(0x1E66C9));
        sendBtn.addActionListener(e -> send());
        stopBtn.setForeground(new Color(0xC0392B));
        stopBtn.addActionListener(e -> stop());
        // Shown only while setBusy(true) is in effect.
        stopBtn.setVisible(false);
        classifyBtn.addActionListener(e -> classifyCurrent());
        btnRow.add(sendBtn);
        btnRow.add(stopBtn);
        btnRow.add(classifyBtn);
        area.add(btnRow, BorderLayout.SOUTH);
        return area;
    }

    /** 设置聊天展示区展开/收起，并通知联动回调 */
    private void setChatAreaCollapsed(boolean collapsed) {
        // Unlike the constructor path, this always passes true, so the callback fires.
        chatAreaCollapsed = collapsed;
        applyChatAreaCollapsed(true);
    }

    /** 当前聊天展示区是否收起 */
    public boolean isChatAreaCollapsed() {
        return chatAreaCollapsed;
    }

    /** 应用展开/收起状态并刷新图标；notifyToggle 表示是否通知联动回调 */
    private void applyChatAreaCollapsed(boolean notifyToggle) {
        // Hides the top bar and the transcript together; the input area stays visible so the
        // toggle can be clicked again.
        contextBar.setVisible(!chatAreaCollapsed);
        chatScroll.setVisible(!chatAreaCollapsed);
        collapseToggle.setIcon(chatAreaCollapsed ? AllIcons.General.ArrowRight : AllIcons.General.ArrowDown);
        collapseToggle.setToolTipText(I18n.t("chat.area.toggle"));
        if (inputBorder != null) {
            inputBorder.setTitle(I18n.t(chatAreaCollapsed ? "chat.area.collapsedTitle" : "chat.inputTitle"));
        }
        revalidate();
        repaint();
        // The callback gets the new state, so true means the panel has just collapsed.
        if (notifyToggle && onAreaToggle != null) {
            onAreaToggle.accept(chatAreaCollapsed);
        }
    }

    // ======================== 上下文 ========================

    public void refreshContexts() {
        // The old selection is remembered by its display text, because the items and comboFiles
        // are rebuilt below.
        String prev = (String) contextCombo.getSelectedItem();
        contextCombo.removeAllItems();
        comboFiles.clear();
        // Always index 0, which is why currentContext and setContext shift indexes by one.
        contextCombo.addItem(I18n.t("chat.noContext"));
        for (MdFile f : filesSupplier.get()) {
            comboFiles.add(f);
            contextCombo.addItem(f.getRelativePath());
        }
        // 尽量恢复原选项
        if (prev != null && !prev.equals(I18n.t("chat.noContext"))) {
            for (int i = 0; i < contextCombo.getItemCount(); i++) {
                if (prev.equals(contextCombo.getItemAt(i))) {
                    contextCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        contextCombo.setMaximumRowCount(20);
    }

    /** 把指定文档设为关注上下文 */
    public void setContext(@NotNull MdFile file) {
        // Matches on getFile() equality rather than object identity; if the file is not listed,
        // nothing changes, not even the collapsed state.
        for (int i = 0; i < comboFiles.size(); i++) {
            if (comboFiles.get(i).getFile().equals(file.getFile())) {
                if (chatAreaCollapsed) setChatAreaCollapsed(false); // 确保能看到聊天区
                // For example, the file at comboFiles index 2 is combo index 3.
                contextCombo.setSelectedIndex(i + 1); // +1 跳过「无关注上下文」
                return;
            }
        }
    }

    /** 让输入框获得焦点 */
    public void focusInput() {
        input.requestFocusInWindow();
        input.requestFocus();
    }

    /** 当前上下文文档，null 表示无上下文 */
    @Nullable
    private MdFile currentContext() {
        int idx = contextCombo.getSelectedIndex();
        // Index 0 means no context and -1 means no selection; the upper check covers an index with
        // no matching file.
        if (idx <= 0 || idx - 1 >= comboFiles.size()) return null;
        return comboFiles.get(idx - 1);
    }

    /**
     * Clears the model history and the whole transcript, including the start hint; a request still
     * running keeps appending its chunks.
     */
    void clearConversation() {
        history.clear();
        chatView.setText("");
    }

    // ======================== 发送 ========================

    private void send() {
        String q = input.getText().trim();
        // Whitespace-only input is ignored and left in the box.
        if (q.isEmpty()) return;
        // When not configured, the question stays in the input box while settings open.
        if (!ensureConfigured()) return;

        if (chatAreaCollapsed) setChatAreaCollapsed(false); // 发送后自动展开对话
        history.add(new AiClient.Msg("user", q));
        // Trimming happens before the request, so the sent list never exceeds MAX_HISTORY.
        if (history.size() > MAX_HISTORY) {
            history.subList(0, history.size() - MAX_HISTORY).clear();
        }
        appendMessage(I18n.t("chat.you"), q, headUser);
        input.setText("");
        // Runs on the EDT here, so buttons are disabled before the worker starts.
        setBusy(true);

        MdFile ctx = currentContext();
        String system = buildSystem(ctx);
        // A copy, so history changes after this point do not alter what this request sends.
        List<AiClient.Msg> msgs = new ArrayList<>(history); // 历史已含刚追加的 user

        // Config is read on each send, so changed settings apply to the next request.
        client = new AiClient(AiConfig.from(AiSettings.getInstance()));
        insertLater(I18n.t("chat.ai") + "\n", headAi);

        // The lambda captures this local, so the request keeps its own client even if the field is
        // replaced.
        AiClient c = client;
        ApplicationManager.getApplication().executeOnPooledThread(() ->
                c.chat(system, msgs, new AiClient.Callback() {
                    @Override
                    public void onDelta(String text) {
                        // Each chunk is posted separately; posted tasks run in order, so chunks
                        // appear in arrival order.
                        insertLater(text, bodyStyle);
                    }

                    @Override
                    public void onSuccess(String fullText) {
                        // Runs on the worker thread, so the reply is added to history on the EDT,
                        // where sends and Clear touch it; history is not trimmed here, so the next
                        // send trims it again.
                        Ui.invokeLater(() -> history.add(new AiClient.Msg("assistant", fullText)));
                        // A blank line separates this reply from the next message.
                        insertLater("\n\n", bodyStyle);
                        setBusy(false);
                    }

                    @Override
                    public void onError(String message) {
                        // On error nothing is added for the assistant, but the user's question
                        // stays in history.
                        insertLater(I18n.f("chat.err", message), errStyle);
                        setBusy(false);
                    }
                }));
    }

    // ======================== 让 AI 分类 ========================

    private void classifyCurrent() {
        MdFile ctx = currentContext();
        if (ctx == null) {
            // Classification needs a chosen document; no-context shows a warning and stops.
            Notify.warn(project, I18n.t("chat.pickContext")); // 让 AI 分类需要选定一个文档
            return;
        }
        if (!ensureConfigured()) return;

        if (chatAreaCollapsed) setChatAreaCollapsed(false); // 分类过程自动展开对话区

        String content = MdText.read(ctx.getFile());
        if (content == null) content = I18n.t("dlg.readFail");
        // Classification sends at most 3000 characters, far less than the chat limit.
        if (content.length() > 3000) content = content.substring(0, 3000);
        String title = MdText.title(content);
        // Falls back to the MdFile's title when the content yields none.
        if (title == null || title.isEmpty()) title = ctx.getTitle();

        appendMessage(I18n.t("chat.sys"), I18n.f("chat.classifyReq", ctx.getName()), headSys);
        setBusy(true);

        List<String> allowed = AiClassifier.allCategories(project);
        // Asks for exactly one category name with no explanation and lists the allowed names
        // joined by a Chinese enumeration comma.
        String system = "你是文档分类助手。只输出一个类别名，不要输出任何解释。可选类别："
                + String.join("、", allowed);
        String user = "文档《" + title + "》路径: " + ctx.getRelativePath()
                + "\n内容摘要：\n" + content;

        client = new AiClient(AiConfig.from(AiSettings.getInstance()));
        AiClient c = client;
        ApplicationManager.getApplication().executeOnPooledThread(() ->
                c.chat(system, Collections.singletonList(new AiClient.Msg("user", user)),
                        new AiClient.Callback() {
                            @Override
                            public void onDelta(String text) {
                                insertLater(text, bodyStyle);
                            }

                            @Override
                            public void onSuccess(String fullText) {
                                // Called on the callback's thread; finishClassify does the
                                // matching there and posts the UI work.
                                finishClassify(ctx, fullText);
                            }

                            @Override
                            public void onError(String message) {
                                insertLater(I18n.f("chat.err", message), errStyle);
                                setBusy(false);
                            }
                        }));
    }

    private void finishClassify(MdFile file, String reply) {
        // A null reply becomes empty, so no category matches and the unrecognized hint is shown.
        String clean = AiClassifier.stripFences(reply == null ? "" : reply.trim());
        String cat = null;
        // The first category in list order found anywhere in the reply wins: with categories
        // Design then API, the reply "API Design" picks Design.
        for (String c : AiClassifier.allCategories(project)) {
            if (clean.contains(c)) {
                cat = c;
                break;
            }
        }
        // Effectively final copy so the lambda can capture the result.
        String applied = cat;
        Ui.invokeLater(() -> {
            if (applied != null) {
                // Storing, the message and the refresh callback all run together on the EDT.
                CategoryService.getInstance(project).store(file.getFile(), applied);
                insertLater(I18n.f("chat.applied", applied), okStyle);
                onCategoryChanged.run();
            } else {
                insertLater(I18n.t("chat.unrecognized"), hintStyle);
            }
            setBusy(false);
        });
    }

    // ======================== 工具 ========================

    private boolean ensureConfigured() {
        if (AiSettings.getInstance().isConfigured()) return true;
        Notify.error(project, I18n.t("notify.needConfig"));
        // Opens the AI settings page, and the false result makes the caller stop.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, AiConfigurable.class);
        return false;
    }

    private void stop() {
        // Reads the field once; before any request it is null and nothing is cancelled.
        AiClient c = client;
        if (c != null) c.cancel();
        // The notice is added and the buttons re-enabled at once, without waiting for the worker
        // to end.
        insertLater(I18n.t("chat.stopped"), bodyStyle);
        setBusy(false);
    }

    private void setBusy(boolean busy) {
        Runnable r = () -> {
            sendBtn.setEnabled(!busy);
            classifyBtn.setEnabled(!busy); // 阅读/分类中禁用，避免重复调用
            stopBtn.setVisible(busy);
            input.setEnabled(!busy);
            input.setBackground(busy ? UIManager.getColor("TextField.disabledBackground")
                    : UIManager.getColor("TextField.background"));
        };
        // On the EDT the change is immediate; from a worker thread it is posted to the EDT.
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else Ui.invokeLater(r);
    }

    @NotNull
    private String buildSystem(@Nullable MdFile ctx) {
        // Base prompt asks for Simplified Chinese answers with code in Markdown code blocks.
        StringBuilder sb = new StringBuilder(
                "你是一名项目文档助手，帮助用户阅读、整理、优化 Markdown 文档。"
                        + "默认使用简体中文回答，结构清晰，代码用 Markdown 代码块包裹。");
        if (ctx != null) {
            // The file is reread on every send, so edits to it reach the next question.
            String content = MdText.read(ctx.getFile());
            if (content == null) content = I18n.t("dlg.readFail");
            if (content.length() > MAX_DOC_CHARS) {
                // A truncation note is added after the cut so the model knows the text is
                // incomplete.
                content = content.substring(0, MAX_DOC_CHARS) + "\n……（内容过长，已截断）";
            }
            sb.append("\n\n当前用户选定的参考文档《").append(ctx.getName())
                    .append("》（路径 ").append(ctx.getRelativePath()).append("）内容如下：\n")
                    .append(content);
        }
        return sb.toString();
    }

    private void appendMessage(String who, String text, SimpleAttributeSet headStyle) {
        // Header line in the given style, then the body in bodyStyle followed by a blank line.
        insertLater(who + "\n", headStyle);
        insertLater(text + "\n\n", bodyStyle);
    }

    /** 可能从后台线程调用：统一切到 EDT */
    private void insertLater(String text, SimpleAttributeSet style) {
        // Posted even from the EDT, so it lands after any insertions already queued.
        Ui.invokeLater(() -> insert(text, style));
    }

    private void insert(String text, SimpleAttributeSet style) {
        StyledDocument doc = chatView.getStyledDocument();
        try {
            // Appends at the end and moves the caret there so the pane scrolls to the newest text.
            doc.insertString(doc.getLength(), text, style);
            chatView.setCaretPosition(doc.getLength());
        } catch (BadLocationException ignored) {
        }
    }
}
