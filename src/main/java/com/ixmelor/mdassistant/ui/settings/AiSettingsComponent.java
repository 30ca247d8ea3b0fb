/*
 * Builds the project settings form for the plugin's AI features and exposes each field through
 * typed getters and setters, so the caller loads stored values into the form and reads them back
 * out. The constructor creates every control, wires the listeners and lays out the sections, then
 * fills placeholders, the category library, the knowledge combos and the ignore list. Editing the
 * category library table rebuilds the four knowledge-library combos through a table model
 * listener. The connection test runs the request on a pooled thread and races it against a
 * 40-second Swing timer. A shared AtomicBoolean lets only the first outcome write the status
 * label.
 */
package com.ixmelor.mdassistant.ui.settings;

import com.ixmelor.mdassistant.ai.AiClient;
import com.ixmelor.mdassistant.ai.AiConfig;
import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.cat.AiClassifier;
import com.ixmelor.mdassistant.cat.CategoryService;
import com.ixmelor.mdassistant.util.I18n;
import com.ixmelor.mdassistant.util.Notify;
import com.ixmelor.mdassistant.util.Ui;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.datatransfer.StringSelection;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.jetbrains.annotations.NotNull;

/**
 * AI 设置面板：Swing 表单 + 测试连接 + 复制 curl。
 */
public class AiSettingsComponent {

    /**
     * Display strings are resolved once, when the class loads. isAnthropic and setProvider compare
     * the combo's selected item against these exact objects to map it to a provider id.
     */
    private static final String OPENAI_ITEM = I18n.t("set.providerOpenAi");
    private static final String ANTHROPIC_ITEM = I18n.t("set.providerAnthropic");

    private static final Logger LOG = Logger.getInstance(AiSettingsComponent.class);

    /**
     * Used for every CategoryService and AiClassifier lookup, and for the base directory that
     * shortens paths in the ignore table.
     */
    private final Project project;

    private final JPanel panel;
    private final ComboBox<String> provider;
    private final JBTextField baseUrl, model, maxTokens, timeout;
    private final JBPasswordField apiKey;
    private final JButton testBtn, copyCurlBtn;
    private final JBLabel status;
    private final ComboBox<String> language;
    private final JBTextArea aiToolDirs;
    private final JBCheckBox showAiToolDocs;
    private final JBCheckBox chatCollapsedByDefault;
    private final ComboBox<String> defaultGroupMode;

    // 分类库（可增删）
    private final DefaultTableModel libraryModel;
    private final JBTable libraryTable;
    private final JButton libraryResetBtn;

    // 知识库路由（下拉选库；可保存/还原为全局默认）
    private final ComboBox<String> libReq, libExa, libRes, libErr;
    private final JBCheckBox autoCreateLibs;
    private final JButton saveGlobalBtn, useGlobalBtn;

    // 项目规则
    private final JBTextField rulesTarget;
    private final JBCheckBox ruleRead, ruleExample, ruleAvoid, ruleArchive;
    private final JBTextArea ruleExtra;

    private final DefaultTableModel mappingModel;
    private final JBTable mappingTable;

    private final DefaultTableModel ignoreModel;
    private final JBTable ignoreTable;
    /**
     * Holds the full ignore keys in the same order as the ignoreModel rows. Index r here and row r
     * in the table always describe the same entry. loadIgnores and restoreSelectedIgnores change
     * both together to keep that alignment.
     */
    private final List<String> ignoreUrls = new ArrayList<>();
    private final JButton restoreSelBtn, restoreAllBtn;

