/*
 * Shows a rotating set of tips inside a document preview panel, with "Previous Tip" and "Next Tip"
 * buttons that step through them. The constructor reads each given properties file, where every
 * key becomes a tip title and its value the tip body, and mixes all tips into one list in a fixed
 * shuffled order. Parsed files are kept in a static cache shared by all instances, so a file is
 * read once per process. The current position is held in index; every navigation method updates it
 * and then calls displayTip to refresh the panel.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class TipViewerComponent extends SpecialDocumentPreview {
    /**
     * Shared by all instances; used only to pick the starting tip, so that pick differs between
     * runs while the list order does not.
     */
    private static final Random random = new Random();
    private ArrayList<TipEntry> tips = new ArrayList<TipEntry>();
    /**
     * Position of the tip on screen; kept within 0..tips.size()-1 whenever the list is non-empty.
     */
    private int index = 0;
    private static final String NO_TIPS_AVAILABLE = "No tips available";
    private static final Icon TIP_ICON = IconUtilities.getIcons("tips32.png").getIcon32();
    /**
     * Placeholder for the two button actions the superclass constructor needs; setActions replaces
     * both straight away.
     */
    private static final Action emptyAction = new AbstractAction("") {
        public void actionPerformed(ActionEvent actionEvent) {

        }
    };

    private static class TipEntry {
        private final String title;
        private final String body;

        TipEntry(String title, String body) {
            this.title = title;
            this.body = body;
        }

        String getTitle() {
            return title;
        }

        String getBody() {
            return body;
        }
    }

    public TipViewerComponent(File[] files) {
        // Starts on the "No tips available" text with no title or body, which stays on screen if
        // no file yields a tip.
        super(TIP_ICON, NO_TIPS_AVAILABLE, null, null, emptyAction, emptyAction, 550, 270);

        setActions(
            new AbstractAction("Previous Tip") {
                public void actionPerformed(ActionEvent actionEvent) {
                    displayPreviousTip();
                }
            },
            new AbstractAction("Next Tip") {
                public void actionPerformed(ActionEvent actionEvent) {
                    displayNextTip();
                }
            }
        );

        for(File file : files) {
            // addAll copies entries into this instance's own list, so the shuffle below reorders
            // only that list and never a cached one.
            tips.addAll(loadTipsFile(file));
        }
        Collections.shuffle(tips, new Random(42)); //we want it to be good and shuffled but EXACTLY the same way every time

        // The first tip is shown later on the Swing event thread, after construction has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                displayRandomTip();
            }
        });
    }

    /**
     * Maps each tips file to its parsed entries; every access goes through synchronized blocks
     * because instances may be built on different threads.
     */
    private static final Map<File, List<TipEntry>> TIPS_CACHE = new HashMap<File, List<TipEntry>>();

     private List<TipEntry> loadTipsFile(File file) {
         synchronized(TIPS_CACHE) {
             List<TipEntry> tipFile = TIPS_CACHE.get(file);
             if(tipFile != null) {
                 return tipFile;
             }
         }
         // Reading happens outside the lock, so a slow file read does not hold up cache lookups
         // for other files.
         List<TipEntry> tips = new ArrayList<TipEntry>();
         Properties p = new Properties();   // Create the properties
         try {
            InputStream is = new FileInputStream(file);
            p.load(is); // Load the resource file
            is.close(); // Close the inputstream
        }
        catch (IOException e) {
            e.printStackTrace();
        }

         for(Map.Entry<Object, Object> prop : p.entrySet()) {
             // Underscores in a key become spaces for the title, e.g. "Batch_Rename" is shown as
             // "Batch Rename".
             String tipTag = ((String)prop.getKey()).replaceAll("_", " ");
             String tipContents = (String)prop.getValue();
             tips.add(new TipEntry(tipTag, tipContents));
         }

         synchronized(TIPS_CACHE) {
             TIPS_CACHE.put(file, tips);
         }
         return tips;
    }

    public void displayRandomTip() {
        // An empty list keeps index at 0, and displayTip then shows the empty message.
        index = tips.isEmpty() ? 0 : random.nextInt(tips.size());
        displayTip();
    }

    private void displayTip() {
        if(!tips.isEmpty()) {
            TipEntry tip = tips.get(index);
            setValues(
                TIP_ICON,
                "Tip #"+(index+1),
                tip.getTitle(),
                tip.getBody()
            );
        } else {
            setValues(TIP_ICON, NO_TIPS_AVAILABLE, null, null);
        }
    }

    boolean hasTips() {
        return !tips.isEmpty();
    }

    public void displayNextTip() {
        // Wraps past the end: with 5 tips, index 4 moves to 0.
        if(!tips.isEmpty()) index = (1+index)%tips.size();
        displayTip();
    }

    public void displayPreviousTip() {
        // Adding size-1 instead of subtracting 1 keeps the operand non-negative: with 5 tips,
        // index 0 gives (4+0)%5 = 4.
        if(!tips.isEmpty()) index = (tips.size() - 1 + index) % tips.size();
        displayTip();
    }
}
