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
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginXml {
    /** Platform groups the host owns and plug-ins add to. */
    public static final List<String> PLATFORM_GROUPS = List.of("ToolsMenu");
    /** Tool window ids and settings pages declared, in order, for the host's window. */
    public static final List<String> TOOL_WINDOWS = new ArrayList<>();
    public static final Map<String, Class<? extends Configurable>> CONFIGURABLES = new LinkedHashMap<>();

    private static Map<String, ApplicationStarter> starters;

    private PluginXml() {}

    /** Reads and registers every plugin.xml once; later calls return the same starters by id. */
    public static synchronized @NotNull Map<String, ApplicationStarter> load() {
        if (starters != null) return starters;
        starters = new LinkedHashMap<>();
        ActionManager actions = ActionManager.getInstance();
        for (String id : PLATFORM_GROUPS) actions.registerAction(id, new DefaultActionGroup());
        try {
            List<Element> roots = new ArrayList<>();
            for (URL url : Collections.list(PluginXml.class.getClassLoader().getResources("META-INF/plugin.xml"))) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                try (InputStream in = url.openStream()) {
                    roots.add(factory.newDocumentBuilder().parse(in).getDocumentElement());
                }
            }
            // Every action and group is registered before children and add-to-group are resolved.
            for (Element root : roots) {
                for (Element e : all(root, "action")) registerAction(e);
                for (Element e : all(root, "group")) registerGroup(e);
                for (Element e : all(root, "extensions")) registerExtensions(e);
            }
            for (Element root : roots) {
                for (Element g : all(root, "group")) fillGroup(g);
                for (Element a : all(root, "action")) addToGroups(a);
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

    private static void registerGroup(Element e) throws Exception {
        DefaultActionGroup group = e.getAttribute("class").isEmpty() ? new DefaultActionGroup()
                : (DefaultActionGroup) create(e.getAttribute("class"));
        group.getTemplatePresentation().setText(e.getAttribute("text"));
        group.setPopup("true".equals(e.getAttribute("popup")));
        ActionManager.getInstance().registerAction(e.getAttribute("id"), group);
    }

    private static void fillGroup(Element e) {
        ActionManager actions = ActionManager.getInstance();
        DefaultActionGroup group = (DefaultActionGroup) actions.getAction(e.getAttribute("id"));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element c)) continue;
            String id = c.getTagName().equals("reference") && !c.getAttribute("ref").isEmpty() ? c.getAttribute("ref") : c.getAttribute("id");
            if (c.getTagName().equals("separator")) group.add(Separator.getInstance());
            else if (List.of("reference", "action", "group").contains(c.getTagName()) && actions.getAction(id) != null) {
                group.add(actions.getAction(id));
            }
        }
        addToGroups(e);
    }

    /** add-to-group with anchor first, last, before or after relative-to-action. */
    private static void addToGroups(Element e) {
        ActionManager actions = ActionManager.getInstance();
        AnAction action = actions.getAction(e.getAttribute("id"));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element c) || !c.getTagName().equals("add-to-group")) continue;
            if (!(actions.getAction(c.getAttribute("group-id")) instanceof DefaultActionGroup group)) continue;
            List<AnAction> children = Arrays.asList(group.getChildActionsOrStubs());
            int relative = children.indexOf(actions.getAction(c.getAttribute("relative-to-action")));
            int index = switch (c.getAttribute("anchor")) {
                case "first" -> 0;
                case "before" -> relative < 0 ? children.size() : relative;
                case "after" -> relative < 0 ? children.size() : relative + 1;
                default -> children.size();
            };
            group.add(action, index);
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
                case "applicationConfigurable", "projectConfigurable" ->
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
