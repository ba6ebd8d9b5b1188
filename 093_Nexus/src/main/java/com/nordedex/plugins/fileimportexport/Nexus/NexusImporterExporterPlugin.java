/*
 * Registers a plugin with the host application that supplies one Nexus document importer and one
 * Nexus file exporter, and reports its name, description, version and supported API range.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Provides Nexus importing/exporting facilities.
 */
public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {
        public String getName() {
            return "Nexus importer/exporter";
        }

        public String getDescription() {
            return "Provides Nexus importing/exporting facilities";
        }

          public String getVersion() {
            return "6.0.6";
          }

        /**
         * Together with getMinimumApiVersion, this bounds the host API versions the plugin
         * declares support for, from "4.606" up to major version 4.
         */
        public int getMaximumApiVersion() {
            return 4;
        }

        public String getMinimumApiVersion() {
            return "4.606";
        }

        /**
         * Builds a new importer array on every call.
         */
        public DocumentFileImporter[] getDocumentFileImporters() {
            return new DocumentFileImporter[] {
                new NexusDocumentImporter()
            };
        }

        /**
         * Returns the same exporter array, created once per plugin instance, on every call.
         */
        public DocumentFileExporter[] getDocumentFileExporters() {
            return documentFileExporters;
        }

        private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] {
                new NexusFileExporter()
        };
}
