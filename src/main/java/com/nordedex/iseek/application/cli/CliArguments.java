package com.nordedex.iseek.application.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import java.util.Arrays;
import java.util.List;

/**
 * Command line arguments for running an operation from the command line.
 */
@Parameters
public class CliArguments {
    public static final String CLI_COMMAND = "cli";
    /**
     * Decides whether the arguments are a CLI invocation: either the first argument is "cli", or the
     * arguments can be parsed as CLI arguments.
     * @param args The full set of arguments
     * @return true if this is a cli invocation
     */
    public static boolean isCliInvocation(String[] args) {
        // Only "-distributionVersion" is stripped here. "cli" is kept so the first-argument check
        // can still see it.
        String[] argsWithoutPrefix = stripPrefixArgs(args, false);
        boolean isCli = argsWithoutPrefix.length > 0 && argsWithoutPrefix[0].equals(CLI_COMMAND);
        if(!isCli) {
            try {
                // Parsing fails when the required operation id or input files are missing. A
                // help-flagged option lets JCommander skip that check, so "-h" alone still counts
                // as a CLI invocation.
                new JCommander(new CliArguments(), argsWithoutPrefix);
                // if we don't throw, the arguments parsed as CLI arguments
                isCli = true;
            } catch (Exception e) {
                //ignored
            }

        }
        return isCli;
    }

    /**
     * Strips prefix args that we know we can ignore.
     * @param args full set of args
     * @param stripCli if true will also strip the operation "cli" - used in CLI then the invocation is known to be a CLI one
     * @return a subset of the args with prefix arguments stripped
     */
    public static String[] stripPrefixArgs(String[] args, boolean stripCli) {
        // Only the first position is checked, and the flag is removed on its own without a value.
        // For example, with stripCli true, ["-distributionVersion", "cli", "-i", "x"] becomes
        // ["-i", "x"]. The caller's array is never modified; copies are returned.
        if(args.length > 0) {
            // strip out -distributionVersion
            if("-distributionVersion".equals(args[0])) {
                args = Arrays.copyOfRange(args, 1, args.length);
            }
        }
        if(stripCli) {
            if (args.length > 0 && CLI_COMMAND.equals(args[0])) {
                args = Arrays.copyOfRange(args, 1, args.length);
            }
        }
        return args;
    }

    public static final String OPERATION_OPTION = "--operation";
    public static final String VERSION_OPTION = "--version";
    public static final String OPTIONS_OPTION = "--options";
    public static final String INPUT_FILE_KEY = "input_file";
    public static final String OUTPUT_OPTION = "--output";
    public static final String OPTIONS_XML_OPTION = "--options-xml";

    @Parameter(names = {"-h", "--help"}, description = "Display help.", help = true)
    public boolean helpRequested;

    @Parameter(names = {"-l", "--list"}, description = "List available operation ids.", help = true)
    public boolean listRequested;

    @Parameter(names = "--options-for", description = "List available options for particular operation id.", help = true)
    public String optionsFor;

    /**
     * "--version" is the same string as VERSION_OPTION.
     */
    @Parameter(names = {"-version", "--version"}, description = "Display version and exit.", help = true)
    public boolean versionRequested;

    @Parameter(names = {"-i", OPERATION_OPTION}, description = "Unique id of operation to run, use -l or --list to get a list of these.", required = true)
    public String operationId;

    @Parameter(names = {"-o", OPTIONS_OPTION}, description = "Specify options for the operation in the form of <name>:<value>. Separate multiple options with space. Defaults to default options for that operation.")
    public List<String> options;

    /**
     * A parameter without names collects every unnamed argument, so all positional arguments are
     * treated as input files.
     */
    @Parameter(description = INPUT_FILE_KEY + " ...", required = true)
    public List<String> inputFiles;

    /**
     * Used when no output option is given.
     */
    @Parameter(names = {"-f", OUTPUT_OPTION}, description = "Output file in any format supported by Geneious.")
    public String outputFile = "out.geneious";

    @Parameter(names = {"-x", OPTIONS_XML_OPTION}, description = "A file containing xml representation of the options to use. This can be obtained by exporting an options profile from Geneious. Defaults to default options for that operation.")
    public String optionsXmlFile;
}