    public AiSettingsComponent(@NotNull Project project) {
        this.project = project;

        provider = new ComboBox<>(new DefaultComboBoxModel<>(
                new String[]{OPENAI_ITEM, ANTHROPIC_ITEM}));
        baseUrl = new JBTextField(36);
        model = new JBTextField(36);
        apiKey = new JBPasswordField();
        maxTokens = new JBTextField(8);
        timeout = new JBTextField(8);
        testBtn = new JButton(I18n.t("set.test"));
        copyCurlBtn = new JButton(I18n.t("set.copyCurl"));
        status = new JBLabel(" ");
        language = new ComboBox<>(new DefaultComboBoxModel<>(
                new String[]{I18n.t("set.langAuto"), "简体中文", "English"}));
        aiToolDirs = new JBTextArea(6, 36);
        showAiToolDocs = new JBCheckBox();
        chatCollapsedByDefault = new JBCheckBox();
        // The index of each item is the stored group mode, from 0 to 3 in this order.
        // setDefaultGroupMode sends anything out of that range back to 0.
        defaultGroupMode = new ComboBox<>(new DefaultComboBoxModel<>(new String[]{
                I18n.t("group.dir"), I18n.t("group.smart"), I18n.t("group.none"), I18n.t("group.date")}));

        // Every cell can be edited. Each add, remove or edit fires the listener registered below,
        // which rebuilds the knowledge combos from the table contents.
        libraryModel = new DefaultTableModel(new Object[]{I18n.t("set.catName")}, 0) {
            @Override public boolean isCellEditable(int row, int column) {
                return true;
            }
        };
        libraryTable = new JBTable(libraryModel);
        libraryResetBtn = new JButton(I18n.t("set.libReset"));

        libReq = new ComboBox<>();
        libExa = new ComboBox<>();
        libRes = new ComboBox<>();
        libErr = new ComboBox<>();
        autoCreateLibs = new JBCheckBox();
        saveGlobalBtn = new JButton(I18n.t("set.saveGlobal"));
        useGlobalBtn = new JButton(I18n.t("set.useGlobal"));

        rulesTarget = new JBTextField(20);
        ruleRead = new JBCheckBox();
        ruleExample = new JBCheckBox();
        ruleAvoid = new JBCheckBox();
        ruleArchive = new JBCheckBox();
        ruleExtra = new JBTextArea(3, 36);

        // Column 0 is a directory prefix and column 1 is a category. getDirMapping only keeps rows
        // where both are non-blank.
        mappingModel = new DefaultTableModel(
                new Object[]{I18n.t("set.mapDir"), I18n.t("set.mapCat")}, 0) {
            @Override public boolean isCellEditable(int row, int column) {
                return true;
            }
        };
        mappingTable = new JBTable(mappingModel);

        // The table is read-only. Rows change only through loadIgnores and the two restore
        // buttons, which keeps them in step with ignoreUrls.
        ignoreModel = new DefaultTableModel(
                new Object[]{I18n.t("set.ignorePath"), I18n.t("set.ignoreTime")}, 0) {
            @Override public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        ignoreTable = new JBTable(ignoreModel);
        restoreSelBtn = new JButton(I18n.t("set.restoreSel"));
        restoreAllBtn = new JButton(I18n.t("set.restoreAll"));

        provider.addActionListener(e -> updateHints());
        testBtn.addActionListener(e -> runTest());
        libraryResetBtn.addActionListener(e -> resetLibrary());
        saveGlobalBtn.addActionListener(e -> saveGlobalKnowledge());
        useGlobalBtn.addActionListener(e -> restoreGlobalKnowledge());
        restoreSelBtn.addActionListener(e -> restoreSelectedIgnores());
        restoreAllBtn.addActionListener(e -> restoreAllIgnores());

        // 目录映射「分类」列：可编辑下拉
        mappingTable.getColumnModel().getColumn(1).setCellEditor(categoryCellEditor());

        // keepSelection is true, so the knowledge choices survive library edits. loadLibrary
        // removes and adds rows one at a time, and each change fires this listener, so a reload
        // rebuilds the combos once per row.
        libraryModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                refreshKnowledgeCombos(true);
            }
        });

        JPanel testRow = new JPanel(new BorderLayout(6, 0));
        JPanel testBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        testBtns.add(testBtn);
        testBtns.add(copyCurlBtn);
        copyCurlBtn.addActionListener(e -> copyCurl());
        testRow.add(testBtns, BorderLayout.WEST);
        testRow.add(status, BorderLayout.CENTER);

        JPanel knowledgeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        knowledgeButtons.add(saveGlobalBtn);
        knowledgeButtons.add(useGlobalBtn);

        JPanel ignoreButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        ignoreButtons.add(restoreSelBtn);
        ignoreButtons.add(restoreAllBtn);

        panel = FormBuilder.createFormBuilder()
                // ── AI 配置
                .addComponent(sectionHeader(I18n.t("set.sectionAi")))
                .addComponent(hintLabel(I18n.t("set.hint.line1") + "<br>" + I18n.t("set.hint.line2")))
                .addLabeledComponent(I18n.t("set.provider"), provider)
                .addLabeledComponent(I18n.t("set.baseUrl"), baseUrl)
                .addLabeledComponent(I18n.t("set.model"), model)
                .addLabeledComponent(I18n.t("set.apiKey"), apiKey)
                .addLabeledComponent(I18n.t("set.maxTokens"), maxTokens)
                .addLabeledComponent(I18n.t("set.timeout"), timeout)
                .addComponent(testRow)
                .addSeparator()
                // ── UI
                .addComponent(sectionHeader(I18n.t("set.sectionUi")))
                .addLabeledComponent(I18n.t("set.lang"), language)
                .addComponent(hintLabel(I18n.t("set.langHint")))
                .addLabeledComponent(I18n.t("set.aiDirs"), ScrollPaneFactory.createScrollPane(aiToolDirs))
                .addComponent(hintLabel(I18n.t("set.aiDirsHint")))
                .addLabeledComponent(I18n.t("set.showAiDocs"), showAiToolDocs)
                .addLabeledComponent(I18n.t("set.chatCollapsed"), chatCollapsedByDefault)
                .addLabeledComponent(I18n.t("set.groupMode"), defaultGroupMode)
                .addSeparator()
                // ── 分类库
                .addComponent(sectionHeader(I18n.t("set.sectionLibs")))
                .addComponent(libraryDecorator())
                .addComponent(leftButtonRow(libraryResetBtn))
                .addSeparator()
                // ── 知识库路由（下拉选库）
                .addComponent(sectionHeader(I18n.t("set.sectionLib")))
                .addComponent(hintLabel(I18n.t("set.libScopeHint")))
                .addLabeledComponent(I18n.t("set.libReq"), libReq)
                .addLabeledComponent(I18n.t("set.libExa"), libExa)
                .addLabeledComponent(I18n.t("set.libRes"), libRes)
                .addLabeledComponent(I18n.t("set.libErr"), libErr)
                .addLabeledComponent(I18n.t("set.autoCreateLibs"), autoCreateLibs)
                .addComponent(knowledgeButtons)
                .addSeparator()
                // ── 项目规则
                .addComponent(sectionHeader(I18n.t("set.sectionRules")))
                .addLabeledComponent(I18n.t("set.rulesTarget"), rulesTarget)
                .addLabeledComponent(I18n.t("set.ruleRead"), ruleRead)
                .addLabeledComponent(I18n.t("set.ruleExample"), ruleExample)
                .addLabeledComponent(I18n.t("set.ruleAvoid"), ruleAvoid)
                .addLabeledComponent(I18n.t("set.ruleArchive"), ruleArchive)
                .addLabeledComponent(I18n.t("set.ruleExtra"), ScrollPaneFactory.createScrollPane(ruleExtra))
                .addSeparator()
                // ── 目录映射
                .addComponent(sectionHeader(I18n.t("set.sectionMapping")))
                .addComponent(hintLabel(I18n.t("set.mapHint")))
                .addComponent(mappingDecorator())
                .addSeparator()
                // ── 忽略列表
                .addComponent(sectionHeader(I18n.t("set.sectionIgnore")))
                .addComponent(hintLabel(I18n.t("set.ignoreHint")))
                .addComponent(ignoreDecorator())
                .addComponent(ignoreButtons)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();

        // updateHints sets the placeholders for the first provider item. Libraries load before the
        // knowledge combos are selected because the combo items come from the library table.
        updateHints();
        loadSavedLibraries();
        loadIgnores();
    }

    /** Loads the saved category library, then the effective knowledge libraries, into the form. */
    public void loadSavedLibraries() {
        loadLibrary(AiSettings.getInstance().getCategories());
        loadKnowledgeCombos();
    }

    private JComponent mappingDecorator() {
        return ToolbarDecorator.createDecorator(mappingTable)
                .setAddAction(b -> mappingModel.addRow(new Object[]{"docs/", ""}))
                .setRemoveAction(b -> {
                    // getSelectedRow returns -1 when nothing is selected, so the guard makes the
                    // remove button a no-op. With several rows selected, only the first is
                    // removed.
                    int row = mappingTable.getSelectedRow();
                    if (row >= 0) mappingModel.removeRow(row);
                })
                .disableUpDownActions()
                .createPanel();
    }

    private JComponent libraryDecorator() {
        return ToolbarDecorator.createDecorator(libraryTable)
                .setAddAction(b -> libraryModel.addRow(new Object[]{"新类别"}))
                .setRemoveAction(b -> {
                    int row = libraryTable.getSelectedRow();
                    if (row >= 0) libraryModel.removeRow(row);
                })
                .disableUpDownActions()
                .createPanel();
    }

    private static JComponent leftButtonRow(JButton b) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        p.add(b);
        return p;
    }

    /**
     * Replaces the table contents with AiClassifier.CATEGORIES. The listener keeps the current
     * knowledge selections, even ones no longer in the list.
     */
    private void resetLibrary() {
        loadLibrary(AiClassifier.CATEGORIES);
    }

    /**
     * Rows are removed from index 0 until none remain, then re-added. Null or blank entries are
     * skipped and the rest are trimmed. Duplicates are left in place here because getLibrary
     * removes them on read.
     */
    private void loadLibrary(List<String> categories) {
        while (libraryModel.getRowCount() > 0) {
            libraryModel.removeRow(0);
        }
        for (String c : categories) {
            if (c != null && !c.trim().isEmpty()) {
                libraryModel.addRow(new Object[]{c.trim()});
            }
        }
    }

    /** 分类库表格中的类别（去空去重，保留顺序）。 */
    public List<String> getLibrary() {
        // Rows are trimmed, blank or null cells are dropped, and only the first occurrence of a
        // name is kept. Rows " A", "A", null, "B" give [A, B].
        List<String> list = new ArrayList<>();
        for (int r = 0; r < libraryModel.getRowCount(); r++) {
            Object v = libraryModel.getValueAt(r, 0);
            String s = v == null ? "" : String.valueOf(v).trim();
            if (!s.isEmpty() && !list.contains(s)) {
                list.add(s);
            }
        }
        return list;
    }

    // ── 知识库下拉（含「停用」）

    private void refreshKnowledgeCombos(boolean keepSelection) {
        // Item 0 is always the localized "disabled" label, and comboValue turns index 0 into an
        // empty string. Values currently selected in any combo but missing from the library are
        // appended. A choice whose category was deleted therefore stays selectable instead of
        // silently turning into "disabled".
        List<String> items = new ArrayList<>();
        items.add(I18n.t("set.disabled"));
        items.addAll(getLibrary());
        // The union of items is collected before any combo is cleared, so all four combos get the
        // same list.
        for (ComboBox<String> combo : new ComboBox[]{libReq, libExa, libRes, libErr}) {
            String current = comboValue(combo);
            if (current != null && !current.isEmpty() && !items.contains(current)) {
                items.add(current);
            }
        }
        for (ComboBox<String> combo : new ComboBox[]{libReq, libExa, libRes, libErr}) {
            // When keepSelection is false, current is null and each combo falls back to index 0,
            // the disabled entry. Example: library [A, B] and libReq on C gives items [disabled,
            // A, B, C], and libReq stays on C.
            String current = keepSelection ? comboValue(combo) : null;
            combo.removeAllItems();
            for (String item : items) {
                combo.addItem(item);
            }
            if (current != null && items.contains(current)) {
                combo.setSelectedItem(current);
            } else {
                combo.setSelectedIndex(0);
            }
        }
    }

    private void loadKnowledgeCombos() {
        // The returned array is read by position: 0 requirement, 1 example, 2 result, 3 error. It
        // must have at least four entries.
        String[] dirs = CategoryService.effectiveKnowledgeDirs(project);
        // Clearing first makes comboValue return "" for every combo. refreshKnowledgeCombos then
        // does not carry the old selections over as extra items before the effective values are
        // applied.
        libReq.removeAllItems();
        libExa.removeAllItems();
        libRes.removeAllItems();
        libErr.removeAllItems();
        refreshKnowledgeCombos(false);
        selectCombo(libReq, dirs[0]);
        selectCombo(libExa, dirs[1]);
        selectCombo(libRes, dirs[2]);
        selectCombo(libErr, dirs[3]);
    }

    /**
     * An empty or null value selects "disabled". A value not yet in the list is appended and
     * selected, so an effective directory outside the library is still shown.
     */
    private void selectCombo(ComboBox<String> combo, String value) {
        if (value == null || value.isEmpty()) {
            combo.setSelectedIndex(0);
            return;
        }
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (value.equals(combo.getItemAt(i))) {
                combo.setSelectedIndex(i);
                return;
            }
        }
        combo.addItem(value);
        combo.setSelectedItem(value);
    }

    /**
     * Index -1 means an empty combo and index 0 means the disabled label. Both give an empty
     * string, so the localized label text never becomes a stored value.
     */
    private static String comboValue(ComboBox<String> combo) {
        int i = combo.getSelectedIndex();
        if (i <= 0) {
            return "";
        }
        Object v = combo.getSelectedItem();
        return v == null ? "" : String.valueOf(v);
    }

    /** 知识库选择（空串=停用）。 */
    public Map<String, String> getKnowledgeSelection() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(CategoryService.ROLE_REQ, comboValue(libReq));
        map.put(CategoryService.ROLE_EXA, comboValue(libExa));
        map.put(CategoryService.ROLE_RES, comboValue(libRes));
        map.put(CategoryService.ROLE_ERR, comboValue(libErr));
        return map;
    }

    private void saveGlobalKnowledge() {
        // The current selection is written to the application-level AiSettings. The project's
        // overrides are then replaced with an empty map, and the combos are reloaded from
        // CategoryService.effectiveKnowledgeDirs, so they show what that method now returns.
        AiSettings s = AiSettings.getInstance();
        Map<String, String> sel = getKnowledgeSelection();
        s.setLibRequirement(sel.get(CategoryService.ROLE_REQ));
        s.setLibExample(sel.get(CategoryService.ROLE_EXA));
        s.setLibResult(sel.get(CategoryService.ROLE_RES));
        s.setLibError(sel.get(CategoryService.ROLE_ERR));
        CategoryService.getInstance(project).setKnowledgeOverrides(new LinkedHashMap<>());
        loadKnowledgeCombos();
        Notify.info(project, I18n.t("notify.globalSaved"));
    }

    private void restoreGlobalKnowledge() {
        // Unlike saveGlobalKnowledge, the global values are not written here. The combo choices
        // are discarded and replaced by whatever effectiveKnowledgeDirs returns once overrides are
        // empty.
        CategoryService.getInstance(project).setKnowledgeOverrides(new LinkedHashMap<>());
        loadKnowledgeCombos();
        Notify.info(project, I18n.t("notify.globalRestored"));
    }

    private JComponent ignoreDecorator() {
        return ToolbarDecorator.createDecorator(ignoreTable)
                .disableAddAction()
                .disableRemoveAction()
                .disableUpDownActions()
                .createPanel();
    }

    /**
     * The table and ignoreUrls are cleared together and refilled in the same loop, which keeps row
     * indexes aligned.
     */
    private void loadIgnores() {
        while (ignoreModel.getRowCount() > 0) {
            ignoreModel.removeRow(0);
        }
        ignoreUrls.clear();
        String baseUrlStr = project.getBaseDir() == null ? null : project.getBaseDir().getUrl() + "/";
        for (Map.Entry<String, String> e : CategoryService.getInstance(project).getIgnored().entrySet()) {
            String display = e.getKey();
            if (baseUrlStr != null && display.startsWith(baseUrlStr)) {
                display = display.substring(baseUrlStr.length());
            }
            ignoreUrls.add(e.getKey());
            ignoreModel.addRow(new Object[]{display, e.getValue()});
        }
    }

    private void restoreSelectedIgnores() {
        // getSelectedRows returns indexes in ascending order. Walking them from last to first
        // means removing a row never shifts a row still waiting to be processed. Selected rows [1,
        // 3] remove 3 first, then 1.
        int[] rows = ignoreTable.getSelectedRows();
        if (rows.length == 0) return;
        CategoryService cs = CategoryService.getInstance(project);
        for (int i = rows.length - 1; i >= 0; i--) {
            int row = rows[i];
            // Each row is un-ignored in the service and removed from both the table and ignoreUrls
            // at the same index, so the three stay consistent.
            if (row >= 0 && row < ignoreUrls.size()) {
                cs.unignore(ignoreUrls.get(row));
                ignoreModel.removeRow(row);
                ignoreUrls.remove(row);
            }
        }
    }

    private void restoreAllIgnores() {
        // The service is cleared and the table is rebuilt from it, rather than cleared directly.
        // The view then matches whatever the service still reports.
        CategoryService.getInstance(project).clearIgnored();
        loadIgnores();
    }

    private DefaultCellEditor categoryCellEditor() {
        // The vocabulary is read once, so the cell editor offers the categories known at
        // construction time.
        List<String> vocab = AiClassifier.allCategories(project);
        ComboBox<String> combo = new ComboBox<>(vocab.toArray(new String[0]));
        combo.setEditable(true);
        return new DefaultCellEditor(combo);
    }

    private static JLabel sectionHeader(String text) {
        JBLabel l = new JBLabel(text);
        // Bold text with a top gap scaled by JBUI separates each section from the one above.
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        l.setBorder(JBUI.Borders.emptyTop(6));
        return l;
    }

    private static JLabel hintLabel(String htmlOrText) {
        // Plain text is wrapped in an HTML body with a fixed width so long hints break into lines
        // inside the form. Text that already starts with "<html>" is used unchanged.
        JBLabel l = new JBLabel(htmlOrText.startsWith("<html>") ? htmlOrText
                : "<html><body style='width:560px'>" + htmlOrText + "</body></html>");
        l.setForeground(new Color(0x8A8A8A));
        l.setVerticalAlignment(SwingConstants.TOP);
        return l;
    }

    /**
     * Runs on every provider change and once from the constructor. Only the empty-text
     * placeholders change, never the field values, so entered URLs and model names are kept.
     */
    private void updateHints() {
        if (isAnthropic()) {
            baseUrl.getEmptyText().setText("https://api.anthropic.com");
            model.getEmptyText().setText("claude-sonnet-4-5");
        } else {
            baseUrl.getEmptyText().setText("https://api.openai.com");
            model.getEmptyText().setText("gpt-4o-mini / deepseek-chat / glm-4.6");
        }
    }

    private void runTest() {
        // The timeout is capped at 30, so a configured 120 becomes 30 and 10 stays 10. The request
        // should then end before the 40-second watchdog fires.
        AiConfig cfg = new AiConfig(getProvider(), getBaseUrl(), getModel(), getApiKey(), getMaxTokens(),
                Math.min(getTimeout(), 30));
        if (!cfg.isComplete()) {
            setStatus(I18n.t("set.testFill"), false);
            return;
        }
        setStatus(I18n.t("set.testing"), true);

        // Shared by the watchdog and the worker thread. Whichever one first flips it from false to
        // true writes the final status, and later outcomes change nothing.
        final AtomicBoolean finished = new AtomicBoolean(false);

        // A one-shot timer that runs on the Swing thread after 40000 ms. If the request has not
        // finished, it reports a timeout naming the target and adds an extra hint for the official
        // Anthropic endpoint.
        final Timer watchdog = new Timer(40_000, e -> {
            if (finished.compareAndSet(false, true)) {
                setStatus(I18n.f("set.testTimeout", 40, AiClient.describeTarget(cfg))
                        + (isAnthropicOfficial(cfg) ? "  " + I18n.t("set.hintAnthropic") : ""), false);
            }
        });
        watchdog.setRepeats(false);
        watchdog.start();

        // The network call runs off the UI thread so the settings dialog stays responsive. All
        // label updates go through setStatus, which posts back to the UI thread.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            String target = AiClient.describeTarget(cfg);
            // The intermediate "testing URL" status is skipped if the watchdog has already
            // reported a timeout.
            if (!finished.get()) {
                setStatus(I18n.f("set.testingUrl", target), true);
            }
            try {
                String reply = AiClient.test(cfg);
                LOG.info("AI test ok: " + target);
                // A reply that arrives after the watchdog fired is logged, but it does not
                // overwrite the timeout message.
                if (finished.compareAndSet(false, true)) {
                    watchdog.stop();
                    setStatus(I18n.f("set.testOk", reply), true);
                }
            } catch (Throwable t) {
                LOG.warn("AI test failed: " + target, t);
                if (finished.compareAndSet(false, true)) {
                    watchdog.stop();
                    setStatus(I18n.f("set.testFail", diagnose(t)
                            + (isAnthropicOfficial(cfg) ? "  " + I18n.t("set.hintAnthropic") : "") + "  " + target), false);
                }
            }
        });
    }

    private static boolean isAnthropicOfficial(AiConfig cfg) {
        return cfg.isAnthropic() && cfg.effectiveBaseUrl().contains("api.anthropic.com");
    }

    /**
     * Checks run in order and the first match appends a hint. An UnknownHostException is
     * identified by type before the message is checked. After that, HTTP-like codes are matched as
     * substrings of the message. "HTTP 403 Forbidden" gets the 401 hint. A message containing both
     * "401" and "404" also gets the 401 hint, because that check comes first.
     */
    private static String diagnose(Throwable t) {
        // A null message falls back to the exception's simple class name, so the substring checks
        // below never see null.
        String msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        if (t instanceof UnknownHostException) {
            return msg + " " + I18n.t("set.hintDns");
        }
        if (msg.contains("401") || msg.contains("403")) {
            return msg + " " + I18n.t("set.hint401");
        }
        if (msg.contains("404")) {
            return msg + " " + I18n.t("set.hint404");
        }
        if (msg.contains("407")) {
            return msg + " " + I18n.t("set.hint407");
        }
        // Timeouts and refused connections are recognised by message text or by exception type.
        // Either one gives the same hint.
        if (msg.toLowerCase().contains("timed out") || msg.toLowerCase().contains("timeout")
                || msg.contains("Connect ") || t instanceof SocketTimeoutException
                || t instanceof ConnectException) {
            return msg + " " + I18n.t("set.hintTimeout");
        }
        return msg;
    }

    private void copyCurl() {
        // The config is built exactly as in runTest, including the 30 cap, so the copied command
        // matches what the test sends.
        AiConfig cfg = new AiConfig(getProvider(), getBaseUrl(), getModel(), getApiKey(), getMaxTokens(),
                Math.min(getTimeout(), 30));
        if (!cfg.isComplete()) {
            setStatus(I18n.t("set.testFill"), false);
            return;
        }
        CopyPasteManager.getInstance().setContents(new StringSelection(AiClient.toCurl(cfg)));
        setStatus(I18n.t("set.curlCopied"), true);
    }

    /**
     * This is called from the pooled thread and the watchdog as well as from the UI thread, so the
     * update is posted with Ui.invokeLater. The tooltip repeats the text so it can still be read
     * when the label is cut off.
     */
    private void setStatus(String text, boolean ok) {
        Ui.invokeLater(() -> {
            status.setText(text);
            status.setToolTipText(text);
            status.setForeground(ok ? new Color(0x0E7A46) : new Color(0xC0392B));
        });
    }

    @NotNull
    public JComponent getPanel() {
        return panel;
    }

    // ── 类型化访问器

    public String getProvider() {
        return isAnthropic() ? AiConfig.PROVIDER_ANTHROPIC : AiConfig.PROVIDER_OPENAI;
    }

    public boolean isAnthropic() {
        return ANTHROPIC_ITEM.equals(provider.getSelectedItem());
    }

    /**
     * An unknown or null id selects the OpenAI item. Changing the selection fires the combo's
     * action listener, which refreshes the placeholders.
     */
    public void setProvider(String p) {
        provider.setSelectedItem(AiConfig.PROVIDER_ANTHROPIC.equals(p) ? ANTHROPIC_ITEM : OPENAI_ITEM);
    }

    public String getBaseUrl() {
        return baseUrl.getText().trim();
    }

    public void setBaseUrl(String v) {
        baseUrl.setText(v == null ? "" : v);
    }

    public String getModel() {
        return model.getText().trim();
    }

    public void setModel(String v) {
        model.setText(v == null ? "" : v);
    }

    /**
     * Unlike the other text getters, the key is not trimmed.
     */
    public String getApiKey() {
        return new String(apiKey.getPassword());
    }

    public void setApiKey(String v) {
        apiKey.setText(v == null ? "" : v);
    }

    /**
     * Text that is not a number gives 2048. Zero or negative numbers parse and are returned as
     * they are; only the setter replaces values of 0 or less with 2048.
     */
    public int getMaxTokens() {
        try {
            return Integer.parseInt(maxTokens.getText().trim());
        } catch (NumberFormatException e) {
            return 2048;
        }
    }

    public void setMaxTokens(int v) {
        maxTokens.setText(String.valueOf(v <= 0 ? 2048 : v));
    }

    /**
     * Text that is not a number gives 120. As with max tokens, only the setter replaces values of
     * 0 or less.
     */
    public int getTimeout() {
        try {
            return Integer.parseInt(timeout.getText().trim());
        } catch (NumberFormatException e) {
            return 120;
        }
    }

    public void setTimeout(int v) {
        timeout.setText(String.valueOf(v <= 0 ? 120 : v));
    }

    public String getUiLanguage() {
        // An index of -1, with nothing selected, falls through to the automatic language.
        int i = language.getSelectedIndex();
        return i == 1 ? I18n.LANG_ZH : i == 2 ? I18n.LANG_EN : I18n.LANG_AUTO;
    }

    public void setUiLanguage(String v) {
        language.setSelectedIndex(I18n.LANG_ZH.equals(v) ? 1 : I18n.LANG_EN.equals(v) ? 2 : 0);
    }

    /**
     * Returned raw and untrimmed. Splitting into directories is left to the caller.
     */
    public String getAiToolDirsText() {
        return aiToolDirs.getText();
    }

    public void setAiToolDirsText(String v) {
        aiToolDirs.setText(v == null ? "" : v);
    }

    public boolean isShowAiToolDocs() {
        return showAiToolDocs.isSelected();
    }

    public void setShowAiToolDocs(boolean v) {
        showAiToolDocs.setSelected(v);
    }

    public boolean isChatCollapsedByDefault() {
        return chatCollapsedByDefault.isSelected();
    }

    public void setChatCollapsedByDefault(boolean v) {
        chatCollapsedByDefault.setSelected(v);
    }

    public int getDefaultGroupMode() {
        return defaultGroupMode.getSelectedIndex();
    }

    public void setDefaultGroupMode(int v) {
        defaultGroupMode.setSelectedIndex(v < 0 || v > 3 ? 0 : v);
    }

    public boolean isAutoCreateLibs() {
        return autoCreateLibs.isSelected();
    }

    public void setAutoCreateLibs(boolean v) {
        autoCreateLibs.setSelected(v);
    }

    public String getRulesTarget() {
        return rulesTarget.getText().trim();
    }

    public void setRulesTarget(String v) {
        rulesTarget.setText(v == null ? "" : v);
    }

    public boolean isRuleRead() {
        return ruleRead.isSelected();
    }

    public void setRuleRead(boolean v) {
        ruleRead.setSelected(v);
    }

    public boolean isRuleExample() {
        return ruleExample.isSelected();
    }

    public void setRuleExample(boolean v) {
        ruleExample.setSelected(v);
    }

    public boolean isRuleAvoid() {
        return ruleAvoid.isSelected();
    }

    public void setRuleAvoid(boolean v) {
        ruleAvoid.setSelected(v);
    }

    public boolean isRuleArchive() {
        return ruleArchive.isSelected();
    }

    public void setRuleArchive(boolean v) {
        ruleArchive.setSelected(v);
    }

    public String getRuleExtra() {
        return ruleExtra.getText();
    }

    public void setRuleExtra(String v) {
        ruleExtra.setText(v == null ? "" : v);
    }

    /**
     * Keys and values are trimmed, and rows with either side blank are skipped. A repeated
     * directory keeps its first position but takes the last category: ("docs/", "A") then
     * ("docs/", "B") gives {docs/=B}.
     */
    public Map<String, String> getDirMapping() {
        Map<String, String> map = new LinkedHashMap<>();
        for (int r = 0; r < mappingModel.getRowCount(); r++) {
            Object k = mappingModel.getValueAt(r, 0);
            Object v = mappingModel.getValueAt(r, 1);
            String key = k == null ? "" : String.valueOf(k).trim();
            String val = v == null ? "" : String.valueOf(v).trim();
            if (!key.isEmpty() && !val.isEmpty()) {
                map.put(key, val);
            }
        }
        return map;
    }

    /**
     * The table is always emptied first. A null mapping leaves it empty, and entries are added in
     * the map's iteration order.
     */
    public void setDirMapping(Map<String, String> mapping) {
        while (mappingModel.getRowCount() > 0) {
            mappingModel.removeRow(0);
        }
        if (mapping != null) {
            for (Map.Entry<String, String> e : mapping.entrySet()) {
                mappingModel.addRow(new Object[]{e.getKey(), e.getValue()});
            }
        }
    }
}
