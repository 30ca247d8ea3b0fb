package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.util.I18n;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 21: texts follow the language setting. */
class I18nTest extends PluginTestSupport {

    @Test
    void switchesLanguageAndFillsPlaceholders() {
        AiSettings.getInstance().setUiLanguage("zh");
        assertEquals("重新扫描", I18n.t("tb.refresh"));
        assertEquals("AI 分类中 3/{1}", I18n.f("classify.progress", 3));
        AiSettings.getInstance().setUiLanguage("en");
        assertEquals("Rescan", I18n.t("tb.refresh"));
        assertEquals("AI classifying 3/5", I18n.f("classify.progress", 3, 5));
        assertEquals("no.such.key", I18n.t("no.such.key"));
    }
}
