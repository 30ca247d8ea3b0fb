/*
 * Builds the Markdown assistant tool window: a toolbar, then a grouped tree of the project's .md
 * files above a resizable chat area. refresh scans the project in a background task, drops ignored
 * files and replaces the shared files list on the UI thread before calling rebuildTree.
 * rebuildTree groups that list by the mode picked in the combo box (directory, smart category,
 * none or date). Smart grouping and zip entry folders both resolve each file through
 * effectiveCategory. Tree clicks open files or show a per-file menu whose actions classify, move,
 * ignore, zip or hand files to the chat panel, then rescan or rebuild the tree.
 */
package com.ixmelor.mdassistant.ui;

import com.ixmelor.mdassistant.AboutAction;
import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.cat.AiClassifier;
import com.ixmelor.mdassistant.cat.AiRulesGenerator;
import com.ixmelor.mdassistant.cat.CategoryService;
import com.ixmelor.mdassistant.cat.RuleClassifier;
import com.ixmelor.mdassistant.model.MdFile;
import com.ixmelor.mdassistant.scan.MdScanner;
import com.ixmelor.mdassistant.ui.settings.AiConfigurable;
import com.ixmelor.mdassistant.util.I18n;
import com.ixmelor.mdassistant.util.MdText;
import com.ixmelor.mdassistant.util.Notify;
import com.ixmelor.mdassistant.util.Ui;
import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.RevealFileAction;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TreeSpeedSearch;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 工具窗口主面板：上半 .md 文件树（按分类分组，双击编辑），下半 AI 对话。
 */
public class MdToolWindowPanel extends SimpleToolWindowPanel {

    /**
     * These are I18n keys, not display text. The combo holds their translated strings, so every
     * mode check compares the selection against I18n.t of a key.
     */
    private static final String GROUP_DIR = "group.dir";
    private static final String GROUP_SMART = "group.smart";
    private static final String GROUP_NONE = "group.none";
    private static final String GROUP_DATE = "group.date";
    /**
     * Public key of the group label for files found in AI tool directories. effectiveCategory and
     * rebuildTree both compare categories against its translated text.
     */
    public static final String AI_TOOL_GROUP_KEY = "group.aiTool";

    private final Project project;
    private final JTree tree;
    private final DefaultTreeModel treeModel;
    private final ComboBox<String> groupModeCombo;
    /**
     * The live list of scanned files. getFiles hands this same instance to the chat panel, and
     * refresh, ignoreFile and the tree builders all read or change it in place on the UI thread.
     */
    private final List<MdFile> files = new ArrayList<>();
    /**
     * Receives getFiles, rebuildTree and onChatAreaToggle as callbacks, so the chat side can read
     * the file list, ask for a regroup and report collapse changes.
     */
    private final ChatPanel chatPanel;
    /** 上半部与对话区的可拖分栏，用于对话区收起/展开时调整高度。 */
    private OnePixelSplitter splitter;

