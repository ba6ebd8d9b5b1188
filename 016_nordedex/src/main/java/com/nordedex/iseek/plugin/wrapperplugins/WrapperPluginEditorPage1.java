/*
 * First wizard page, where the plugin name, its type and the bundled program file for each
 * platform are set. Fields start from the given WrapperPluginData, and a change listener writes
 * all of them back into that data on every change. A second listener fires the page's own change
 * event, which the editor uses to recheck its buttons. isComplete reads the name from the data, so
 * it depends on the write-back listener having run.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * Page of editor where basic details are configured (name, type, executables).
 */
public class WrapperPluginEditorPage1 extends ConfigurationPage {
    public WrapperPluginEditorPage1(final WrapperPluginData data) {
        this.pluginData = data;


        options = new Options(this.getClass());
        nameOption = options.addStringOption("name", "Plugin Name:", data.getName());

        // The list covers all six PluginType constants, so any non-null type finds its option in
        // the loop below.
        List<PluginTypeOption> types = Arrays.asList(alignerOption, treeBuilderOption, readMapperOption,
                deNovoAssemblerOption, sequenceAnnotatorOption, generalOperationOption);
        PluginTypeOption defaultOption = alignerOption;

        WrapperPluginData.PluginType theType = data.getType();



        // For example, data of type ReadMapper selects readMapperOption; aligner stays the default
        // only when the type is null.
        for (PluginTypeOption type : types) {
            if(type.pluginType == theType) {
                defaultOption = type;
            }
        }
        typeOption = options.addComboBoxOption("type", "Plugin Type:", types, defaultOption);
        typeOption.setDescription("The type of plugin you select here will determine which options are available in the following steps");
        
        Options executableOptions = new Options(this.getClass());
        // Blank new data gives "" for each platform, so these fields start empty.
        windowsOption = executableOptions.addFileSelectionOption("windows", "Windows:", data.getExecutables().get(Utils.Platform.Windows));
        macOption = executableOptions.addFileSelectionOption("macosx", "Mac OSX:", data.getExecutables().get(Utils.Platform.MacOS));
        linuxOption = executableOptions.addFileSelectionOption("linux", "Linux:", data.getExecutables().get(Utils.Platform.Linux));
        executableOptions.addLabel("<html>While it is optional to bundle the program files with your wrapper it is a good idea to<br>bundle them for all platforms to make it easier for other people to use the plugin you create.</html>");
        options.addChildOptions("executableOptions", "Bundled Program Files (optional)", "", executableOptions);

        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Every change writes all five values back, not only the one that changed.
                data.setName2(nameOption.getValue());
                data.setType(typeOption.getValue().pluginType);
                data.getExecutables().put(Utils.Platform.Windows, windowsOption.getValue());
                data.getExecutables().put(Utils.Platform.MacOS, macOption.getValue());
                data.getExecutables().put(Utils.Platform.Linux, linuxOption.getValue());
            }
        });
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                fireChange();
            }
        });
    }

    /**
     * Field initialisers run before the constructor body, so these options exist when the
     * constructor lists them, even though they are declared below it.
     */
    private PluginTypeOption treeBuilderOption = new PluginTypeOption(WrapperPluginData.PluginType.TreeBuilder);
    private PluginTypeOption readMapperOption = new PluginTypeOption(WrapperPluginData.PluginType.ReadMapper);
    private PluginTypeOption alignerOption = new PluginTypeOption(WrapperPluginData.PluginType.Aligner);
    private PluginTypeOption deNovoAssemblerOption = new PluginTypeOption(WrapperPluginData.PluginType.DeNovoAssembler);
    private PluginTypeOption sequenceAnnotatorOption = new PluginTypeOption(WrapperPluginData.PluginType.SequenceAnnotator);
    private PluginTypeOption generalOperationOption = new PluginTypeOption(WrapperPluginData.PluginType.GeneralOperation);
    private final Options.ComboBoxOption<PluginTypeOption> typeOption;

    private final Options.FileSelectionOption windowsOption;
    private final Options.FileSelectionOption macOption;
    private Options.FileSelectionOption linuxOption;
    private Options options;
    private Options.StringOption nameOption;
    private final WrapperPluginData pluginData;

    @Override
    public JComponent getComponent() {
        return options.getPanel();
    }

    @Override
    public boolean isComplete() {
        // Reads the name from the data, not from the field, so it reflects the last write-back.
        return !pluginData.getName().isEmpty();
    }

    /**
     * Uses the constant's name as the option value name and its display name and description as
     * the visible label and tooltip text.
     */
    private static class PluginTypeOption extends Options.OptionValue {
        private final WrapperPluginData.PluginType pluginType;

        private PluginTypeOption(WrapperPluginData.PluginType pluginType) {
            super(pluginType.name(), pluginType.getNiceName(), pluginType.getDescription());
            this.pluginType = pluginType;
        }
    }
}
