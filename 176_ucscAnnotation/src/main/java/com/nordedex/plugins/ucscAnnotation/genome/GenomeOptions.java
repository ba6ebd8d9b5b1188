/*
 * Supplies the list of genomes for a download combo option, plus fixed placeholder entries for the
 * default and loading states. The list is loaded on first use in two progress steps.
 * GenomeDirectory reads an HTML directory listing into a set of genome names. GenomeListLoader
 * then downloads a tab-separated genome list, turns each line into a Genome and sorts the result
 * by label. Loading runs under one static lock, so concurrent callers wait for the first load and
 * then share the cached list.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ucscAnnotation.options.DownloadComboOptions;
import com.nordedex.plugins.ucscAnnotation.options.DownloadOptions;
import com.nordedex.utilities.parsing.implementations.TextReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.StringComparator;

public class GenomeOptions extends DownloadComboOptions {

    public GenomeOptions() {
        super("genome", "Genome:");
    }

    /**
     * Delegates to the static loader, so every instance of these options sees the same cached list
     * after the first successful load.
     */
    @Override
    protected List<Genome> loadGenomes(ProgressListener progressListener) throws DownloadOptions.DownloadException {
        return GenomeListLoader.getGenomes(progressListener);
    }

    /**
     * Each call builds a new placeholder whose name and label are both "None"; the loading
     * placeholder shares that name and differs only by its label.
     */
    protected Genome getDefaultGenome() {
        return new Genome("None", "None");
    }

    protected Genome getLoadingGenome() {
        return new Genome("None", "Loading...");
    }

    @Override
    protected Options.OptionValue getLoadingValue() {
        return getLoadingGenome();
    }

    @Override
    protected Options.OptionValue getDefaultValue() {
        return getDefaultGenome();
    }

    /**
     * Extracts genome names from an HTML listing in which each entry is a line of the form <li><a
     * href="X"> X</a></li>.
     */
    private static class GenomeDirectory {
        private static final String LINK_PREFIX = "<li><a href=\"";
        private static final String LINK_SUFFIX = "</a></li>";

        /**
         * Reads the whole response into one string and reports byte progress against the
         * response's content length before splitting and parsing it.
         */
        private static Set<String> fetchGenomeNames(ProgressListener progressListener) throws IOException {
            URL url = new URL("http://www.broadinstitute.org/igvdata/genomes/");
            URLConnection connection = url.openConnection();
            String allText = StringUtilities.getTextFromInputStream(new ProgressInputStream(progressListener,connection.getInputStream(), connection.getContentLength()), true);
            return parseGenomeNames(splitLinks(allText));
        }

        /**
         * Splitting on the end of one entry plus a newline plus the start of the next leaves each
         * token as X"> X. The first token still carries the page text before its prefix, and the
         * last still carries the text after its suffix; the next two lines trim both. Example:
         * entries a/ and b.genome become a/"> a/ and b.genome"> b.genome.
         */
        private static String[] splitLinks(String html) {
            String[] toke = html.split(LINK_SUFFIX + '\n' + LINK_PREFIX);
            toke[0] = toke[0].substring(toke[0].indexOf(LINK_PREFIX) + LINK_PREFIX.length());
            toke[toke.length - 1] = toke[toke.length - 1].substring(0, toke[toke.length - 1].indexOf(LINK_SUFFIX));
            return toke;
        }

        /**
         * A name ending in .genome counts only when the very next link is a directory of the same
         * name. For example, hg18.genome followed by hg18/ adds hg18 once. A directory with no
         * genome file, such as mm9/, is added on its own, and other plain files are dropped.
         */
        private static Set<String> parseGenomeNames(String[] links) {
            Set<String> genomeNames = new HashSet<String>();

            for (int i = 0; i < links.length; i++) {
                String linkName = extractLinkName(links[i]);
                if(linkName == null) {
                    continue;
                }
                if(linkName.endsWith(GenomeListLoader.GENOME_SUFFIX)) {
                    String genomeName = linkName.substring(0, linkName.length() - GenomeListLoader.GENOME_SUFFIX.length());
                    String nextName = extractLinkName(links[i + 1]);
                    if (genomeName.equals(stripTrailingSlash(nextName))) {
                        // Consumes the matching directory entry so it is not processed again as an
                        // entry of its own.
                        i++;
                        genomeNames.add(genomeName);
                    }
                }
                else {
                    String element = stripTrailingSlash(linkName);
                    if(element != null) {
                        genomeNames.add(element);
                    }
                }
            }
            return genomeNames;
        }

        /**
         * Returns the path without its final slash only for directory entries; any other name
         * yields null, which the caller treats as "not a directory".
         */
        private static String stripTrailingSlash(String path) {
            if(path.endsWith("/")) {
                return path.substring(0, path.length() - 1);
            }
            return null;
        }

        /**
         * Returns the href half of a token such as hg18/"> hg18/. The "Parent Directory" entry
         * maps to null so callers skip it.
         */
        private static String extractLinkName(String link) {
            String[] split = link.split("\"> ");
            if(split[1].equals("Parent Directory")) {
                return null;
            }
            assert split[0].equals(split[1]);
            return split[0];
        }
    }

    /**
     * Holds the downloaded list in a static field that is read and written only under LOCK.
     */
    private static class GenomeListLoader {
        static final String GENOME_SUFFIX = ".genome";

        private static List<Genome> cachedGenomes;
        private static final Object LOCK = new Object();

        /**
         * A cancelled download, signalled by the progress stream's interrupted exception, yields
         * an empty list rather than an error and leaves the cache unset, so the next call
         * downloads again. Any other I/O failure becomes a DownloadException with a user-facing
         * message.
         */
        static List<Genome> getGenomes(ProgressListener progressListener) throws DownloadOptions.DownloadException {
            try {
                synchronized (LOCK) {
                    return fetchGenomes(progressListener);
                }
            } catch (IOException e) {
                if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                    return Collections.emptyList();
                }
                throw new DownloadOptions.DownloadException("Could not download genome information.  Please check your internet connection.", e);
            }
        }

        private static List<Genome> fetchGenomes(ProgressListener progressListener) throws IOException {
            // The cache is assigned only after both downloads succeed, so a failed load is retried
            // on the next call. The composite listener splits progress into two subtasks, one per
            // download.
            if (cachedGenomes == null) {
                CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
                progress.beginSubtask();
                Set<String> genomeNames = GenomeDirectory.fetchGenomeNames(progress);
                progress.beginSubtask();
                cachedGenomes = downloadGenomes(progress, genomeNames);
            }
            return cachedGenomes;
        }

        private static List<Genome> downloadGenomes(CompositeProgressListener progress, Set<String> remoteNames) throws IOException {
            URLConnection connection = new URL("http://www.broadinstitute.org/igvdata/genomes//genomes.txt").openConnection();
            List<Genome> genomes = parseGenomeList(StringUtilities.getTextFromInputStream(new ProgressInputStream(progress,connection.getInputStream(), connection.getContentLength()), true), remoteNames);
            // Orders genomes by label using StringComparator before the list is cached.
            Collections.sort(genomes, new Comparator<Genome>() {
                public int compare(Genome genome, Genome genome1) {
                    return StringComparator.compare(genome.getLabel(), genome1.getLabel());
                }
            });
            return genomes;
        }

        private static List<Genome> parseGenomeList(String allText, Set<String> remote) throws IOException {
            // eg
            // Drosophila melanogaster (Jan 2004 Baylor 4.3/dm2)	http://igv.broadinstitute.org/genomes//dmel_r4.3.genome	dmel_r4.3
            // Homo sapiens (Hg18/NCBI 36.1)	http://igv.broadinstitute.org/genomes//hg18.genome	hg18
            BufferedReader r = new BufferedReader(new TextReader(allText));
            try {
                List<Genome> genomes = new ArrayList<Genome>();

                String line = r.readLine();
                while(line != null) {
                    // Lines starting with "<" are skipped as markup. Every other line must hold
                    // label, url and name separated by tabs, as in the example above.
                    if(!line.startsWith("<")) {
                        String[] split = line.split("\t");
                        String label = split[0];
                        String url = split[1];
                        String name = split[2];
                        assert url.endsWith(name + GenomeListLoader.GENOME_SUFFIX);
                        // A name present in the directory set is wrapped in LocalGenome(name); any
                        // other name gets RemoteGenome(url, name).
                        genomes.add(new Genome(name, label, remote.contains(name) ? new LocalGenome(name) : new RemoteGenome(url, name)));
                    }
                    line = r.readLine();
                }
                return genomes;
            }
            finally {
                r.close();
            }
        }
    }
}
