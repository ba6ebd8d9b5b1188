/*
 * Assembles the MUSCLE process command line from the options once, at construction. The command
 * also records a readable summary of the user's extra arguments and the temp folder to run in. The
 * command line is the executable, then fixed -in, -out, -verbose and -seqtype arguments, then any
 * extra arguments from the options.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MuscleCommand {
    private final String[] commandLine;
    private final String argumentsDescription;
    private final File tempFolder;

    MuscleCommand(MuscleOptions options) throws DocumentOperationException, IOException{
        List<String> muscleArguments = options.getArguments();
        commandLine = buildCommandLine(options).toArray(new String[0]);
        // For example, an empty argument list gives "[defaults]", and the list -maxiters, 8 gives
        // "-maxiters 8".
        argumentsDescription = muscleArguments.isEmpty() ? "[defaults]" : StringUtilities.join(" ", muscleArguments);
        tempFolder = options.getTempFolder();
    }

    String[] getCommandLine() {
        return commandLine;
    }

    String getArgumentsDescription() {
        return argumentsDescription;
    }

    File getTempFolder() {
        return tempFolder;
    }

    private List<String> buildCommandLine(MuscleOptions options) throws DocumentOperationException, IOException {
        List<String> commandLine = new ArrayList<String>();
        commandLine.add(options.getExecutableLocation());
        // The fixed arguments come before the user's arguments and use absolute paths, because the
        // process runs in the temp folder rather than the current directory.
        commandLine.addAll(Arrays.asList("-in", options.getInFile().getAbsolutePath(),
                "-out", options.getOutFile().getAbsolutePath(),
                "-verbose", "-seqtype", options.getSeqType()));

        commandLine.addAll(options.getArguments());

        return commandLine;
    }
}
