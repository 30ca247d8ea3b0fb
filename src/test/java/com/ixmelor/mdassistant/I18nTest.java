/*
 * Switches the UI language and the JVM default locale, then checks the translated texts and
 * placeholder filling.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.ai.AiSettings;
import com.ixmelor.mdassistant.util.I18n;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 21: texts follow the language setting. */
class I18nTest extends PluginTestSupport {

    @Test
    void switchesLanguageFollowsLocaleOnAutoAndFillsPlaceholders() {
        AiSettings.getInstance().setUiLanguage("zh");
        assertEquals("重新扫描", I18n.t("tb.refresh"));
        // With only one argument, the second placeholder is left as written.
        assertEquals("AI 分类中 3/{1}", I18n.f("classify.progress", 3));
        AiSettings.getInstance().setUiLanguage("en");
        assertEquals("Rescan", I18n.t("tb.refresh"));
        assertEquals("AI classifying 3/5", I18n.f("classify.progress", 3, 5));
        // An unknown key comes back unchanged.
        assertEquals("no.such.key", I18n.t("no.such.key"));

        // The default locale is JVM-wide, so it is restored in finally.
        Locale before = Locale.getDefault();
        AiSettings.getInstance().setUiLanguage(I18n.LANG_AUTO);
        try {
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertEquals("重新扫描", I18n.t("tb.refresh"));
            // On automatic, traditional Chinese maps to the Chinese texts and French falls back to
            // English.
            Locale.setDefault(Locale.FRANCE);
            assertEquals("Rescan", I18n.t("tb.refresh"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
