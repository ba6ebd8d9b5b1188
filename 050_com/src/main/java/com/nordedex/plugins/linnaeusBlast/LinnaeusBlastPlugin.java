/*
 * Registers a single document operation with the host plugin framework, and supplies the name,
 * description, plugin version and API version bounds that the framework reads.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance rather than returning a shared one.
        return new DocumentOperation[]{new LinnaeusBlastOperation()};
    }


  public String getName() {
    return "Linnaeus Search...";
  }

  public String getDescription() {
    return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
  }

  public String getVersion() {
    return "2024.0.7";
  }

  public String getMinimumApiVersion() {
    return "4.202407";
  }

  public int getMaximumApiVersion() {
    return 4;
  }

}
