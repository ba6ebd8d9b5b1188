/*
 * Exercises two utilities that plugin code uses. Option values set on one Options instance are
 * written to an XML element and read into a second instance built by the same factory, so the
 * restored values can only come from the XML. A shell command is run through Execution with text
 * on its standard input, and a listener collects each line written to standard output and standard
 * error.
 */
package com.nordedex.geneious.publicapi;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Execution;
import jebl.util.Cancelable;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Plugin code's options saved as XML and restored, and an outside program run with its output listened to.
 */
class PluginApiTest {

    /**
     * Builds a fresh set of three options with their defaults, so both sides of the XML round trip
     * share names and types.
     */
    private static Options options() {
        Options options = new Options();
        options.addStringOption("label", "Label:", "none");
        options.addIntegerOption("count", "Count:", 3, 1, 100);
        options.addBooleanOption("trim", "Trim", false);
        return options;
    }

    @Test
    void optionValuesSurviveXml() {
        Options options = options();
        options.setValue("label", "my run");
        options.setValue("count", 42);
        options.setValue("trim", true);
        Element xml = options.valuesToXML("values");
        Options restored = options();
        restored.valuesFromXML(xml);
        assertEquals("my run", restored.getValue("label"));
        assertEquals(42, restored.getValue("count"));
        assertEquals(true, restored.getValue("trim"));
    }

    @Test
    void outsideProgramGetsInputAndReportsOutputLines() throws Exception {
        List<String> out = new ArrayList<String>();
        List<String> err = new ArrayList<String>();
        Execution.OutputListener listener = new Execution.OutputListener() {
            public void stdoutWritten(String output) {
                out.add(output);
            }

            public void stderrWritten(String output) {
                err.add(output);
            }
        };
        Cancelable notCanceled = () -> false;
        // The command upper-cases its input, so hello and world come back as HELLO and WORLD on
        // standard output. It then writes oops to standard error and exits with 3, the value
        // execute is expected to return.
        Execution execution = new Execution(new String[]{"sh", "-c", "tr a-z A-Z; echo oops >&2; exit 3"}, notCanceled, listener, "hello\nworld", false);
        assertEquals(3, execution.execute());
        assertEquals(List.of("HELLO", "WORLD"), out);
        assertEquals(List.of("oops"), err);
    }
}
