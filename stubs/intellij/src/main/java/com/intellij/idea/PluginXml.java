/* Stand-in for the IntelliJ Platform: the host reads every META-INF/plugin.xml on the classpath and registers what it declares. */
package com.intellij.idea;

import com.intellij.lang.ExternalLanguageAnnotators;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationStarter;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginXml {
    /** Tool window ids and settings pages declared, in order, for the host's window. */
    public static final List<String> TOOL_WINDOWS = new ArrayList<>();
    public static final Map<String, Class<? extends Configurable>> CONFIGURABLES = new LinkedHashMap<>();

    private static Map<String, ApplicationStarter> starters;

    /** Reads and registers every plugin.xml once; later calls return the same starters by id. */
    public static synchronized @NotNull Map<String, ApplicationStarter> load() {
        if (starters != null) return starters;
        starters = new LinkedHashMap<>();
        ActionManager actions = ActionManager.getInstance();
        actions.registerAction("ToolsMenu", new DefaultActionGroup()); // the platform group plug-ins add to
        try {
            List<Element> roots = new ArrayList<>();
            for (URL url : Collections.list(PluginXml.class.getClassLoader().getResources("META-INF/plugin.xml"))) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                try (InputStream in = url.openStream()) {
                    roots.add(factory.newDocumentBuilder().parse(in).getDocumentElement());
                }
            }
            // Every action and group is registered before references and add-to-group are resolved.
            for (Element root : roots) {
                // Actions nested inside a group are found here too but never become that group's
                // children, unlike IntelliJ, which adds them to the enclosing group; an action's
                // own add-to-group is also ignored here, while IntelliJ adds the action to the
                // named group.
                for (Element e : all(root, "action")) registerAction(e);
                for (Element e : all(root, "group")) registerGroup(e);
                for (Element e : all(root, "extensions")) registerExtensions(e);
            }
            for (Element root : roots) {
                for (Element g : all(root, "group")) fillGroup(g);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load plugin.xml: " + e, e);
        }
        return starters;
    }

    private static void registerAction(Element e) throws Exception {
        AnAction action = (AnAction) create(e.getAttribute("class"));
        if (action.getTemplatePresentation().getText() == null) action.getTemplatePresentation().setText(e.getAttribute("text"));
        if (action.getTemplatePresentation().getDescription() == null) {
            action.getTemplatePresentation().setDescription(e.getAttribute("description"));
        }
        ActionManager.getInstance().registerAction(e.getAttribute("id"), action);
    }

    private static void registerGroup(Element e) {
        // The group's class attribute is ignored and a DefaultActionGroup is always made, unlike
        // IntelliJ, which instantiates the named class.
        DefaultActionGroup group = new DefaultActionGroup();
        group.getTemplatePresentation().setText(e.getAttribute("text"));
        group.setPopup("true".equals(e.getAttribute("popup")));
        ActionManager.getInstance().registerAction(e.getAttribute("id"), group);
    }

    /** A group's references and separators; add-to-group appends it to that group. */
    private static void fillGroup(Element e) {
        ActionManager actions = ActionManager.getInstance();
        DefaultActionGroup group = (DefaultActionGroup) actions.getAction(e.getAttribute("id"));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element c)) continue;
            switch (c.getTagName()) {
                case "separator" -> group.add(Separator.getInstance());
                case "reference" -> group.add(actions.getAction(c.getAttribute("ref")));
                // Always appends, ignoring anchor and relative-to-action, unlike IntelliJ, which
                // places the group first, last, before or after as they say.
                case "add-to-group" -> ((DefaultActionGroup) actions.getAction(c.getAttribute("group-id"))).add(group);
                default -> { }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void registerExtensions(Element extensions) throws Exception {
        for (Node n = extensions.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e)) continue;
            switch (e.getTagName()) {
                case "toolWindow" -> {
                    ToolWindowManager.registerFactory(e.getAttribute("id"), (ToolWindowFactory) create(e.getAttribute("factoryClass")));
                    TOOL_WINDOWS.add(e.getAttribute("id"));
                }
                case "externalAnnotator" -> ExternalLanguageAnnotators.register(e.getAttribute("language"),
                        (ExternalAnnotator<?, ?>) create(e.getAttribute("implementationClass")));
                case "applicationConfigurable" ->
                        CONFIGURABLES.put(e.getAttribute("displayName"), (Class<? extends Configurable>) Class.forName(e.getAttribute("instance")));
                case "appStarter" -> starters.put(e.getAttribute("id"), (ApplicationStarter) create(e.getAttribute("implementation")));
                default -> { }
            }
        }
    }

    private static Object create(String className) throws Exception {
        var constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static List<Element> all(Element root, String tag) {
        List<Element> out = new ArrayList<>();
        var nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) out.add((Element) nodes.item(i));
        return out;
    }
}
