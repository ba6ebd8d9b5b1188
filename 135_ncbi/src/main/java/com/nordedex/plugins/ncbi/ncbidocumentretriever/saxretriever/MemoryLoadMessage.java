/*
 * SaxRetriever variant whose only change is the out-of-memory message wording.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

public class MemoryLoadMessage extends SaxRetriever {
	@Override
	public String memoryErrorMessage() {
		return "Not enough memory to load all documents.";
	}
}
