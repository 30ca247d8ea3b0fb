/*
 * Unit checks of the rule classifier, stored categories, folder-to-category mappings, and Markdown
 * title and excerpt extraction, without opening the tool window.
 */
package com.ixmelor.mdassistant;

import com.ixmelor.mdassistant.cat.CategoryService;
import com.ixmelor.mdassistant.cat.RuleClassifier;
import com.ixmelor.mdassistant.util.MdText;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rules the jobs rest on: rule classification, stored categories, folder mappings, Markdown text. */
class RulesTest extends PluginTestSupport {

    @Test
    void ruleClassifierWeighsPathOverTextAndNeedsWholeWords() {
        assertEquals("接口文档", RuleClassifier.classify("api/x.md", null, null));
        // Substrings inside longer words, such as "apikey", do not count.
        assertNull(RuleClassifier.classify("x.md", "apikey rotation", "restful"));
        // A single title hit is not enough; adding "demo" in the text reaches a category.
        assertNull(RuleClassifier.classify("x.md", "guide", null));
        assertEquals("教程指南", RuleClassifier.classify("x.md", "guide", "a demo"));
        // A folder in the path outweighs several text hits.
        assertEquals("设计文档", RuleClassifier.classify("design/x.md", "api", "rest endpoint"));
        assertEquals("翻译内容", RuleClassifier.classify("x.md", "翻译", "双语对照"));
    }

    @Test
    void storedCategoryIsDroppedOnceTheFileChanges() throws Exception {
        VirtualFile f = new VirtualFile(write("a.md", "one"));
        CategoryService cats = CategoryService.getInstance(project);
        cats.store(f, "设计文档");
        assertEquals("设计文档", cats.categoryOf(f));
        VfsUtil.saveText(f, "two");
        assertNull(cats.categoryOf(f));
    }

    @Test
    void folderMappingTakesLongestMatchingKeyAsStored() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("docs/", "A");
        m.put("./docs/api", "B");
        m.put("doc", "C");
        // "./docs/api" is matched as "docs/api" and beats the shorter "docs/".
        assertEquals("B", CategoryService.manualCategory("docs/api/x.md", m));
        assertEquals("A", CategoryService.manualCategory("docs/x.md", m));
        // Keys match whole folders, so neither "docs/" nor "doc" applies to docs2.
        assertNull(CategoryService.manualCategory("docs2/x.md", m));
    }

    @Test
    void markdownTitleAndExcerpt() {
        // The expected title skips the level-3 heading and the empty "#", is trimmed, and ignores
        // the later "# Later".
        assertEquals("Real", MdText.title("### deep\n#\n  ## Real  \n# Later"));
        assertNull(MdText.title("no heading\n###### six"));
        // Heading marks, bold and code markers are removed, and runs of spaces and line breaks
        // become one space, keeping the leading one.
        assertEquals(" Title body code", MdText.excerpt("# Title\n\n**body**  `code`", 50));
        // The limit counts characters of the cleaned text, so 4 keeps " Tit".
        assertEquals(" Tit", MdText.excerpt("# Title", 4));
    }
}
