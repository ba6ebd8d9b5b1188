/*
 * Writes an environment variable setting for one plugin into a temporary folder and reads it back
 * through a second XmlPersistency on the same folder, so the value can only come from the file
 * that flush wrote.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A plugin's environment variable written to runtimeConfig.xml is read back by a new XmlPersistency.
 */
class XmlPersistencyTest {

    @Test
    void environmentVariableWrittenIsReadBackFromRuntimeConfig(@TempDir File folder) {
        XmlPersistency persistency = new XmlPersistency(folder);
        // The plugin is registered before values are stored for it; the reread instance lists it
        // as its only plugin.
        persistency.ensurePluginRegistered("BlastPlugin");
        persistency.getValuesToSetForEnvironmentVariables().put("BlastPlugin",
                Collections.singletonList(new VariableAndValues("BLASTDB", Arrays.asList("/opt/blast/db"))));
        persistency.flush();

        assertTrue(new File(folder, "runtimeConfig.xml").isFile());
        XmlPersistency reread = new XmlPersistency(folder);
        assertEquals(Collections.singletonList("BlastPlugin"), reread.getAllPlugins());
        List<VariableAndValues> values = reread.getValuesToSetForEnvironmentVariables().get("BlastPlugin");
        assertEquals("BLASTDB", values.get(0).getVariable());
        assertEquals(Collections.singletonList("/opt/blast/db"), values.get(0).getValues());
        // Only values to set were stored, so nothing to append is reported for the plugin.
        assertNull(reread.getValuesToAppendToEnvironmentVariables().get("BlastPlugin"));
    }
}
