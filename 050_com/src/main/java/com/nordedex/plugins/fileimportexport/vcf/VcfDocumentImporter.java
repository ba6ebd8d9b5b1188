/*
 * Plugs VCF files into the shared annotation import flow for nucleotide sequences. Files are
 * accepted when their contents start with "##fileformat=VCF" and the .vcf extension is offered.
 * getOptions wraps the chosen files in VcfImportOptions. The importer then casts those options
 * back, takes the alignment that VcfImportOptions builds lazily from the same file list, and
 * passes it into the g instance it creates.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Parameterised on g, which the factory method below creates for each import.
 */
class VcfDocumentImporter extends AnnotationImporter<g> {

    public VcfDocumentImporter() {
        super("VCF", SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    protected com.nordedex.fileimportexport.annotationimporter.c<g> a(Options options) {
        return new a();
    }

    @Override
    protected boolean a() {
        return false;
    }

    @Override
    protected g a(Options options, List<File> fileSource) {
        // The cast means the options given here must be the VcfImportOptions built by getOptions.
        return new g(((VcfImportOptions)options).getAlignment());
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".vcf"};
    }

    @Override
    public String getFileTypeDescription() {
        return "VCF (Variant Call Format) files";
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        // Only a file starting with the "##fileformat=VCF" header is accepted; a leading blank
        // line or comment gets it rejected.
        return contents.startsWith("##fileformat=VCF") ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }


    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {

        return new VcfImportOptions(files);
    }

    /**
     * Holds the import settings together with the selected files, which the alignment is built
     * from.
     */
    static class VcfImportOptions extends Options {
        private final BooleanOption annotateVcfStyleOption;
        private b.a alignment;
        private final List<File> files;

        VcfImportOptions(List<File> files) {
            this.files = files;
            // Off by default, so variant annotations cover only the changed nucleotides unless the
            // user opts in.
            annotateVcfStyleOption = addBooleanOption("annotateVcfStyle", "Annotate using VCF syntax", false);
            annotateVcfStyleOption.setDescription("VCF style polymorphism annotations cover a range of nucleotides and provide an alternative sequence for that range. If this is not selected the annotations only cover the variant nucleotides.");
        }

        boolean isAnnotateVcfStyle() {
            return annotateVcfStyleOption.getValue();
        }

        public b.a getAlignment() {
            // Built on first request and cached, so b.a.a runs once per options instance.
            if(alignment == null) {
                alignment = b.a.a(files);
            }
            return alignment;
        }

        boolean hasMultipleFiles() {
            // True only for more than one file, not for exactly one.
            return files.size() > 1;
        }
    }
}
