// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ide.plugins;

import com.intellij.openapi.components.StateStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads META-INF/plugin.xml from the classpath once, as the IDE's plug-in loader does. */
public final class PluginXml {

    private static Element root;

    private PluginXml() {
    }

    private static synchronized Element root() {
        if (root == null) {
            try (InputStream in = PluginXml.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
                if (in == null) throw new IllegalStateException("META-INF/plugin.xml is not on the classpath");
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("cannot read META-INF/plugin.xml", e);
            }
        }
        return root;
    }

    /** Text of the first element with this tag, or null. */
    public static String text(String tag) {
        NodeList list = root().getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /** Every element with this tag, in file order. */
    public static List<Element> extensions(String tag) {
        NodeList list = root().getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) result.add((Element) list.item(i));
        return result;
    }

    /** The first element with this tag whose attribute has this value, or null. */
    public static Element extension(String tag, String attribute, String value) {
        for (Element e : extensions(tag)) {
            if (value.equals(e.getAttribute(attribute))) return e;
        }
        return null;
    }

    /**
     * The service declared under this tag for the type, created once into the cache with its state loaded
     * from the folder (null: none); null when no service is declared.
     */
    public static <T> T service(Map<Class<?>, Object> cache, String tag, Class<T> type, File stateFolder) {
        synchronized (cache) {
            Object service = cache.get(type);
            if (service == null) {
                Element e = extension(tag, "serviceImplementation", type.getName());
                if (e == null) return null;
                try {
                    service = Class.forName(e.getAttribute("serviceImplementation")).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("cannot create service " + type.getName(), ex);
                }
                StateStore.load(service, stateFolder);
                cache.put(type, service);
            }
            return type.cast(service);
        }
    }
}
