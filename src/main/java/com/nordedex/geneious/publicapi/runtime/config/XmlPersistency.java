/*
 * Keeps runtime configuration in one XML file, runtimeConfig.xml, inside the given directory,
 * holding it as a JDOM document. The constructor first writes a skeleton file when none exists,
 * then loads the document through Utils.a. Plugin registration edits the document's "plugins"
 * element. The two environment-variable maps are built lazily over that same element. flush passes
 * the file and the document back to Utils.a.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class XmlPersistency implements Persistency {
    static final String CONFIG_FILE_NAME = "runtimeConfig.xml";

    private File configDirectory;
    private File configFile;
    private Document document;
    private Map<String, List<VariableAndValues>> environmentVariablesToSet;
    private Map<String, List<VariableAndValues>> environmentVariablesToAppend;

    /**
     * The file is created before loading so that a first run has a skeleton to read.
     */
    XmlPersistency(File configDirectory) {
        this.configDirectory = configDirectory;
        configFile = new File(this.configDirectory, CONFIG_FILE_NAME);
        createFileIfMissing(configFile);
        document = Utils.a(configFile);
    }

    @Override
    public Map<String, List<VariableAndValues>> getValuesToSetForEnvironmentVariables() {
        // Built on first request and cached in the field, so later calls return the same map
        // instance.
        if (environmentVariablesToSet == null) {
            environmentVariablesToSet = new MapOfDeserializableElements<String, List<VariableAndValues>>(
                    document.getRootElement().getChild("plugins"),
                    "plugin",
                    "name",
                    "envVarsToSet",
                    "envVarToSet"
            );
        }
        return environmentVariablesToSet;
    }

    @Override
    public Map<String, List<VariableAndValues>> getValuesToAppendToEnvironmentVariables() {
        // Same caching as the set map, but built with the append element names.
        if (environmentVariablesToAppend == null) {
            environmentVariablesToAppend = new MapOfDeserializableElements<String, List<VariableAndValues>>(
                    document.getRootElement().getChild("plugins"),
                    "plugin",
                    "name",
                    "envVarsToAppend",
                    "envVarToAppend"
            );
        }
        return environmentVariablesToAppend;
    }

    @Override
    public void ensurePluginRegistered(String pluginName) {
        // Adds an empty plugins element if absent, so the lookup below has a parent to search.
        ensurePluginsElement();
        List<Element> pluginElements = document.getRootElement().getChild("plugins").getChildren("plugin");
        for (Element plugin : pluginElements) {
            // Registration is idempotent: if a plugin with this name is already present, nothing
            // is added, so no duplicates appear.
            if (plugin.getAttributeValue("name").equals(pluginName)) {
                return;
            }
        }
        // The new plugin element carries only its name attribute.
        document.getRootElement().getChild("plugins").addContent(new Element("plugin").setAttribute("name", pluginName));
    }

    @Override
    public List<String> getAllPlugins() {
        List<Element> pluginElements = document.getRootElement().getChild("plugins").getChildren("plugin");

        List<String> result = new LinkedList<String>();
        for (Element pluginElement : pluginElements) {
            result.add(pluginElement.getAttributeValue("name"));
        }
        return result;
    }

    @Override
    public File getDirectory() {
        return configDirectory;
    }

    @Override
    public void flush() {
        Utils.a(configFile, document);
    }

    private void ensurePluginsElement() {
        Element root = document.getRootElement();
        if (root.getChild("plugins") == null) {
            root.addContent(new Element("plugins"));
        }
    }

    private static void createFileIfMissing(File file) {
        try {
            // createNewFile returns true only when it made the file, so an existing config is
            // never overwritten.
            if (file.createNewFile()) {
                writeNewConfig(file);
            }
        } catch (IOException ex) {
            // The checked IOException is wrapped in PersistencyException, so the constructor does
            // not have to declare it.
            throw new PersistencyException("Exception when creating file for the first time.", ex);
        }
    }

    private static void writeNewConfig(File file) throws IOException {
        // The skeleton is a config root tagged with the current Geneious version and holding an
        // empty plugins element, which the later plugin lookups rely on.
        org.jdom.Document doc = new org.jdom.Document();
        doc.setRootElement(
                new org.jdom.Element("config")
                        .setAttribute("geneiousVersion", Geneious.getVersion())
                        .addContent(new Element("plugins")));
        new XMLOutputter().output(doc, new FileWriter(file));
    }

}
