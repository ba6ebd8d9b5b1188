/*
 * Holds everything that describes a wrapper plugin, and reads and writes that description as XML.
 * The File constructor parses a tool definition with SAXBuilder and passes its root element to the
 * Element constructor. That constructor fills the name, texts, input selection signatures, format,
 * input options, plugin options, type, bundled executables, command line and outputs. toElement
 * writes the same layout back, and the editor pairs it with the Element constructor to copy an
 * existing plugin. Plugin options are wrapped in WrapperPluginOptions, whose executable selector
 * depends on the entry for the current platform.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The data that completely describes a plugin.
 */
public class WrapperPluginData {
    /**
     * Set by both constructors through WrapperPluginOptions; getOptions hands out its nested
     * "options" child rather than the wrapper itself.
     */
    private WrapperPluginOptions pluginOptions;

    public Options getOptions() {
        return pluginOptions.getNestedOptions();
    }

    /**
     * Each constant carries a display name and a description for the editor's type combo box. The
     * constant's name() is what toElement writes to the "type" attribute and what the Element
     * constructor reads back with valueOf.
     */
    public static enum PluginType {
        Aligner("Pairwise / Multiple Aligner", "Takes unaligned sequences and generates an alignment"),
        TreeBuilder("Tree Builder", "builds a phylogenetic tree from an alignment"),
        ReadMapper("Read Mapper", "Maps sequencing reads to reference sequences"),
        DeNovoAssembler("De Novo Assembler", "assembles sequencing reads without a reference sequence"),
        SequenceAnnotator("Sequence Annotator", "Creates annotations on sequences"),
        GeneralOperation("General Operation", "Anything that doesn't fall under one of the other categories");

        private String niceName;
        private final String description;

