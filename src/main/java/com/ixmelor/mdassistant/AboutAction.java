/*
 * Registers an IDE action, usable during indexing because it is DumbAware, that opens a modal
 * information dialog about the plugin. The dialog body is one HTML string built from I18n labels
 * and the installed plugin's version, which is looked up by PLUGIN_ID.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.util.I18n;
import com.intellij.icons.AllIcons;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.ui.Messages;

import org.jetbrains.annotations.NotNull;

/**
 * 关于操作：显示作者、邮箱、插件主页、协议。
 */
public class AboutAction extends AnAction implements DumbAware {

    /**
     * Must match the id the plugin is installed under; if it does not, the lookup in
     * actionPerformed returns null and the dialog shows an empty version.
     */
    public static final String PLUGIN_ID = "com.example.easymdassistant";
    public static final String REPO_URL = "https://repo.example/md-assistant";

    public AboutAction() {
        getTemplatePresentation().setText(I18n.t("about.action"));
        getTemplatePresentation().setDescription(I18n.t("about.action.desc"));
        getTemplatePresentation().setIcon(AllIcons.General.Information);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // Re-reads the label on every presentation update, so the menu text follows the current
        // I18n lookup and not only the value fixed in the constructor.
        e.getPresentation().setText(I18n.t("about.action"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID));
        // Falls back to an empty string when the descriptor or its version is absent, so the
        // heading then ends in a bare v.
        String version = plugin != null && plugin.getVersion() != null ? plugin.getVersion() : "";

        // The fixed body width makes the Swing HTML renderer wrap long text instead of producing
        // one very wide dialog.
        String msg = "<html><body style='width:420px'>"
                + "<h3>EasyMDAssistant&nbsp;&nbsp;v" + version + "</h3>"
                + "<p>" + I18n.t("about.desc") + "</p>"
                + "<hr/>"
                + I18n.t("about.author") + "：Example Author<br/>"
                + I18n.t("about.email") + "：<a href='mailto:author@mail.example'>author@mail.example</a><br/>"
                + I18n.t("about.home") + "：<a href='" + REPO_URL + "'>repo.example/md-assistant</a><br/>"
                + I18n.t("about.issues") + "：<a href='" + REPO_URL + "/issues'>GitHub Issues</a><br/>"
                + I18n.t("about.license") + "：Apache-2.0"
                + "</body></html>";
        Messages.showInfoMessage(msg, I18n.t("about.title"));
    }
}
