/*
 * Abstracts how an external process is started, so that setFactory can swap the factory behind
 * getInstance. The field is volatile, so threads that call getInstance later see the swapped
 * factory. The default local factory returns a fresh implementation on each call. That
 * implementation tries to mark the program file executable, then starts it with ProcessBuilder
 * using the command, the inherited environment plus the extra variables, and an optional working
 * directory.
 */
package com.nordedex.geneious.publicapi.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

abstract class ExecutionImplementation {

    abstract static class Factory {
        protected abstract ExecutionImplementation getInstance();
    }


    private static volatile Factory factory = new LocalFactory();

    // Replaces the factory used to create implementations
    @SuppressWarnings("unused")
    static void setFactory(Factory _factory) {
        factory = _factory;
    }

    static ExecutionImplementation getInstance() {
        return factory.getInstance();
    }

    abstract protected Process start(String[] commandArray, String workingDirectory,
                                     Map<String, String> environment) throws IOException, InterruptedException;

    private static class LocalFactory extends Factory {
        @Override
        protected ExecutionImplementation getInstance() {
            return new ExecutionImplementation() {
                private final ProcessBuilder builder = new ProcessBuilder();
                @Override
                protected Process start(String[] commandArray, String workingDirectory, Map<String, String> environment) throws IOException, InterruptedException {
                    //noinspection EmptyCatchBlock
                    try {
                        // Only FileNotFoundException is ignored here. The first element is taken
                        // as the program file, so an empty command array fails at this point.
                        FileUtilities.setExecutableFlags(new File(commandArray[0]));
                    } catch (FileNotFoundException e) {
                        // setting the executable flag is best effort; a missing file is ignored
                    }
                    builder.command(commandArray);
                    builder.environment().putAll(environment);
                    if (workingDirectory != null) {
                        builder.directory(new File(workingDirectory));
                    }
                    return builder.start();
                }
            };
        }
    }
}