        PluginType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        public String getNiceName() {
            return niceName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Aligner is also the value used when a loaded "type" attribute matches no constant.
     */
    private PluginType pluginType = PluginType.Aligner;
    private File directory;
    private String description = "";
    private String help = "";
    private String authors = "";
    private String version = "1.0";
    private String name = "";
    private List<DocumentSelectionSignature> selectionSignatures = new ArrayList<>();
    /**
     * Maps each platform to the file name of a program bundled in the plugin directory; an empty
     * string marks a platform with no bundled program.
     */
    private Map<Utils.Platform, String> executables = new LinkedHashMap<>();
    private GeneiousActionOptions.Category category;
    /**
     * Names the export format, which getExporter uses to look up a DocumentFileExporter.
     */
    private String format = "";
    private Options inputOptions;

    public String getMinimumApiVersion() {
        return minimumApiVersion;
    }

    /**
     * One "output" element of the definition; a field is null when its attribute is absent from
     * the XML.
     */
    static class OutputSpec {
        final String fileName;
        final String nameSuffix;
        final String format;

        OutputSpec(String fileName, String nameSuffix, String format) {
            this.fileName = fileName;
            this.nameSuffix = nameSuffix;
            this.format = format;
        }
        OutputSpec(Element element) {
            this.fileName = getAttributeValue(element, "filename");
            this.nameSuffix = getAttributeValue(element, "nameSuffix");
            this.format = getAttributeValue(element, "format");
        }

        Element toElement() {
            return new Element("output").setAttribute("filename", fileName).setAttribute("nameSuffix", nameSuffix).setAttribute("format", format);
        }
    }
    private CommandTemplate commandLine;
    private List<OutputSpec> outputs = new ArrayList<OutputSpec>();
    /**
     * Read from the root attribute by the Element constructor; the no-arg constructor leaves it
     * null.
     */
    private String minimumApiVersion;

    public PluginType getType() {
        return pluginType;
    }

    public void setType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    File getDirectory() {
        return directory;
    }

    String getDescription2() {
        return description;
    }

    String getHelp() {
        return help;
    }

    String getAuthors() {
        return authors;
    }

    String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setName2(String name) {
        this.name = name;
    }

    public void setSelectionSignatures(List<DocumentSelectionSignature> selectionSignatures) {
        this.selectionSignatures = selectionSignatures;
    }

    public void setInputOptions(Options inputOptions) {
        this.inputOptions = inputOptions;
    }

    public void setCategory(GeneiousActionOptions.Category category) {
        this.category = category;
    }

    public void setCommandLine(CommandTemplate commandLine) {
        this.commandLine = commandLine;
    }

    List<DocumentSelectionSignature> getSelectionSignatures() {
        return selectionSignatures;
    }

    public Map<Utils.Platform, String> getExecutables() {
        return executables;
    }

    /**
     * Gives null when the map has no entry for the running platform, and "" when the entry is
     * blank; WrapperPluginOptions treats these two cases differently.
     */
    private String getCurrentExecutable() {
        return executables.get(PlatformDetector.getCurrentPlatform());
    }

    GeneiousActionOptions.Category getCategory() {
        return category;
    }

    String getFormat() {
        return format;
    }


    /**
     * Gives null when no exporter exists for the format or the exporter has no options. Otherwise
     * it returns the exporter's own options with the saved input option values copied into them.
     */
    Options createExportOptions ()
    {
        DocumentFileExporter exporter = getExporter();
        if(exporter == null) {
            return null;
        }
        Options options = exporter.getOptions();
        if(options == null) {
            return null;
        }
        if(inputOptions != null) {
            // Values move by serialising inputOptions to XML and reading that XML into the
            // exporter options, so the exporter's defaults stay where inputOptions is null.
            options.valuesFromXML(inputOptions.valuesToXML("foo"));
        }
        return options;
    }

    /**
     * Starts a blank description. Blank executables for all three platforms make the editor's file
     * fields start empty and make WrapperPluginOptions add its executable selector. commandLine
     * stays null here.
     */
    WrapperPluginData() {

        executables.put(Utils.Platform.Linux, "");
        executables.put(Utils.Platform.MacOS, "");
        executables.put(Utils.Platform.Windows, "");

        initPluginOptions(new Options(getClass()));
    }

    public CommandTemplate getCommandLine() {
        return commandLine;
    }

    /**
     * Parses the file first, then delegates to the Element constructor with the document's root.
     */
    public WrapperPluginData(File dir, File toolDefinitionFile) throws DocumentOperationException {
        this(dir, parseDocument(toolDefinitionFile).getRootElement());
    }

    /**
     * The root must have an "input" child, because inputElement is used without a null check. Any
     * missing root attribute leaves its field null, replacing defaults such as version "1.0".
     */
    WrapperPluginData(File dir, Element root) throws DocumentOperationException {
        this.directory = dir;
        name = getAttributeValue(root, "name");
        description = getAttributeValue(root, "description");
        help = getAttributeValue(root, "help");
        authors = getAttributeValue(root, "authors");
        version = getAttributeValue(root, "version");
        minimumApiVersion = getAttributeValue(root, "minimumApiVersion");

        Element inputElement = root.getChild("input");
        List<Element> selectionSigElements = inputElement.getChildren("selectionSignature");
        for (Element selectionSigElement : selectionSigElements) {
            try {
                selectionSignatures.add(new DocumentSelectionSignature(selectionSigElement));
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException(e);
            }
        }

        // getChildText gives null when there is no "format" element.
        format = inputElement.getChildText("format");

        inputOptions = loadOptions(inputElement, "options");

        // name has to be assigned before this line, because WrapperPluginOptions reads it for its
        // own name.
        pluginOptions = new WrapperPluginOptions(loadOptions(root, "options"));

        try {
            pluginType = PluginType.valueOf(getAttributeValue(root, "type"));
        }catch(IllegalArgumentException e) {
            pluginType = PluginType.Aligner;
        }
        // Category is derived only here: TreeBuilder gives TreeBuilding, Aligner gives Alignment,
        // and every other type gives None. setType does not change it.
        category = pluginType == PluginType.TreeBuilder ? GeneiousActionOptions.Category.TreeBuilding : pluginType == PluginType.Aligner ? GeneiousActionOptions.Category.Alignment : GeneiousActionOptions.Category.None;

        // An element missing either attribute is skipped. A platform string must equal a
        // Utils.Platform constant name, or valueOf throws IllegalArgumentException, which is not
        // caught here.
        List<Element> bundledExecutables = root.getChildren("bundledExecutable");
        for (Element bundledExecutable : bundledExecutables) {
            String platformString = getAttributeValue(bundledExecutable, "platform");
            String executable = getAttributeValue(bundledExecutable, "name");

            if(platformString == null || executable == null) {
                continue;
            }

            Utils.Platform platform = Utils.Platform.valueOf(platformString);
            executables.put(platform, executable);
        }
        commandLine = new CommandTemplate(root.getChildText("commandLine"));
        List<Element> outputElements = root.getChildren("output");
        for (Element outputElement : outputElements) {
            outputs.add(new OutputSpec(outputElement));
        }
    }

    /**
     * Mirrors the layout the Element constructor reads: root attributes, then bundledExecutable,
     * input, commandLine, output and options children.
     */
    Element toElement() {
        Element root = new Element("wrapperPlugin");

        root.setAttribute("name", name);
        root.setAttribute("help", help);
        root.setAttribute("description", description);
        root.setAttribute("authors", authors);
        root.setAttribute("version", version);
        root.setAttribute("minimumApiVersion", "4.600");
        root.setAttribute("type", pluginType.toString());

        // One element is written per map entry, blank names included. On reload a blank name
        // passes the null check and is stored again as "".
        for (Map.Entry<Utils.Platform, String> toolDefinition : executables.entrySet()) {
            root.addContent(
                    new Element("bundledExecutable")
                            .setAttribute("platform", toolDefinition.getKey().name())
                            .setAttribute("name", toolDefinition.getValue())
            );
        }

        root.addContent(buildInputElement());
        root.addContent(new Element("commandLine").setText(commandLine.getTemplate()));
        for (OutputSpec output : outputs) {
            root.addContent(output.toElement());
        }

        // Saves only the nested child options under "options", which is the element
        // loadOptions(root, "options") reads back into a new WrapperPluginOptions.
        root.addContent(pluginOptions.getNestedOptions().toXML().setName("options"));
        return root;
    }

    /**
     * Writes the children the Element constructor reads from "input". The options child is left
     * out when inputOptions is null, so a reload gives null again.
     */
    private Element buildInputElement() {
        Element inputElement = new Element("input");
        for (DocumentSelectionSignature signature : selectionSignatures) {
            inputElement.addContent(signature.toXML().setName("selectionSignature"));
        }
        inputElement.addContent(new Element("format").setText(format));

        if(inputOptions != null) {
            inputElement.addContent(inputOptions.toXML().setName("options"));
        }

        return inputElement;
    }

    /**
     * Gives null when the named child is absent, and wraps deserialisation failures in
     * DocumentOperationException.
     */
    private Options loadOptions(Element parent, String childName) throws DocumentOperationException {
        try {
            Element optionsElement = parent.getChild(childName);
            return optionsElement == null ? null : new OptionsWeCanDeserialize(optionsElement);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Missing attributes give null, never an empty string, so callers must handle null.
     */
    static String getAttributeValue(Element element, String attributeName) {
        Attribute attribute = element.getAttribute(attributeName);
        return attribute == null ? null : attribute.getValue();
    }


    /**
     * JDOM parse errors and I/O errors are both rethrown as DocumentOperationException.
     */
    private static Document parseDocument(File file) throws DocumentOperationException {
        try {
            SAXBuilder builder = new SAXBuilder();
            // external entities are not resolved
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return builder.build(file);
        } catch (JDOMException e) {
            throw new DocumentOperationException(e);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    public List<OutputSpec> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<OutputSpec> outputs) {
        this.outputs = outputs;
    }

    /**
     * The result is a new object deserialised from the XML of the current plugin options.
     */
    public Options copyPluginOptions() throws DocumentOperationException {
        try {
            return new WrapperPluginOptions(pluginOptions, false);
        } catch (XMLSerializationException e) {
             throw new DocumentOperationException(e);
        }
    }

    /**
     * An inner class, not static, because it reads the enclosing data's name, directory and
     * current executable.
     */
    class WrapperPluginOptions extends OptionsWeCanDeserialize {
        WrapperPluginOptions(Options options, boolean deepClone) throws XMLSerializationException {
            super(options.toXML());
        }

        /**
         * The "executable" file selector is added only when the current platform's entry is
         * exactly "". The given options become the child "options" that getNestedOptions returns.
         */
        WrapperPluginOptions(Options options) {
            super(WrapperPluginData.class, name);

            if ("".equals(getCurrentExecutable())) {
                addExecutableFileSelectionOption("executable", "Executable name:", "");
            }
            addChildOptions("options", "", "", options);
        }

        /**
         * A non-null bundled name is resolved against the plugin directory. Otherwise the file
         * chosen in the "executable" selector is used.
         */
        File getExecutableFile() {
            String executable = getCurrentExecutable();
            if(executable != null) {
                return new File(directory, executable);
            }
            return (File)getOption("executable").getValue();
        }

        public Options getNestedOptions() {
            return getChildOptions().get("options");
        }
    }

    /**
     * Looked up afresh on every call, so a changed format takes effect at once.
     */
    DocumentFileExporter getExporter() {
        return PluginUtilities.getDocumentFileExporter(getFormat());
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Replaces the plugin options. The current name is read at this moment for the new wrapper.
     */
    void initPluginOptions(Options options) {
        pluginOptions = new WrapperPluginOptions(options);
    }

}
