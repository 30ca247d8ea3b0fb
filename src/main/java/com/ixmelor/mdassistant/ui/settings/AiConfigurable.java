/*
 * Backs an IDE settings page that edits application-wide AI options kept in AiSettings and a
 * per-project knowledge-directory mapping kept by CategoryService. The platform builds the form
 * through createComponent, fills it in reset, compares it with storage in isModified and writes it
 * back in apply. disposeUIResources drops the form, so the next createComponent builds a fresh
 * one. Global fields are copied one to one. Knowledge selections are stored only as project
 * overrides where they differ from the global defaults.
 */
package com.ixmelor.mdassistant.ui.settings;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.cat.CategoryService;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ScrollPaneFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings page for EasyMDAssistant AI.
 */
public class AiConfigurable implements Configurable {

    public static final String DISPLAY_NAME = "EasyMDAssistant AI";

    /**
     * Project whose knowledge overrides are read and written; the global settings do not depend on
     * it.
     */
    private final Project project;
    /**
     * Form built lazily by createComponent; null before that and after disposeUIResources, which
     * isModified and reset treat as nothing to do.
     */
    private AiSettingsComponent component;

    public AiConfigurable(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public @Nls String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public @Nullable String getHelpTopic() {
        return null;
    }

    @Override
    public @Nullable JComponent createComponent() {
        // An existing form is reused, so repeated calls keep pending edits; only the scroll pane
        // wrapper is new each time.
        if (component == null) {
            component = new AiSettingsComponent(project);
        }
        // Wrap in a scroll pane so the whole settings page can be scrolled
        return ScrollPaneFactory.createScrollPane(component.getPanel(), true);
    }

    @Override
    public boolean isModified() {
        if (component == null) {
            // With no form nothing can have been edited, so the page reports itself unchanged.
            return false;
        }
        AiSettings s = AiSettings.getInstance();
        // Strings are compared by calling equals on the form's values, so those getters must not
        // return null; numbers and flags use !=. The field list must match apply and reset, or an
        // edited field would be saved without ever marking the page dirty.
        boolean globalModified =
                !component.getProvider().equals(s.getProvider())
                || !component.getBaseUrl().equals(s.getBaseUrl())
                || !component.getModel().equals(s.getModel())
                || !component.getApiKey().equals(s.getApiKey())
                || component.getMaxTokens() != s.getMaxTokens()
                || component.getTimeout() != s.getTimeoutSeconds()
                || !component.getUiLanguage().equals(s.getUiLanguage())
                || !component.getAiToolDirsText().equals(s.getAiToolDirsText())
                || component.isShowAiToolDocs() != s.isShowAiToolDocs()
                || component.isChatCollapsedByDefault() != s.isChatAreaCollapsed()
                || component.getDefaultGroupMode() != s.getDefaultGroupMode()
                || !component.getLibrary().equals(s.getCategories())
                || component.isAutoCreateLibs() != s.isAutoCreateLibDirs()
                || !component.getRulesTarget().equals(s.getAiRulesTarget())
                || component.isRuleRead() != s.isRuleReadRequirement()
                || component.isRuleExample() != s.isRulePreferExample()
                || component.isRuleAvoid() != s.isRuleAvoidError()
                || component.isRuleArchive() != s.isRuleArchiveResult()
                || !component.getRuleExtra().equals(s.getRuleExtra())
                || !component.getDirMapping().equals(s.getDirMapping());
        // Knowledge mapping is stored per project (CategoryService); compare with the current effective value
        boolean knowledgeModified = !component.getKnowledgeSelection().equals(effectiveKnowledge());
        return globalModified || knowledgeModified;
    }

    /** Current effective knowledge mapping, by category key. */
    private Map<String, String> effectiveKnowledge() {
        // Map equality ignores insertion order, so the LinkedHashMap only fixes iteration order
        // and does not affect the comparison in isModified.
        Map<String, String> m = new LinkedHashMap<>();
        // Expects at least four entries, in the order ROLE_REQ, ROLE_EXA, ROLE_RES, ROLE_ERR; a
        // shorter array throws ArrayIndexOutOfBoundsException.
        String[] dirs = CategoryService.effectiveKnowledgeDirs(project);
        m.put(CategoryService.ROLE_REQ, dirs[0]);
        m.put(CategoryService.ROLE_EXA, dirs[1]);
        m.put(CategoryService.ROLE_RES, dirs[2]);
        m.put(CategoryService.ROLE_ERR, dirs[3]);
        return m;
    }

    @Override
    public void apply() throws ConfigurationException {
        // Precondition: createComponent has run and disposeUIResources has not, since component is
        // dereferenced here without a null check.
        AiSettings s = AiSettings.getInstance();
        s.setProvider(component.getProvider());
        s.setBaseUrl(component.getBaseUrl());
        s.setModel(component.getModel());
        s.setApiKey(component.getApiKey());
        s.setMaxTokens(component.getMaxTokens());
        s.setTimeoutSeconds(component.getTimeout());
        s.setUiLanguage(component.getUiLanguage());
        s.setAiToolDirsText(component.getAiToolDirsText());
        s.setShowAiToolDocs(component.isShowAiToolDocs());
        s.setChatAreaCollapsed(component.isChatCollapsedByDefault());
        s.setDefaultGroupMode(component.getDefaultGroupMode());
        // The form's library list is stored as the categories; reset brings it back through the
        // form's loadSavedLibraries rather than a setter.
        s.setCategories(component.getLibrary());
        s.setAutoCreateLibDirs(component.isAutoCreateLibs());
        s.setAiRulesTarget(component.getRulesTarget());
        s.setRuleReadRequirement(component.isRuleRead());
        s.setRulePreferExample(component.isRuleExample());
        s.setRuleAvoidError(component.isRuleAvoid());
        s.setRuleArchiveResult(component.isRuleArchive());
        s.setRuleExtra(component.getRuleExtra());
        s.setDirMapping(component.getDirMapping());
        // Knowledge mapping is per project: selections differing from the global defaults are saved as overrides.
        Map<String, String> sel = component.getKnowledgeSelection();
        // Each sel.get result must be non-null, because equals is called on it. Example: if the
        // global requirement library is "docs/req" and the user keeps it, no ROLE_REQ entry is
        // added; choosing "notes/req" adds that one override. If all four match, an empty map is
        // passed.
        Map<String, String> overrides = new LinkedHashMap<>();
        if (!sel.get(CategoryService.ROLE_REQ).equals(s.getLibRequirement()))
            overrides.put(CategoryService.ROLE_REQ, sel.get(CategoryService.ROLE_REQ));
        if (!sel.get(CategoryService.ROLE_EXA).equals(s.getLibExample()))
            overrides.put(CategoryService.ROLE_EXA, sel.get(CategoryService.ROLE_EXA));
        if (!sel.get(CategoryService.ROLE_RES).equals(s.getLibResult()))
            overrides.put(CategoryService.ROLE_RES, sel.get(CategoryService.ROLE_RES));
        if (!sel.get(CategoryService.ROLE_ERR).equals(s.getLibError()))
            overrides.put(CategoryService.ROLE_ERR, sel.get(CategoryService.ROLE_ERR));
        // Called even when nothing changed, so CategoryService receives the full override map for
        // the four roles on every apply.
        CategoryService.getInstance(project).setKnowledgeOverrides(overrides);
    }

    @Override
    public void reset() {
        // Before the form exists there is nothing to fill. createComponent leaves the form empty,
        // so this is the only place its fields get stored values.
        if (component == null) {
            return;
        }
        AiSettings s = AiSettings.getInstance();
        component.setProvider(s.getProvider());
        component.setBaseUrl(s.getBaseUrl());
        component.setModel(s.getModel());
        component.setApiKey(s.getApiKey());
        component.setMaxTokens(s.getMaxTokens());
        component.setTimeout(s.getTimeoutSeconds());
        component.setUiLanguage(s.getUiLanguage());
        component.setAiToolDirsText(s.getAiToolDirsText());
        component.setShowAiToolDocs(s.isShowAiToolDocs());
        component.setChatCollapsedByDefault(s.isChatAreaCollapsed());
        component.setDefaultGroupMode(s.getDefaultGroupMode());
        // The library list is reloaded by the form's own method instead of being passed in from s.
        component.loadSavedLibraries();
        component.setAutoCreateLibs(s.isAutoCreateLibDirs());
        component.setRulesTarget(s.getAiRulesTarget());
        component.setRuleRead(s.isRuleReadRequirement());
        component.setRuleExample(s.isRulePreferExample());
        component.setRuleAvoid(s.isRuleAvoidError());
        component.setRuleArchive(s.isRuleArchiveResult());
        component.setRuleExtra(s.getRuleExtra());
        component.setDirMapping(s.getDirMapping());
    }

    @Override
    public void disposeUIResources() {
        // Drops the form reference; isModified and reset then do nothing until createComponent
        // builds a new one.
        component = null;
    }
}
