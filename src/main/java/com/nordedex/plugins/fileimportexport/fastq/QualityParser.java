/*
 * Turns FASTQ quality text into per-base quality bytes. Quality lines are joined until they reach
 * the sequence length, then each character is decoded either with offset 33 or with the offset-64
 * conversion. The encoding is guessed from the first record decoded and kept in the parser for
 * every later call.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;

class QualityParser {
    private Boolean phred64 = null;

    byte[] readQualities(String name, BufferedReader reader, int sequenceLength) throws IOException, DocumentImportException {
        StringBuilder qualLines = new StringBuilder();
        while(qualLines.length() < sequenceLength) {
            String line = reader.readLine();
            if(line == null) {
                throw new DocumentImportException("Unexpected end of file");
            }
            qualLines.append(line);
        }
        // Overshooting is an error: a sequence of length 10 with two 6-character quality lines
        // gives 12. A zero-length sequence reads no quality line at all.
        if(qualLines.length() > sequenceLength) {
            throw new DocumentImportException("Sequence and qualities are not the same length ("+sequenceLength+" vs " + qualLines.length());
        }
        return decodeQualities(name, toIntArray(qualLines));
    }

    private static int[] toIntArray(CharSequence qualString) {
        int[] array = new int[qualString.length()];
        for (int i = 0; i < qualString.length(); i++) {
            array[i] = qualString.charAt(i);
        }
        return array;
    }
    private static boolean looksLikePhred64(String name, int[] qualities) {
        for (int quality : qualities) {
            if (quality < 59) {  // Offset-64 scores never go below ';' (59); anything lower means offset 33
                return false;
            }
        }
        // An empty quality array also counts as offset 64.
        return true;
    }
    private byte convert(int c) {
        if(phred64) {
            return solexaToPhred(c);
        } else {
            // Offset 33 maps directly, so 'I' (73) gives 40.
            return (byte)(c - 33);
        }
    }

    private static byte solexaToPhred(int solexa) {
        // Converts a Solexa score (character minus 64) to Phred as 10*log10(10^(s/10)+1),
        // truncated by the cast: 64 gives 3, 104 gives 40, and 59 gives 1.
        return (byte) (10*Math.log10(Math.pow(10, ((double)(solexa-64))/10) + 1));
    }

    private byte[] decodeQualities(String name, int[] qualChars) {
        if(phred64 == null) {
            // We have to make an assumption.  If all quality scores are >=
            // 59 we assume it's offset 64.  This is a large assumption
            phred64 = looksLikePhred64(name, qualChars);
        }

        byte[] qualities = new byte[qualChars.length];
        for (int i = 0; i < qualChars.length; i++) {
            qualities[i] = convert(qualChars[i]);
        }
        return qualities;
    }
}
