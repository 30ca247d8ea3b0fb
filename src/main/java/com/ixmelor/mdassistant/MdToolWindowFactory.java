/*
 * Builds the single tab of the tool window: a MdToolWindowPanel for the project is wrapped in a
 * Content, added to the tool window, and then refreshed.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ui.MdToolWindowPanel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import org.jetbrains.annotations.NotNull;

/** 工具窗体工厂：创建 MarkDown Assistant 工具窗体内容 */
public class MdToolWindowFactory implements ToolWindowFactory, DumbAware {

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        MdToolWindowPanel panel = new MdToolWindowPanel(project);
        // 从应用级服务中获取 ContentFactory
        ContentFactory contentFactory = ApplicationManager.getApplication().getService(ContentFactory.class);
        // displayName 传空串：标签页不显示标题文字
        Content content = contentFactory.createContent(panel, "", false);
        // The tab cannot be closed, so the panel stays for the life of the tool window; focusing
        // the window moves focus to the panel.
        content.setCloseable(false);
        content.setPreferredFocusableComponent(panel);
        toolWindow.getContentManager().addContent(content);
        // Loads the panel's data once, after it has been attached to the tool window.
        panel.refresh();
    }
}
