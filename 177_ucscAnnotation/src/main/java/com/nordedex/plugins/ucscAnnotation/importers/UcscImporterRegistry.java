package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.bedimporter.e;
import com.nordedex.plugins.bedimporter.k;
import com.nordedex.plugins.ucscAnnotation.UcscFileNames;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackInfo;
import com.nordedex.utilities.u;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Manages a set of importers that can import the UCSC file formats from the files downloaded from the UCSC site.
 */
public class UcscImporterRegistry {
    /**
     * A value is null when the platform has no importer for that format. findImporter then returns
     * null for those extensions without trying the UCSC readers.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final Map<List<String>,AnnotationGenerator> IMPORTERS = j.a(
            j.a(Arrays.asList("gff", "gtf", "gff3"), createDocumentImporter("gff")),
            j.a(Arrays.asList("embl", "swp"), createDocumentImporter("embl"))
    );

    private static com.nordedex.plugins.bedimporter.i createImporter(TrackInfo trackInfo, File locator, Collection<String> existingAnnotationNames) {
        // Only the "Genes" category gets the f importer. All other tracks get j.
        if ("Genes".equals(trackInfo.category)) {
            return new com.nordedex.plugins.bedimporter.f();
        } else {
            // The locator is passed only when annotations are generated for more than one name.
            // Otherwise j receives null.
            return new com.nordedex.plugins.bedimporter.j(existingAnnotationNames.size() > 1 ? locator : null);
        }
    }

    /**
     * Determine if the extension of the provided file name is a file type we can import.
     *
     * @param extension the file name to check, eg "x.ucscGene"
     * @return true if this is an extension we can import
     */
    public static boolean canImport(String extension) {
        // The dummy track and empty name set are enough to test the extension. Each call builds a
        // fresh importer, so the factories registered during this probe land on an object that is
        // discarded.
        return findImporter(new TrackInfo("null", null, null), new File(extension), Collections.<String>emptySet()) != null;
    }

    /**
     * Returns the extension from a filename. The extension is defined as anything after the last occurrence of
     * "." or, if there is none, of "_".
     *
     * @param fileName The file name from which the extension will be extracted.
     * @return The extension of the file, or the full filename if it contains no "." or "_".
     */
    private static String extractExtension(String fileName) {
        // "." is checked before "_". For example, "a.b_c" gives "b_c" and "chr1_gene" gives
        // "gene". A name ending in "." gives an empty extension, which matches nothing.
        if (fileName.contains(".") && fileName.lastIndexOf(".") < fileName.length()) {
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        } else if (fileName.contains("_") && fileName.lastIndexOf("_") < fileName.length()) {
            return fileName.substring(fileName.lastIndexOf("_") + 1);
        } else {
            return fileName;
        }
    }

    /**
     * Find the importer that can import the file, judged by its extension.
     *
     * @param trackInfo The track the file belongs to.
     * @param locator The file that we need the importer for.
     * @param existingAnnotationNames The document names that UCSC annotations will be generated for.
     * @return the importer, or null if none fits
     */
    public static AnnotationGenerator findImporter(TrackInfo trackInfo, File locator, Collection<String> existingAnnotationNames) {
        String originalFileName = UcscFileNames.getOriginalFileName(locator.getName());
        String ext = extractExtension(originalFileName);

        // The platform importers are checked first, so gff, embl and related extensions never
        // reach the UCSC readers below.
        for (List<String> potentials : IMPORTERS.keySet()) {
            if(potentials.contains(ext)) {
                return IMPORTERS.get(potentials);
            }
        }

        // A new importer is created per call, and each branch registers its reader factory on it
        // before wrapping it. An importer is therefore never shared between files.
        final com.nordedex.plugins.bedimporter.i importer = createImporter(trackInfo, locator, existingAnnotationNames);
        if(Arrays.asList("bed", "map").contains(ext)) {
            registerFactory(trackInfo, existingAnnotationNames, importer, new UcscDocumentImporter.RecordReaderFactory() {
                public k create(u reader, Collection<String> existingNames) throws DocumentImportException {
                    return new e(importer, reader, existingNames);
                }
            });
            // bed and map files are wrapped under the same "ucscGene" format and extensions as
            // gene files. Only the registered factory differs.
            return new UcscDocumentImporter("ucscGene", new String[] {".gene", ".ucscgene"}, importer);
        } else if(Arrays.asList("gene", "ucscgene").contains(ext)) {
            registerFactory(trackInfo, existingAnnotationNames, importer, new GeneReaderFactory(importer));
            return new UcscDocumentImporter("ucscGene", new String[] {".gene", ".ucscgene"}, importer);
        } else if(Arrays.asList("genepred", "ensgene", "refgene").contains(ext)) {
            registerFactory(trackInfo, existingAnnotationNames, importer, new UcscDocumentImporter.RecordReaderFactory() {
                public k create(u reader, Collection<String> existingNames) throws DocumentImportException {
                    // Offset 1 hides the first raw cell of each GenePred row.
                    return new GenePredRow(importer, existingNames, reader, 1);
                }
            });
            return new UcscDocumentImporter("genepred", new String[] {".genepred", ".ensgene", ".refgene"}, importer);
        } else if(ext.equals("refflat")) {
            registerFactory(trackInfo, existingAnnotationNames, importer, new RefFlatReaderFactory(importer));
            return new UcscDocumentImporter("refflat", new String[] {".refflat"}, importer);
        }

        return null;
    }

    private static void registerFactory(final TrackInfo trackInfo, final Collection<String> existingAnnotationNames, com.nordedex.plugins.bedimporter.i importer, final UcscDocumentImporter.RecordReaderFactory factory) {
        importer.a(new com.nordedex.plugins.bedimporter.a.a_2() {
            public k a(u reader) throws DocumentImportException {
                return factory.create(reader, existingAnnotationNames);
            }

            public com.nordedex.plugins.bedimporter.g a(String filename) {
                // The filename is ignored. Every file gets the track id.
                return new com.nordedex.plugins.bedimporter.g(trackInfo.id);
            }
        });
    }

    private static AnnotationGenerator createDocumentImporter(String extension) {
        DocumentFileImporter importer = PluginUtilities.getDocumentFileImporter(extension);
        if(importer == null) {
            return null;
        }
        return new AnnotationGenerator(importer);
    }
}
