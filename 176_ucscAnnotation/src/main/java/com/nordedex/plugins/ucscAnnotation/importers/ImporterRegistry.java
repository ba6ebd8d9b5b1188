/*
 * Chooses an annotation generator from a file's extension. GFF-family and EMBL-family extensions
 * map to generators wrapping whatever document importer the platform has registered for "gff" or
 * "embl"; these are looked up once, when the class loads. BED, map, UCSC gene, genePred and
 * refFlat extensions get a new FormatImporter built around a BED parser chosen from the track
 * category. canImport reuses the same lookup with a placeholder track selection.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.bedimporter.BedParser;
import com.nordedex.plugins.bedimporter.BedTrackImporter;
import com.nordedex.plugins.bedimporter.DefaultBedParser;
import com.nordedex.plugins.bedimporter.GeneBedParser;
import com.nordedex.plugins.bedimporter.TrackFileImporter;
import com.nordedex.plugins.ucscAnnotation.UcscFileNames;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackSelection;
import com.nordedex.utilities.ImportContext;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImporterRegistry  {
    /**
     * Keyed by lists of extensions; a value is null when the platform had no importer for that
     * format at class load.
     */
    private static final Map<List<String>,DocumentAnnotationGenerator> IMPORTERS_BY_EXTENSION = MapUtilities.mergeMaps(new Map[]{
            MapUtilities.createMap(Arrays.asList("gff", "gtf", "gff3"), createDocumentImporter("gff")),
            MapUtilities.createMap(Arrays.asList("embl", "swp"), createDocumentImporter("embl"))
    });

    @SuppressWarnings({"unchecked"})
    private static BedParser createBedImporter(TrackSelection trackSelection, File inputFile, boolean hasMultipleFiles) {
        return "Genes".equals(trackSelection.category) ? new GeneBedParser() : new DefaultBedParser(hasMultipleFiles ? inputFile : null);
    }

    /**
     * Builds a file named by the extension itself, with a placeholder track selection and no
     * files. Returns true only when createImporter finds a generator for it.
     */
    public static boolean canImport(String extension) {
        TrackSelection fakeTrackSelection = new TrackSelection("null", null, null);
        return createImporter(fakeTrackSelection, new File(extension), (Collection<String>)Collections.<String>emptySet()) != null;
    }

    /**
     * Takes the text after the last dot, so "genes.gtf" gives "gtf". Only when there is no dot
     * does it fall back to the text after the last underscore. A name with neither is returned
     * whole.
     */
    private static String getExtension(String filename) {
        String extension = filename;
        if(extension.contains(".") && extension.lastIndexOf(".") < extension.length()) {
            extension = extension.substring(extension.lastIndexOf(".") + 1);
        }
        else if(extension.contains("_") && extension.lastIndexOf("_") < extension.length()) {
            extension = extension.substring(extension.lastIndexOf("_") + 1);
        }
        return extension;
    }

    /**
     * Fixed-format extensions are checked first and return their shared generator, which may be
     * null. Otherwise each call creates a new FormatImporter, or returns null when the extension
     * is not supported.
     */
    public static DocumentAnnotationGenerator createImporter(final TrackSelection trackSelection, File inputFile, final Collection<String> files) {
        String extension = UcscFileNames.normalizeFileName(inputFile.getName());
        extension = getExtension(extension);

        for (List<String> exts : IMPORTERS_BY_EXTENSION.keySet()) {
            if(exts.contains(extension)) {
                return IMPORTERS_BY_EXTENSION.get(exts);
            }
        }
        // One parser instance is shared by the generator and by every track importer its factory
        // creates.
        final BedParser importer = createBedImporter(trackSelection, inputFile, files.size() > 1);
        if(Arrays.asList("bed", "map").contains(extension)) {
            return new FormatImporter(trackSelection.name, "ucscGene", new String[]{".gene", ".ucscgene"}, files, new FormatImporter.DocumentImporterFactory() {
                public TrackFileImporter createImporter(ImportContext context, Collection<String> files) throws DocumentImportException {
                    return new BedTrackImporter(importer, context, files);
                }
            }, importer);
        } else  if(Arrays.asList("gene", "ucscgene").contains(extension)) {
            // UCSC gene files use UcscGeneImporterFactory, genePred-style files get a
            // GenePredImporter of type 1, and refFlat files use RefFlatImporterFactory.
            return new FormatImporter(trackSelection.name, "ucscGene", new String[]{".gene", ".ucscgene"}, files, new UcscGeneImporterFactory(importer), importer);
        } else  if(Arrays.asList("genepred", "ensgene", "refgene").contains(extension)) {
            return new FormatImporter(trackSelection.name, "genepred", new String[]{".genepred", ".ensgene", ".refgene"}, files, new FormatImporter.DocumentImporterFactory() {

                public TrackFileImporter createImporter(ImportContext context, Collection<String> files) throws DocumentImportException {
                    return new GenePredImporter(importer, files, context, 1);
                }
            }, importer);

        } else  if(extension.equals("refflat")) {
            return new FormatImporter(trackSelection.name, "refflat", new String[]{".refflat"}, files, new RefFlatImporterFactory(importer), importer);

        } else {
            return null;
        }
    }

    private static DocumentAnnotationGenerator createDocumentImporter(String extension) {
        DocumentFileImporter importer = PluginUtilities.getDocumentFileImporter(extension);
        return importer == null ? null : new DocumentAnnotationGenerator(importer);
    }
}