    /**
     * Wires the tree, the grouping combo, the chat panel and the splitter, then sets the initial
     * split. The combo must exist before the chat panel, because the chat panel's rebuild callback
     * reads the combo.
     */
    public MdToolWindowPanel(@NotNull Project project) {
        super(true, true);
        this.project = project;

        treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("root"));
        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new MdTreeCellRenderer());
        // Discontiguous selection lets several files be picked at once, which zipSelected relies
        // on through selectedFiles.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        new TreeSpeedSearch(tree);
        tree.addMouseListener(new TreeMouseListener());

        // 分组方式下拉（目录/智能/不分组/日期）。智能 = 人工覆盖优先，再按最新 AI 结果
        groupModeCombo = new ComboBox<>(new DefaultComboBoxModel<>(
                new String[]{I18n.t(GROUP_DIR), I18n.t(GROUP_SMART), I18n.t(GROUP_NONE), I18n.t(GROUP_DATE)}));
        // The stored default is a numeric index, so it keeps working whatever the UI language is.
        int defaultMode = AiSettings.getInstance().getDefaultGroupMode();
        // 默认分组方式可配：设置里存的是与语言无关的数字下标，越界时回到第一项
        groupModeCombo.setSelectedIndex(defaultMode >= 0 && defaultMode <= 3 ? defaultMode : 0);
        // Any change of grouping mode rebuilds the whole tree from the files list.
        groupModeCombo.addActionListener(e -> rebuildTree());

        // 上半：分组下拉 + 树
        JPanel treePanel = new JPanel(new BorderLayout());
        JPanel comboBar = new JPanel(new BorderLayout(6, 0));
        comboBar.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        JLabel modeLabel = new JLabel(I18n.t("group.label"));
        modeLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        comboBar.add(modeLabel, BorderLayout.WEST);
        comboBar.add(groupModeCombo, BorderLayout.CENTER);
        treePanel.add(comboBar, BorderLayout.NORTH);
        treePanel.add(ScrollPaneFactory.createScrollPane(tree), BorderLayout.CENTER);

        // 下半：AI 对话
        chatPanel = new ChatPanel(project, this::getFiles, this::rebuildTree, this::onChatAreaToggle);

        // 垂直分割，可拖动调整上下高度比
        splitter = new OnePixelSplitter(true, "MdAssistant.Split.Proportion", 0.6f);
        splitter.setFirstComponent(treePanel);
        splitter.setSecondComponent(chatPanel);
        // 下半至少保留 150 像素高
        chatPanel.setMinimumSize(new Dimension(0, 150));
        setContent(splitter);
        setToolbar(createToolbar().getComponent());

        // 设置为收起时，上半部尽量大
        if (AiSettings.getInstance().isChatAreaCollapsed()) {
            // Deferred so the panel may already have a real height. If the height is still 0,
            // applyCollapsedProportion falls back to 0.85.
            Ui.invokeLater(this::applyCollapsedProportion);
        }
        // 窗口尺寸变动时，若对话区处于收起态，重新计算比例以保持对话区高度不变。
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (chatPanel.isChatAreaCollapsed()) {
                    // Without this, a fixed proportion would let the collapsed chat area grow or
                    // shrink with the window instead of keeping about 178 pixels.
                    applyCollapsedProportion();
                }
            }
        });
    }

    /** 对话区收起/展开时调整分栏比例。 */
    private void onChatAreaToggle(boolean collapsed) {
        // The chat panel gets this callback before the splitter field is assigned, so a call
        // during construction would otherwise dereference null.
        if (splitter == null) {
            return;
        }
        if (collapsed) {
            applyCollapsedProportion();
        } else {
            // Expanding restores the same 0.6 split the splitter starts with, not whatever the
            // user dragged to before collapsing.
            splitter.setProportion(0.6f);
        }
    }

    /** 让对话区只留出固定高度，其余全给上半树区。 */
    private void applyCollapsedProportion() {
        if (splitter == null) {
            return;
        }
        // The height is 0 before layout, and dividing by it would make no sense, so that case uses
        // a fixed 0.85 split.
        int total = getHeight();
        if (total <= 0) {
            splitter.setProportion(0.85f);
            return;
        }
        // 约 178 像素给对话区，其余给上半
        float proportion = (float) (total - 178) / total;
        // 上半部至少留 50%、至多 95%
        proportion = Math.min(0.95f, Math.max(0.50f, proportion));
        splitter.setProportion(proportion);
    }

    @NotNull
    public List<MdFile> getFiles() {
        // Returns the mutable list itself, so callers see later refreshes without fetching it
        // again.
        return files;
    }

    /** 重新扫描项目 .md（后台）。 */
    public void refresh() {
        // Scanning runs off the UI thread in run. The result is held in scanned and only copied
        // into files in onSuccess, so the shared list is never changed from the background thread.
        new Task.Backgroundable(project, I18n.t("task.scan"), true) {
            private List<MdFile> scanned;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                AiSettings settings = AiSettings.getInstance();
                MdScanner.ScanResult r = MdScanner.scan(project, indicator,
                        settings.getAiToolDirs(), settings.isShowAiToolDocs());
                // 过滤已忽略的文件
                Set<String> ignored = CategoryService.getInstance(project).getIgnored().keySet();
                // Ignored entries are keyed by URL, so the match is on each file's URL, not its
                // path.
                r.files.removeIf(f -> ignored.contains(f.getUrl()));
                VirtualFile base = project.getBaseDir();
                List<MdFile> list = new ArrayList<>(r.files.size());
                for (VirtualFile vf : r.files) {
                    String rel = VfsUtilCore.getRelativePath(vf, base, '/');
                    // Files outside the project base have no relative path and keep their absolute
                    // path instead. That path then also drives grouping and zip entry names.
                    list.add(new MdFile(vf, rel == null ? vf.getPath() : rel, r.aiToolFiles.contains(vf)));
                }
                // Sorting is case-insensitive by relative path, so "Docs/a.md" and "docs/b.md" sit
                // together. Every grouping mode except date keeps this order within each group.
                list.sort(Comparator.comparing(MdFile::getRelativePath, String.CASE_INSENSITIVE_ORDER));
                this.scanned = list;
            }

            @Override
            public void onSuccess() {
                files.clear();
                files.addAll(scanned);
                rebuildTree();
                // The chat panel's context choices come from the same list, so it is refreshed
                // after the files change.
                chatPanel.refreshContexts();
                // The warning is tied to the scanner cap, the same figure passed to the message.
                if (files.size() >= MdScanner.MAX_FILES) {
                    Notify.warn(project, I18n.f("notify.cap", MdScanner.MAX_FILES));
                } else if (files.isEmpty()) {
                    Notify.info(project, I18n.t("notify.noMd"));
                }
            }
        }.queue();
    }

    // ---------- 工具栏 ----------

    private ActionToolbar createToolbar() {
        // Toolbar order: refresh, classify submenu, AI-docs toggle, rule sync, settings, about.
        DefaultActionGroup group = new DefaultActionGroup();
        group.add(new AnAction() {
            {
                getTemplatePresentation().setText(I18n.t("tb.refresh"));
                getTemplatePresentation().setDescription(I18n.t("tb.refresh.desc"));
                getTemplatePresentation().setIcon(AllIcons.Actions.Refresh);
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                refresh();
            }
        });

        // 分类（规则 / AI）
        DefaultActionGroup classifyGroup = new DefaultActionGroup(I18n.t("tb.classify"), true);
        classifyGroup.getTemplatePresentation().setDescription(I18n.t("tb.classify.desc"));
        classifyGroup.getTemplatePresentation().setIcon(AllIcons.Actions.IntentionBulb);
        classifyGroup.addAction(action(I18n.t("classify.rule"), null, this::classifyByRuleAll));
        // The rule entry only regroups using stored or rule categories. The AI entry launches
        // background classification of all non-AI-tool files.
        classifyGroup.addAction(action(I18n.t("classify.ai"), null, this::classifyAll));
        group.add(classifyGroup);

        // AI 工具产物目录显示开关（切换后重新扫描）
        AnAction aiToolToggle = new ToggleAction() {
            {
                getTemplatePresentation().setText(I18n.t("tb.showAiDocs"));
                getTemplatePresentation().setDescription(I18n.t("tb.showAiDocs.desc"));
                getTemplatePresentation().setIcon(AllIcons.General.Filter);
            }

            @Override
            public boolean isSelected(@NotNull AnActionEvent e) {
                // The toggle state is read straight from settings each time it is shown, so it
                // always matches the value the scanner will use.
                return AiSettings.getInstance().isShowAiToolDocs();
            }

            @Override
            public void setSelected(@NotNull AnActionEvent e, boolean state) {
                AiSettings.getInstance().setShowAiToolDocs(state);
                // Changing the flag alone does not change the list, because the scanner applies
                // it. That is why a rescan follows.
                refresh();
            }
        };
        group.add(aiToolToggle);

        // 生成/同步项目 AI 规则
        group.add(new AnAction() {
            {
                getTemplatePresentation().setText(I18n.t("tb.syncRules"));
                getTemplatePresentation().setDescription(I18n.t("tb.syncRules.desc"));
                getTemplatePresentation().setIcon(AllIcons.Actions.Commit);
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                syncAiRules();
            }
        });
        // 设置
        group.add(new AnAction() {
            {
                getTemplatePresentation().setText(I18n.t("tb.settings"));
                getTemplatePresentation().setDescription(I18n.t("tb.settings.desc"));
                getTemplatePresentation().setIcon(AllIcons.General.GearPlain);
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                ShowSettingsUtil.getInstance().showSettingsDialog(project, AiConfigurable.class);
            }
        });
        group.add(new AboutAction());

        ActionToolbar toolbar = ActionManager.getInstance()
                .createActionToolbar("EasyMDAssistant Toolbar", group, true);
        // The target component supplies the data context the toolbar actions are updated against.
        toolbar.setTargetComponent(this);
        return toolbar;
    }

    // ---------- AI 规则同步 ----------

    private void syncAiRules() {
        // Generation runs in the background. Its result and any error are carried in fields to
        // onSuccess on the UI thread.
        new Task.Backgroundable(project, I18n.t("task.syncRules"), true) {
            private VirtualFile target;
            private String error;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    target = AiRulesGenerator.generate(project, indicator);
                } catch (Exception ex) {
                    // Some exceptions carry no message, so the class name is used to keep the
                    // failure notice from being empty.
                    error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                }
            }

            @Override
            public void onSuccess() {
                // A null target means generate failed or returned nothing. The error text is then
                // shown, and it is null if no exception was thrown.
                if (target != null) {
                    Notify.info(project, I18n.f("notify.rulesSynced", target.getName()));
                    FileEditorManager.getInstance(project).openFile(target, true);
                    refresh();
                } else {
                    Notify.error(project, I18n.f("notify.rulesFail", error));
                }
            }
        }.queue();
    }

    // ---------- 分类（规则 / AI） ----------

    /** 文件的当前有效分类：人工归档最高优先，其次知识库目录、AI 工具目录、已存分类，最后规则兜底。 */
    @Nullable
    private String effectiveCategory(@NotNull MdFile f) {
        // Precedence, first match wins: manual or folder mapping, knowledge-library root, AI tool
        // directory, stored classification, rule result, then UNCLASSIFIED. Only the last two
        // steps read file content, so files resolved earlier cost no file read.
        AiSettings s = AiSettings.getInstance();
        // 0) 原文件夹或人工归档：最高优先级
        String manual = CategoryService.manualCategory(f.getRelativePath(), s.getDirMapping());
        // An empty mapping result is treated like no mapping, so it does not create a nameless
        // group.
        if (manual != null && !manual.isEmpty()) {
            return manual;
        }
        // 1) 位于"知识库根目录"下的文件，归为该库（不进 AI 分类池）
        String lib = libraryCategoryOf(f.getRelativePath());
        if (lib != null) {
            return lib;
        }
        if (f.isFromAiToolDir()) {
            // AI tool files never reach stored or rule categories, which keeps them out of the
            // category groups even if they were classified once.
            return I18n.t(AI_TOOL_GROUP_KEY);
        }
        // 2) 已存储的分类结果
        String stored = CategoryService.getInstance(project).categoryOf(f.getFile());
        if (stored != null) {
            return stored;
        }
        // 3) 规则兜底；不在分类全集中的规则结果作废
        String content = MdText.read(f.getFile());
        String title = MdText.title(content);
        if (title == null || title.isEmpty()) {
            // Files whose content has no title fall back to the MdFile's own title.
            title = f.getTitle();
        }
        String rule = RuleClassifier.classify(f.getRelativePath(), title, MdText.excerpt(content, 500));
        // A rule hit is kept only if it names a category in the allowed set. Anything else becomes
        // UNCLASSIFIED, so smart groups stay within known categories.
        if (rule != null && !AiClassifier.allCategories(project).contains(rule)) {
            rule = null;
        }
        // 规则未命中即归"未分类"
        return rule != null ? rule : AiClassifier.UNCLASSIFIED;
    }

    /** 返回 relPath 所属的知识库根目录（命中 CategoryService 的 effectiveKnowledgeDirs），否则 null（走普通流程）。 */
    @Nullable
    private String libraryCategoryOf(@NotNull String relPath) {
        // Libraries are checked in configured order, so with overlapping roots such as "kb" and
        // "kb/sub" the earlier one wins.
        for (String lib : libraryOrder()) {
            // The "/" suffix makes "docs" match "docs" and "docs/a.md" but not "docs2/a.md".
            if (relPath.equals(lib) || relPath.startsWith(lib + "/")) {
                return lib;
            }
        }
        return null;
    }

    /** 按配置顺序返回知识库根目录（去重、去空，用于分组排序）。 */
    private List<String> libraryOrder() {
        // The LinkedHashSet drops duplicates while keeping the first configured position of each
        // root, and empty entries are skipped so that no prefix test runs on "".
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String lib : CategoryService.effectiveKnowledgeDirs(project)) {
            if (!lib.isEmpty()) {
                seen.add(lib);
            }
        }
        return new ArrayList<>(seen);
    }

    /** 切到按分类查看并重建树（没有已存分类的文件由规则兜底）。 */
    private void classifyByRuleAll() {
        // Nothing is stored here. Smart mode computes rule categories on the fly for files without
        // a stored result.
        selectSmartMode();
        rebuildTree();
        Notify.info(project, I18n.t("notify.ruleDone"));
    }

    /** 对单个文件跑规则分类并提示结果。 */
    private void ruleClassifySingle(@NotNull MdFile f) {
        // The tree is regrouped first so the notice matches what is shown.
        selectSmartMode();
        rebuildTree();
        String content = MdText.read(f.getFile());
        String title = MdText.title(content);
        if (title == null || title.isEmpty()) {
            title = f.getTitle();
        }
        // Unlike effectiveCategory, this reports the raw rule result without checking it against
        // the allowed categories, and it stores nothing.
        String cat = RuleClassifier.classify(f.getRelativePath(), title, MdText.excerpt(content, 500));
        Notify.info(project, cat == null
                ? I18n.f("notify.ruleOne.miss", f.getName())
                : I18n.f("notify.ruleOne.hit", f.getName(), cat));
    }

    /** 切换到按分类查看模式。 */
    private void selectSmartMode() {
        // The combo holds translated text, so the item is found by comparing against the
        // translated smart label. If no item matches, the mode stays as it is.
        String smart = I18n.t(GROUP_SMART);
        for (int i = 0; i < groupModeCombo.getItemCount(); i++) {
            if (smart.equals(groupModeCombo.getItemAt(i))) {
                groupModeCombo.setSelectedIndex(i);
                return;
            }
        }
    }

    /** 当前是否处于"按分类查看"模式。 */
    private boolean isSmartMode() {
        // getSelectedItem may be null, and calling equals on the translated label keeps that case
        // a plain false.
        return I18n.t(GROUP_SMART).equals(groupModeCombo.getSelectedItem());
    }

    /** 当前是否处于"按目录分组"模式。 */
    private boolean isDirMode() {
        return I18n.t(GROUP_DIR).equals(groupModeCombo.getSelectedItem());
    }

    /** 当前是否处于"按修改日期分组"模式。 */
    private boolean isDateMode() {
        return I18n.t(GROUP_DATE).equals(groupModeCombo.getSelectedItem());
    }

    /** 对项目内所有不在 AI 工具目录中的 .md 做 AI 分类。 */
    private void classifyAll() {
        // Files from AI tool directories are left out because effectiveCategory always places them
        // in their own group.
        List<MdFile> targets = new ArrayList<>();
        for (MdFile f : files) {
            if (!f.isFromAiToolDir()) {
                targets.add(f);
            }
        }
        if (targets.isEmpty()) {
            Notify.info(project, I18n.t("notify.nothingToClassify"));
            return;
        }
        classifyFiles(targets);
    }

    /** 单个文件重新 AI 分类。 */
    private void classifySingle(@NotNull MdFile file) {
        // Wrapped in a fresh ArrayList so classifyFiles gets the same mutable list type as
        // classifyAll passes.
        classifyFiles(new ArrayList<>(Collections.singletonList(file)));
    }

    /** 在可取消的后台任务里对给定文件列表做 AI 分类，每次进度更新都刷新树。 */
    private void classifyFiles(@NotNull List<MdFile> targets) {
        // Classification runs with a determinate progress bar. Each progress step queues a tree
        // rebuild on the UI thread, so stored results show up while the run goes on.
        new Task.Backgroundable(project, I18n.t("task.classify"), true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(false);
                AiClassifier.classify(project, targets, indicator,
                        new AiClassifier.Listener() {
                            @Override
                            public void onProgress(int done, int total) {
                                Ui.invokeLater(MdToolWindowPanel.this::rebuildTree);
                            }

                            @Override
                            public void onFinished(boolean cancelled, boolean error, String message) {
                                // A null message means there is nothing to report. Otherwise an
                                // error gets the failure template and any other message is shown
                                // as a warning.
                                if (message == null) {
                                    return;
                                }
                                Ui.invokeLater(() -> {
                                    if (error) {
                                        Notify.error(project, I18n.f("notify.classifyFail", message));
                                    } else {
                                        Notify.warn(project, message);
                                    }
                                });
                            }
                        });
            }

            @Override
            public void onSuccess() {
                // On completion the view switches to smart mode so the new classifications are
                // visible.
                selectSmartMode();
                rebuildTree();
            }
        }.queue();
    }

    /** 将文件加入忽略列表：从列表移除且不再被扫描到。 */
    private void ignoreFile(@NotNull MdFile f) {
        // Recording the ignore makes later scans drop the file. Removing it from files by URL
        // updates the current view without a rescan.
        CategoryService.getInstance(project).ignore(f.getFile());
        String url = f.getFile().getUrl();
        files.removeIf(x -> x.getFile().getUrl().equals(url));
        rebuildTree();
        chatPanel.refreshContexts();
        Notify.info(project, I18n.f("notify.ignored", f.getName()));
    }

    /** 把文件真实移动到项目内同名分类目录，并记录其分类。 */
    private void moveToCategory(@NotNull MdFile f, @NotNull String category) {
        // Example: "guides/setup.md" moved to category "guides" is already at "guides/setup.md",
        // so nothing changes.
        if (f.getRelativePath().equals(category + "/" + f.getName())) {
            Notify.info(project, I18n.f("notify.alreadyThere", f.getName()));
            return;
        }
        // Unsaved editor changes are written first, so moving the file does not leave its open
        // document out of step.
        FileDocumentManager.getInstance().saveAllDocuments();
        VirtualFile file = f.getFile();
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                VirtualFile base = project.getBaseDir();
                // With no project base, or a file already gone, the command ends silently with no
                // notice and no rescan.
                if (base == null || !file.isValid()) {
                    return;
                }
                VirtualFile dir = base.findChild(category);
                if (dir == null || !dir.isValid()) {
                    // Category folders live directly under the project base, named exactly like
                    // the category, and are created when missing.
                    dir = base.createChildDirectory(this, category);
                }
                if (dir.findChild(file.getName()) != null) {
                    // On a name clash the file is renamed first, for example "notes.md" becomes
                    // "notes-<millis>.md", so the move cannot collide. The new name always ends in
                    // ".md".
                    file.rename(this, file.getNameWithoutExtension() + "-" + System.currentTimeMillis() + ".md");
                }
                file.move(this, dir);
                // 记录这次人工归档
                CategoryService.getInstance(project).store(file, category);
            } catch (IOException ex) {
                // On failure the category is not stored, and no rescan follows because of the
                // return.
                Notify.error(project, I18n.f("notify.moveFail", ex.getMessage()));
                return;
            }
            // The notice and rescan run later on the UI thread, outside the write command. The
            // rescan rebuilds files with the new paths.
            Ui.invokeLater(() -> {
                Notify.info(project, I18n.f("notify.moved", category, file.getName()));
                refresh();
            });
        });
    }

    // ---------- 树 ----------

    void rebuildTree() {
        // Builds a fresh root each time and swaps it in, so earlier grouping and selection state
        // is discarded.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        // With no selection the directory view is used, so the tree is never left empty for lack
        // of a mode.
        if (groupModeCombo.getSelectedItem() == null || isDirMode()) {
            // 按目录：顶层文件夹下平铺
            Map<String, List<MdFile>> byDir = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (MdFile f : files) {
                String rel = f.getRelativePath();
                int slash = rel.indexOf('/');
                // Example: "docs/guide/a.md" groups under "docs", while "README.md" has no slash
                // and goes under the root label. Absolute fallback paths begin with "/", so slash
                // is 0 and they also land under the root label.
                String top = slash > 0 ? rel.substring(0, slash) : I18n.t("root.dir");
                byDir.computeIfAbsent(top, k -> new ArrayList<>()).add(f);
            }
            appendGroups(root, byDir);
        } else if (isSmartMode()) {
            // 智能：按有效分类分组；不在分类全集里的类别按名称排序放到最后。
            Map<String, List<MdFile>> grouped = new LinkedHashMap<>();
            // Categories outside the allowed set collect here and come out in name order because
            // this is a TreeMap.
            Map<String, List<MdFile>> fallback = new TreeMap<>();
            // AI 分类允许出现的类别全集
            List<String> vocab = AiClassifier.allCategories(project);
            for (MdFile f : files) {
                String cat = effectiveCategory(f);
                if (cat == null || cat.isEmpty()) {
                    // Null or empty categories are folded into UNCLASSIFIED so every file lands in
                    // a named group.
                    cat = AiClassifier.UNCLASSIFIED;
                }
                // AI 工具组与分类全集内的类别照常分组；其余类别放入兜底组。
                if (cat.equals(I18n.t(AI_TOOL_GROUP_KEY)) || vocab.contains(cat)) {
                    grouped.computeIfAbsent(cat, k -> new ArrayList<>()).add(f);
                } else {
                    fallback.computeIfAbsent(cat, k -> new ArrayList<>()).add(f);
                }
            }
            // 先放 AI 工具、知识库（按设置顺序）、分类全集顺序，再放其余分组，最后兜底组。
            Map<String, List<MdFile>> ordered = new LinkedHashMap<>();
            if (grouped.containsKey(I18n.t(AI_TOOL_GROUP_KEY))) {
                ordered.put(I18n.t(AI_TOOL_GROUP_KEY), grouped.remove(I18n.t(AI_TOOL_GROUP_KEY)));
            }
            for (String lib : libraryOrder()) {
                if (grouped.containsKey(lib)) {
                    ordered.put(lib, grouped.remove(lib));
                }
            }
            for (String cat : vocab) {
                if (grouped.containsKey(cat)) {
                    ordered.put(cat, grouped.remove(cat));
                }
            }
            ordered.putAll(grouped);
            ordered.putAll(fallback);
            appendGroups(root, ordered);
        } else if (isDateMode()) {
            // 按日期键倒序分组，每组内最新在前
            Map<String, List<MdFile>> byDate = new TreeMap<>(Comparator.reverseOrder());
            for (MdFile f : files) {
                byDate.computeIfAbsent(f.getDateKey(), k -> new ArrayList<>()).add(f);
            }
            for (List<MdFile> group : byDate.values()) {
                group.sort(Comparator.comparingLong(MdFile::getTimeStamp).reversed());
            }
            appendGroups(root, byDate);
        } else {
            // 不分组：直接平铺
            for (MdFile f : files) {
                root.add(new DefaultMutableTreeNode(f));
            }
        }
        // Setting a new root replaces the whole model in one step.
        treeModel.setRoot(root);
        // getRowCount is read on every pass, and expanding a row adds its children as rows, so the
        // loop also reaches rows that appear while it runs.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Adds one String node per map entry, in the map's iteration order, with a child node for each
     * file. The renderer draws these String nodes as bold folders.
     */
    private void appendGroups(DefaultMutableTreeNode root, Map<String, List<MdFile>> grouped) {
        for (Map.Entry<String, List<MdFile>> e : grouped.entrySet()) {
            DefaultMutableTreeNode cat = new DefaultMutableTreeNode(e.getKey());
            for (MdFile f : e.getValue()) {
                cat.add(new DefaultMutableTreeNode(f));
            }
            root.add(cat);
        }
    }

    @Nullable
    private MdFile selectedFile() {
        // Only the lead selection is looked at, and group nodes hold Strings, so selecting a group
        // gives null.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (node != null && node.getUserObject() instanceof MdFile) {
            return (MdFile) node.getUserObject();
        }
        return null;
    }

    /** 当前树中已选中的全部文件（多选，忽略分类组节点）。 */
    @NotNull
    private List<MdFile> selectedFiles() {
        List<MdFile> result = new ArrayList<>();
        // getSelectionPaths returns null when nothing is selected, which is why the null check
        // comes first. Group nodes are skipped because their user object is a String.
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath p : paths) {
                Object last = p.getLastPathComponent();
                if (last instanceof DefaultMutableTreeNode) {
                    Object o = ((DefaultMutableTreeNode) last).getUserObject();
                    if (o instanceof MdFile) {
                        result.add((MdFile) o);
                    }
                }
            }
        }
        return result;
    }

    /** 压缩包内条目名：智能模式按分类建子目录，目录模式保留相对路径，其余模式直接平铺文件名。同名自动加序号。 */
    private String entryNameFor(MdFile f, Set<String> used) {
        String entry;
        if (isSmartMode()) {
            String cat = effectiveCategory(f);
            if (cat == null || cat.isEmpty()) {
                cat = AiClassifier.UNCLASSIFIED;
            }
            // Characters not allowed in file names (\ / : * ? " < > |) become "_", so for example
            // "A/B" becomes the folder "A_B".
            cat = cat.replaceAll("[\\\\/:*?\"<>|]", "_");
            entry = cat + "/" + f.getName();
        } else if (isDirMode()) {
            entry = f.getRelativePath().replace('\\', '/');
        } else {
            entry = f.getName();
        }
        // used is shared across one archive. A name that is free is taken as is; a repeat gets a
        // number before its extension.
        if (used.add(entry)) {
            return entry;
        }
        int dot = entry.lastIndexOf('.');
        int slash = entry.lastIndexOf('/');
        // The dot counts as an extension only if it follows the last slash. Example: a second
        // "docs/a.md" becomes "docs/a-2.md" and a third becomes "docs/a-3.md", while "v1.0/README"
        // keeps its whole name as base and gets "v1.0/README-2".
        String base = dot > slash ? entry.substring(0, dot) : entry;
        String ext = dot > slash ? entry.substring(dot) : "";
        int n = 2;
        String candidate;
        do {
            candidate = base + "-" + n + ext;
            n++;
        } while (!used.add(candidate));
        return candidate;
    }

    /** 后台把当前选中（多选）md 按当前分组模式打包（原文件不动），保存到用户选定位置。 */
    private void zipSelected() {
        // The right-click handler keeps a multi-selection when the clicked row is already
        // selected, so this can pack more than the file whose menu was opened.
        List<MdFile> targets = selectedFiles();
        if (targets.isEmpty()) {
            Notify.info(project, I18n.t("notify.nothingToClassify"));
            return;
        }
        FileSaverDescriptor desc = new FileSaverDescriptor(
                I18n.t("zip.saveTitle"), I18n.t("zip.saveDesc"), "zip");
        // A timestamp in the default name keeps repeated exports from proposing the same file
        // name.
        String defaultName = "md-pack-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip";
        FileSaverDialog dialog = FileChooserFactory.getInstance().createSaveFileDialog(desc, project);
        VirtualFileWrapper target = dialog.save(project.getBaseDir(), defaultName);
        // A null result means the save dialog was dismissed, so nothing is written.
        if (target == null) {
            return;
        }
        final String outPath = target.getFile().getPath();
        new Task.Backgroundable(project, I18n.t("zip.task"), true) {
            private String error;
            private int count;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // One set per archive, so entry names are unique within this zip only.
                Set<String> usedEntries = new LinkedHashSet<>();
                try (OutputStream os = new FileOutputStream(outPath);
                     ZipOutputStream zip = new ZipOutputStream(os)) {
                    for (MdFile f : targets) {
                        indicator.checkCanceled();
                        // File contents are read inside a read action. A read failure returns
                        // null, and that file is skipped and left out of count.
                        byte[] bytes = ApplicationManager.getApplication().runReadAction(
                                (Computable<byte[]>) () -> {
                                    try {
                                        return VfsUtil.loadBytes(f.getFile());
                                    } catch (IOException ex) {
                                        return null;
                                    }
                                });
                        if (bytes == null) {
                            continue;
                        }
                        zip.putNextEntry(new ZipEntry(entryNameFor(f, usedEntries)));
                        zip.write(bytes);
                        zip.closeEntry();
                        count++;
                    }
                } catch (Exception ex) {
                    error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                }
            }

            @Override
            public void onSuccess() {
                if (error != null) {
                    Notify.error(project, I18n.f("zip.fail", error));
                    return;
                }
                Notify.info(project, I18n.f("zip.done", count, outPath));
                // On success the archive's location is shown in the system file manager.
                RevealFileAction.openFile(new File(outPath));
            }
        }.queue();
    }

    private void openFile(@NotNull MdFile f) {
        FileEditorManager.getInstance(project).openFile(f.getFile(), true);
    }

    /** 构建单个 md 文件的完整操作菜单。 */
    private DefaultActionGroup buildFileActions(@NotNull MdFile f) {
        // Each action closes over f, the file under the cursor when the menu was built. Only the
        // zip entry uses the whole selection.
        DefaultActionGroup g = new DefaultActionGroup();
        g.addAction(action(I18n.t("tree.open"), AllIcons.Actions.EditSource, () -> openFile(f)));
        g.addSeparator();

        // 分类：规则分类 / AI 分类 / 移入分类目录
        DefaultActionGroup classify = new DefaultActionGroup(I18n.t("tree.category"), true);
        classify.getTemplatePresentation().setIcon(AllIcons.Actions.IntentionBulb);
        classify.addAction(action(I18n.t("tree.ruleThis"), null, () -> ruleClassifySingle(f)));
        classify.addAction(action(I18n.t("tree.aiThis"), null, () -> classifySingle(f)));
        classify.addSeparator();
        // One entry per allowed category, each of which physically moves the file into the
        // matching folder under the project base.
        for (String cat : AiClassifier.allCategories(project)) {
            classify.addAction(action(cat, AllIcons.Nodes.Folder, () -> moveToCategory(f, cat)));
        }
        g.add(classify);

        // AI 操作
        DefaultActionGroup ops = new DefaultActionGroup(I18n.t("tree.aiOps"), true);
        for (QuickOp op : QuickOp.ALL) {
            // One entry per quick operation. Each opens a dialog that runs that operation on this
            // file.
            ops.addAction(action(op.getName(), null, () -> new AiResultDialog(project, f, op).show()));
        }
        g.add(ops);

        g.addAction(action(I18n.t("tree.ask"), AllIcons.Actions.Find, () -> {
            // The file becomes the chat context and the input gets focus, so the next question is
            // about this file.
            chatPanel.setContext(f);
            chatPanel.focusInput();
        }));
        g.addSeparator();
        g.addAction(action(I18n.t("tree.copyPath"), AllIcons.Actions.Copy,
                () -> CopyPasteManager.getInstance().setContents(new StringSelection(f.getFile().getPath()))));
        g.addAction(action(I18n.t("tb.ignore"), null, () -> ignoreFile(f)));
        g.addAction(action(I18n.t("zip.action"), AllIcons.FileTypes.Archive, this::zipSelected));
        return g;
    }

    /** 树交互：双击打开，右键弹出操作菜单。 */
    private final class TreeMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double-click opens the file only when the selection is a file, so double-clicking
            // a group node does nothing here.
            if (e.getClickCount() == 2) {
                MdFile f = selectedFile();
                if (f != null) {
                    openFile(f);
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Popup triggers arrive on press on some platforms and on release on others, so both
            // events are checked.
            maybePopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybePopup(e);
        }

        private void maybePopup(MouseEvent e) {
            if (!e.isPopupTrigger()) {
                return;
            }
            // Clicks below the last row or beside the nodes give -1 and show no menu.
            int row = tree.getRowForLocation(e.getX(), e.getY());
            if (row < 0) {
                return;
            }
            // 右键到未选中节点时，先把它选中
            if (!tree.isRowSelected(row)) {
                // Right-clicking an unselected row replaces the selection with that row.
                // Right-clicking an already selected row keeps the existing multi-selection.
                tree.setSelectionRow(row);
            }
            MdFile f = selectedFile();
            // Group nodes get no menu because the lead selection is not a file.
            if (f == null) {
                return;
            }
            ActionPopupMenu menu = ActionManager.getInstance()
                    .createActionPopupMenu("EasyMDAssistant Tree", buildFileActions(f));
            menu.getComponent().show(tree, e.getX(), e.getY());
        }
    }

    /**
     * Wraps a Runnable as an action with fixed text and an optional icon, so menu entries can be
     * built inline as lambdas.
     */
    private AnAction action(String text, @Nullable Icon icon, Runnable task) {
        return new AnAction() {
            {
                getTemplatePresentation().setText(text);
                if (icon != null) {
                    getTemplatePresentation().setIcon(icon);
                }
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                task.run();
            }
        };
    }

    private static final class MdTreeCellRenderer extends ColoredTreeCellRenderer {
        /**
         * Bold attributes with no color set, used for group labels.
         */
        private static final SimpleTextAttributes CATEGORY = new SimpleTextAttributes(Font.BOLD, null);

        @Override
        public void customizeCellRenderer(@NotNull JTree t, Object value, boolean selected,
                                          boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Object o = ((DefaultMutableTreeNode) value).getUserObject();
            if (o instanceof MdFile) {
                MdFile f = (MdFile) o;
                // Files from AI tool directories get the config icon, so they stand out from plain
                // Markdown files in every grouping mode.
                setIcon(f.isFromAiToolDir() ? AllIcons.FileTypes.Config : AllIcons.FileTypes.Text);
                append(f.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
                // 灰字显示所属目录（根目录除外）
                String parent = f.getParentDirName();
                // The parent folder is shown in gray only when it is not empty and not the root
                // label, so files at the project root show just their name.
                if (!parent.isEmpty() && !I18n.t("root.dir").equals(parent)) {
                    append("  " + parent, SimpleTextAttributes.GRAYED_ATTRIBUTES);
                }
                // The tooltip shows the full relative path, which the short name and parent folder
                // alone may not identify.
                setToolTipText(f.getRelativePath());
            } else if (o instanceof String) {
                setIcon(AllIcons.Nodes.Folder);
                append((String) o, CATEGORY);
                // The child count is read from the node, so a group with three files is drawn as
                // "docs  (3)".
                append("  (" + ((DefaultMutableTreeNode) value).getChildCount() + ")",
                        SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }
        }
    }
}
