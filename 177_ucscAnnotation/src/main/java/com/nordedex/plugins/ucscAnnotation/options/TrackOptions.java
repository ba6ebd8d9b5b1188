/*
 * Loads the list of annotation tracks available for the currently downloaded genome and shows them
 * in a selectable track option under a download status line. download() looks for an annotations
 * XML file through the genome's data server registry and also asks the genome metadata for an
 * annotation URL. It loads whichever sources exist, singly or combined, into the track option,
 * falling back to an empty source when nothing loads. UI state changes go through ThreadUtilities
 * onto the event thread, and lastGenome lets a repeat call for the same genome skip all fetching.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.nordedex.plugins.ucscAnnotation.importers.UcscImporterRegistry;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.CombinedTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.EmptyTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.GenomeTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackInfo;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackSelectionOption;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.XmlTrackSource;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

class TrackOptions extends DownloadOptions {
    private TrackSelectionOption trackSelectionOption;
    private GenomeOptions genomeOptions;
    /**
     * Genome whose tracks were last fetched; it is set at the end of download() unless an
     * IOException escapes as a DownloadException, so a failed network fetch is retried on the next
     * call.
     */
    private Genome lastGenome = null;

    private static final String BASE_URL = "http://www.broadinstitute.org/igvdata/";

    TrackOptions(GenomeOptions genomeOptions) {
        super("track");
        this.genomeOptions = genomeOptions;
        trackSelectionOption = new TrackSelectionOption("trackSelection", "");
        addCustomOption(trackSelectionOption);
        // The status option reports progress and errors, and createPanel places it above the track
        // list.
        addCustomOption(getStatusOption());

        // Stays disabled until applyTrackSource reports that tracks loaded without cancellation.
        setEnabled(false);
    }

    @Override
    protected void download(ProgressListener listener) throws DownloadException {
        Genome genome = genomeOptions.getDownloadedValue();
        // Same genome as the last run: the track option already holds its tracks, so only
        // re-enable.
        if(genome.equals(lastGenome)) {
                ThreadUtilities.invokeNowOrWait(new Runnable(){
                    public void run() {
                        setEnabled(true);
                    }
                });
            return;
        }
        try {

            // Disabled while loading, so the enabled state cannot reflect the previous genome's
            // list.
            ThreadUtilities.invokeNowOrWait(new Runnable(){
                public void run() {
                    setEnabled(false);
                }
            });


            TrackSource source = chooseTrackSource(listener, getRegistryStream());

            boolean applied = applyTrackSource(trackSelectionOption, source, listener);
            // chooseTrackSource returns a bare XmlTrackSource only when createUrlTrackSource gave
            // null, so if the XML tracks fail to load, the metadata URL is asked for again with an
            // empty listener, and EmptyTrackSource is used if there is still none.
            if(!applied && source instanceof XmlTrackSource) {
                GenomeTrackSource urlTrackSource = createUrlTrackSource(ProgressListener.EMPTY);
                if(urlTrackSource == null) {
                    applied = applyTrackSource(trackSelectionOption, new EmptyTrackSource(), listener);
                }
                else {
                    applied = applyTrackSource(trackSelectionOption, urlTrackSource, listener);
                }

            }
            // Any remaining failure falls back to EmptyTrackSource, so loadTracks is called once
            // more for this genome.
            if(!applied) {
                applyTrackSource(trackSelectionOption, new EmptyTrackSource(), listener);
            }

        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            getStatusOption().downloadFinished();
        } catch(IOException e) {
            getStatusOption().showError("Download failed", e);
            // Rethrowing skips the lastGenome update below.
            throw new DownloadException(e.getMessage(), e);
        } catch (JDOMException e) {
            // A parse failure is shown but not thrown, so execution continues and lastGenome is
            // still updated.
            getStatusOption().showError("Parse failed", e);
        } finally {
            getStatusOption().downloadFinished();
        }
        lastGenome = genome;
    }

    /**
     * Runs loadTracks on the event thread and blocks until it finishes, with the AtomicBoolean
     * carrying the result out of the Runnable. The option is enabled only when tracks loaded and
     * the cancelable was not cancelled. Interruption or an exception inside the Runnable is
     * rethrown unchecked.
     */
    private boolean applyTrackSource(final TrackSelectionOption trackSelectionOption, final TrackSource source, final Cancelable cancelable) {
        final AtomicBoolean result = new AtomicBoolean(false);
        try {
            ThreadUtilities.invokeAndWait(new Runnable(){
                public void run() {
                    boolean applied = trackSelectionOption.loadTracks(source, cancelable);
                    if(applied && !cancelable.isCanceled()) {
                        setEnabled(true);
                    }
                    result.set(applied);
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    /**
     * Picks among four cases: neither source gives EmptyTrackSource, only one gives that source,
     * and both give a CombinedTrackSource. A null registry stream or a registry without an
     * annotations line leaves the XML source absent.
     */
    private TrackSource chooseTrackSource(ProgressListener listener, InputStream registryStream) throws IOException, JDOMException {
        XmlTrackSource xmlTrackSource = null;
        if (registryStream != null) {
            Element element = fetchAnnotationXml(registryStream, listener);
            if(element != null) {
                xmlTrackSource = new XmlTrackSource(element);
            }
        }

        GenomeTrackSource urlTrackSource = createUrlTrackSource(listener);
        if(xmlTrackSource == null) {
            if(urlTrackSource == null) {
                return new EmptyTrackSource();
            }
            else {
                return urlTrackSource;
            }
        }
        else {
            if(urlTrackSource == null) {
                return xmlTrackSource;
            }
            else {
                return new CombinedTrackSource(xmlTrackSource, urlTrackSource);
            }
        }
    }

    /**
     * Returns null when the metadata has no annotation URL or UcscImporterRegistry cannot import
     * it. Callers treat null as no URL source.
     */
    private GenomeTrackSource createUrlTrackSource(ProgressListener listener) throws IOException {
        String url = genomeOptions.getDownloadedValue().loadMetadata(listener).getAnnotationUrl();
        if(url != null && UcscImporterRegistry.canImport(url)) {
            return new GenomeTrackSource(genomeOptions.getDownloadedValue().getName(), url);
        }
        return null;
    }

    /**
     * Builds the registry file URL from the genome name. Any IOException, including a malformed
     * URL, yields null, and chooseTrackSource then skips the XML source.
     */
    static InputStream openRegistryStream(GenomeOptions options) {
        try {
            URL url = new URL(BASE_URL + options.getDownloadedValue().getName() + "_dataServerRegistry.txt");
            return url.openConnection().getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream getRegistryStream() {
        return openRegistryStream(genomeOptions);
    }

    /**
     * Unchecked cast, because the option stores its value as a plain object holding the selected
     * tracks.
     */
    List<TrackInfo> getTracks() {
        return (List<TrackInfo>) trackSelectionOption.getValue();
    }

    @Override
    protected JPanel createPanel() {
        GPanel panel = new GPanel(new BorderLayout(3, 3));
        panel.add(getStatusOption().getComponent(), BorderLayout.NORTH);
        panel.add(trackSelectionOption.getComponent(), BorderLayout.CENTER);

        return panel;
    }

    /**
     * Returns null when the registry lists no annotations XML. Otherwise it downloads the whole
     * body into memory with progress reporting and parses it.
     */
    static Element fetchAnnotationXml(InputStream registryStream, ProgressListener progress) throws IOException, JDOMException {
        final URL url = findAnnotationUrl(registryStream);
        if(url == null) {
            return null;
        }
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // -1 when the server sends no length. The loop then reads to end of stream; with a known
        // length it reads exactly that many and fails early on EOF. For example, a length of 500
        // with EOF after 300 throws an IOException.
        int contentLength = urlConnection.getContentLength();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        InputStream urlInputStream = urlConnection.getInputStream();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ProgressInputStream(progress, urlInputStream, contentLength)));
            //read the input stream into a string.
            for(int i = 0; contentLength < 0 || i < contentLength; i++) {
                int b = reader.read();
                if(b < 0) {
                    if(contentLength < 0) {
                        break;
                    }
                    throw new IOException("End of file reached prematurely");
                }
                bytes.write((byte)b);
            }


            SAXBuilder builder = new SAXBuilder();
            // Turns off external general and parameter entities, so the parser does not fetch
            // entity content referenced from the downloaded XML.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(new StringReader(new String(bytes.toByteArray())));
            // Detaching lets the root element be used apart from its Document.
            return doc.detachRootElement();
        } finally {
            // The connection stream is closed even when reading or parsing throws.
            urlInputStream.close();
        }
    }

    /**
     * Takes the first registry line containing the annotations file name as a complete URL. The
     * reader, and with it the registry stream, is closed on every path.
     */
    private static URL findAnnotationUrl(InputStream dataRegistryStream) throws IOException {
        BufferedReader reader = null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(dataRegistryStream);
            reader = new BufferedReader(inputStreamReader);
            String line;
            while((line = reader.readLine()) != null) {
                if(line.contains("_annotations.xml")) {
                    reader.close();
                    return new URL(line);
                }
            }
            return null;
        }
        finally {
            if(reader != null) {
                reader.close();
            }
        }
    }
}
