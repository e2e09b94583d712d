/* Stand-in for the IntelliJ Platform: opens a project directory and reads its .idea model. */
package com.intellij.ide.impl;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.roots.LanguageLevelProjectExtension;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.pom.java.LanguageLevel;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads {@code .idea/misc.xml} (language level, project JDK, output), {@code .idea/modules.xml}
 * and each {@code .iml} (source folders, JDK, module and project libraries, language
 * level, output), {@code .idea/libraries/*.xml} and {@code .idea/encodings.xml}. A directory
 * without {@code .idea} opens with no modules.
 */
public final class ProjectUtil {
    private static final Logger LOG = Logger.getInstance(ProjectUtil.class);

    /** The open project of that directory, or a newly opened one; null when it cannot be read. */
    public static @Nullable Project openOrImport(@NotNull Path path) {
        Path dir = path.toAbsolutePath().normalize();
        String base = dir.toString().replace('\\', '/');
        for (Project open : ProjectManager.getInstance().getOpenProjects()) {
            if (base.equals(open.getBasePath())) {
                return open;
            }
        }
        // A path that is not a directory gives null here, whereas the platform can also open a
        // project file or import a build file.
        if (!Files.isDirectory(dir)) {
            return null;
        }
        Path idea = dir.resolve(".idea");
        Project project = null;
        try {
            Path nameFile = idea.resolve(".name");
            String name = Files.isRegularFile(nameFile) ? Files.readString(nameFile).trim() : dir.getFileName().toString();
            project = new Project(name, base, false);
            if (Files.isDirectory(idea)) {
                load(project, idea, base);
            }
        } catch (Exception e) {
            LOG.warn("cannot open project " + dir + ": " + e);
            if (project != null) {
                Disposer.dispose(project);
            }
            return null;
        }
        ProjectRootManager.getInstance(project).incModificationCount();
        project.setInitialized(true);
        ProjectManager.getInstance().addOpenProject(project);
        return project;
    }

    private static void load(Project project, Path idea, String base) throws Exception {
        String output = null;
        Document misc = parse(idea.resolve("misc.xml"));
        for (Element c : components(misc, "ProjectRootManager")) {
            String level = c.getAttribute("languageLevel");
            if (!level.isEmpty()) {
                LanguageLevelProjectExtension.getInstance(project).setLanguageLevel(LanguageLevel.valueOf(level));
            }
            String jdk = c.getAttribute("project-jdk-name");
            ProjectRootManager.getInstance(project).setProjectSdkName(jdk.isEmpty() ? null : jdk);
            for (Element o : elements(c, "output")) {
                output = expand(o.getAttribute("url"), base, base);
            }
        }

        Map<String, List<String>> libraries = new HashMap<>();
        Path libs = idea.resolve("libraries");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> list = Files.list(libs)) {
                for (Path xml : list.filter(p -> p.toString().endsWith(".xml")).toList()) {
                    for (Element lib : elements(parse(xml).getDocumentElement(), "library")) {
                        libraries.put(lib.getAttribute("name"), classRoots(lib, base, base));
                    }
                }
            }
        }

        Document modules = parse(idea.resolve("modules.xml"));
        for (Element m : modules == null ? List.<Element>of() : elements(modules.getDocumentElement(), "module")) {
            Path iml = Path.of(expand(m.getAttribute("filepath"), base, base));
            loadModule(project, iml, base, output, libraries);
        }

        Document encodings = parse(idea.resolve("encodings.xml"));
        EncodingProjectManager charsets = EncodingProjectManager.getInstance(project);
        for (Element c : components(encodings, "Encoding")) {
            for (Element f : elements(c, "file")) {
                String url = f.getAttribute("url");
                if (url.equals("PROJECT")) {
                    charsets.setDefaultCharsetName(f.getAttribute("charset"));
                } else {
                    VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(expand(url, base, base));
                    if (file != null) {
                        charsets.setEncoding(file, Charset.forName(f.getAttribute("charset")));
                    }
                }
            }
        }
    }

    private static void loadModule(Project project, Path iml, String base, @Nullable String projectOutput,
                                   Map<String, List<String>> libraries) throws Exception {
        String name = iml.getFileName().toString().replaceFirst("\\.iml$", "");
        String moduleDir = iml.getParent().toString().replace('\\', '/');
        Module module = new Module(project, name);
        ModuleRootManager roots = ModuleRootManager.getInstance(module);
        for (Element c : components(parse(iml), "NewModuleRootManager")) {
            String level = c.getAttribute("LANGUAGE_LEVEL");
            roots.setLanguageLevel(level.isEmpty() ? null : LanguageLevel.valueOf(level));
            String output = null;
            String testOutput = null;
            if ("true".equals(c.getAttribute("inherit-compiler-output"))) {
                output = projectOutput == null ? null : projectOutput + "/production/" + name;
                testOutput = projectOutput == null ? null : projectOutput + "/test/" + name;
            }
            for (Element o : elements(c, "output")) {
                output = expand(o.getAttribute("url"), base, moduleDir);
            }
            for (Element o : elements(c, "output-test")) {
                testOutput = expand(o.getAttribute("url"), base, moduleDir);
            }
            CompilerModuleExtension.getInstance(module).setOutputUrls(output, testOutput);
            for (Element content : elements(c, "content")) {
                for (Element folder : elements(content, "sourceFolder")) {
                    // A typed folder (e.g. java-resource) is not a Java source root.
                    if (folder.getAttribute("type").isEmpty()) {
                        roots.addSourceFolder(expand(folder.getAttribute("url"), base, moduleDir),
                                "true".equals(folder.getAttribute("isTestSource"))
                                        ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE);
                    }
                }
            }
            for (Element entry : elements(c, "orderEntry")) {
                switch (entry.getAttribute("type")) {
                    case "jdk" -> roots.setSdkName(entry.getAttribute("jdkName"));
                    case "module-library" -> classRoots(entry, base, moduleDir).forEach(roots::addLibraryRoot);
                    // Only project libraries read from .idea/libraries are found, and the entry's
                    // level is ignored. An application-level library therefore adds no roots here,
                    // whereas the platform resolves it from the global library table.
                    case "library" -> libraries.getOrDefault(entry.getAttribute("name"), List.of())
                            .forEach(roots::addLibraryRoot);
                    // Other entries, such as module dependencies and the inherited project JDK,
                    // are ignored here, whereas the platform adds them to the module's
                    // dependencies.
                    default -> { }
                }
            }
        }
        ModuleManager.getInstance(project).addModule(module);
    }

    private static List<String> classRoots(Element library, String base, String moduleDir) {
        List<String> urls = new ArrayList<>();
        // Only CLASSES roots are read. Source and documentation roots and jar-directory entries
        // are skipped, whereas the platform keeps them with the library.
        for (Element classes : elements(library, "CLASSES")) {
            for (Element root : elements(classes, "root")) {
                urls.add(expand(root.getAttribute("url"), base, moduleDir));
            }
        }
        return urls;
    }

    private static String expand(String value, String projectDir, String moduleDir) {
        // Only these two macros are substituted. Other path variables, such as $USER_HOME$, stay
        // literal, whereas the platform expands them.
        return value.replace("$PROJECT_DIR$", projectDir).replace("$MODULE_DIR$", moduleDir);
    }

    private static @Nullable Document parse(Path file) throws Exception {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try (var in = Files.newInputStream(file)) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    private static List<Element> components(@Nullable Document document, String name) {
        if (document == null) {
            return List.of();
        }
        return elements(document.getDocumentElement(), "component").stream()
                .filter(e -> name.equals(e.getAttribute("name"))).toList();
    }

    /** Descendants of {@code parent} with that tag, in document order. */
    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }
}
