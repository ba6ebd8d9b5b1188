/*
 * Gives a text field a drop-down of earlier entries that start with what has been typed, with the
 * newest first, loaded from and appended to a per-id history file. Each id's entry list and file
 * are cached in static maps on first construction, so every field with the same id shares one
 * list. Caret moves, clicks and the arrow keys rebuild and show the popup through showPopup, and
 * Enter or a mouse press copies the highlighted entry into the field. addHistoryEntry adds to the
 * shared list and appends one encoded line to the file, and the constructor decodes those lines on
 * the next load.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class HistorySearchField extends JTextField {
    private BasicComboPopup popup;
    /**
     * Maps each history id to its shared list of DictionaryEntry objects. It is filled once per id
     * by the first constructor for that id, and clearHistory empties it.
     */
    private static Map historiesById = new HashMap();
    /**
     * Maps each history id to its backing file. clearHistory deletes these files but keeps the
     * map, so later appends recreate them.
     */
    private static Map historyFiles = new HashMap();
    private String historyID;
    private String prevPrefix;

    /**
     * @param prompt shown as the field's tooltip, telling what to type.
     */
    public HistorySearchField(String historyID, String prompt) {
        this(historyID);
        setToolTipText(prompt);
    }

    public HistorySearchField(String historyID) {
        // The file is created empty if absent, so the read below finds no lines instead of failing
        // on a first run.
        File prevSettings = Utils.getUserDataFile(historyID);

        if(!prevSettings.exists()) {
            try {
                prevSettings.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();//Can continue without creating a file so no need to stop
            }
        }

        // Only the first field built for an id reads the file, and later fields reuse the cached
        // list.
        if(!historiesById.containsKey(historyID)) {
            List<DictionaryEntry> dictionary = new ArrayList<DictionaryEntry>();

            try {
                FileReader reader = new FileReader(prevSettings);
                BufferedReader dictFile = new BufferedReader(reader);

                String line;
                while((line = dictFile.readLine()) != null) {
                    String[] parts = parseLine(line);
                    String text = parts[0];
                    // A line with no colon parses with timestamp "0". A non-numeric timestamp
                    // throws NumberFormatException, which deletes the file and keeps only the
                    // entries read before that line.
                    Long timestamp = Long.parseLong(parts[1]);
                    addEntry(dictionary, new DictionaryEntry(text, timestamp));
                }

            }
            catch(FileNotFoundException e) {
                e.printStackTrace();
                //Can continue without opening file, suggestions just won't show
            }
            catch(IOException e) { //If there is an error reading the file then delete it
                Logs.logWarning("search history file corrupt, clearing history");
                prevSettings.delete();
            }
            catch(NumberFormatException e) {
                Logs.logWarning("search history file corrupt, clearing history");
                prevSettings.delete();
            }

            // Stored even after a read error, so the id always has a list (empty or partial) and
            // addHistoryEntry can append to it.
            historiesById.put(historyID, dictionary);

            historyFiles.put(historyID, prevSettings);
        }

        this.historyID = historyID;
        this.setEditable(true);
        this.setOpaque(true);
        // An empty placeholder popup, so isVisible and getList calls made before the first
        // showPopup have a popup to act on.
        popup = new BasicComboPopup(new JComboBox());

        //Handle enter key
        AbstractAction enter = new AbstractAction() {
            // Acts only while suggestions are visible: it copies the highlighted entry, if any,
            // into the field and hides the popup.
            public void actionPerformed(ActionEvent e) {
                if (popup.isVisible()) {
                    DictionaryEntry s = selectedEntry();
                    if (s != null) {
                        setText(s.toString()); //set the selection
                    }
                    popup.setVisible(false);
                }
            }
        };
        this.getActionMap().put("enterKey", enter);
        this.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterKey");



        // Up and Down open the popup for the current text when it is hidden, then move the
        // highlight one step with wrap-around.
        this.addKeyListener(new KeyAdapter() {
            //If someone presses a key then assume that it came from the keyboard so check up down etc
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_DOWN) {
                    if(!popup.isVisible())
                        showPopup(getText());
                    selectNext();
                }
                else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    if(!popup.isVisible())
                        showPopup(getText());
                    selectPrevious();
                }
                //Escape hides the suggestions
                else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
                    popup.setVisible(false);
            }
        });

        addCaretListener(new CaretListener() {
            // This works for mouse or keys as caret will be moved to the end of some text
            public void caretUpdate(CaretEvent e) {
                // Text edits move the caret, so this rebuilds suggestions on every change. The
                // prevPrefix check in showPopup skips caret moves that leave the text unchanged.
                showPopup(HistorySearchField.this.getText());
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                    showPopup(HistorySearchField.this.getText());
                // When the click produced no popup, the remembered prefix is cleared so a later
                // click with the same text tries again.
                if(!popup.isVisible())
                    prevPrefix = null;
            }
        });
    }

    private static void addEntry(List<DictionaryEntry> dictionary, DictionaryEntry entry) {
        if(dictionary.contains(entry)) {
            DictionaryEntry existingEntry = dictionary.get(dictionary.indexOf(entry));
            if(entry.timestamp > existingEntry.timestamp) {
                dictionary.remove(entry);
                dictionary.add(entry);
            }
        }
        else
            dictionary.add(entry);
    }
    private void showPopup(String prefix) {
        // getLocationOnScreen below throws when the component is not showing, so nothing is built
        // until the field is on screen.
        if(!isShowing()) return;
        if(prefix.equals(prevPrefix))
            return;

        prevPrefix = prefix;
        Logs.logFineSilently("show popup: " + prefix);

        List<DictionaryEntry> current = new ArrayList<DictionaryEntry>();

        //Create a list of the current entries
        List<DictionaryEntry> dictionary = (List) historiesById.get(historyID);
        // The list is missing after clearHistory, so an empty one is put back for this id.
        if(dictionary == null) {
            dictionary = new ArrayList<DictionaryEntry>();
            historiesById.put(historyID, dictionary);
        }

        // Matching is a case-sensitive prefix test that leaves out the exact text. For prefix
        // "ab", "abc" is kept, while "ab" and "xab" are not.
        for (DictionaryEntry entry : dictionary) {
            //Store it if the entered text starts with the prefix and it's not an exact match for what we have
            if ((entry.text.startsWith(prefix)) && (!entry.text.equals(prefix)))
                current.add(entry);
        }

        // compareTo orders by descending timestamp, so the most recent matches are listed first.
        Collections.sort(current);
        
        //Check the list isn't empty before creating suggestion windows

        //If it's empty don't show the suggestions
        if(current.size() == 0) {
            popup.setVisible(false);
            return;
        }

        //Store current suggestions in a vector for the combobox model
        Vector v = new Vector(current);
        // A new combo box and popup are made on every rebuild, replacing the previous popup
        // object.
        JComboBox suggestBox = new JComboBox(v);


        //Make the popup box for the suggestions
        popup = new BasicComboPopup(suggestBox);
        // For example, a list 60 pixels tall gives a 63-pixel popup, and a 200-pixel list is
        // capped at 150 and scrolls.
        popup.setPopupSize(getWidth(), Math.min((int) popup.getList().getPreferredSize().getHeight() + 3, 150)); //List height plus 3 for the border, at most 150
        // Places the popup directly under the field, matching its width.
        popup.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + getHeight());
        popup.setInvoker(this);
        

        //Highlight no items
        popup.getList().clearSelection();


        //Handle user selecting entry
        popup.getList().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                DictionaryEntry entry = selectedEntry();
                if(entry != null)
                    setText(entry.toString());
                popup.setVisible(false);

                prevPrefix = null; //So it can be shown again
            }
        });

        popup.setVisible(true);

        // Keeps keyboard focus in the field so typing continues while the popup is open.
        requestFocusInWindow();

    }

    private void selectNext() {
        JList list = popup.getList();
        // Steps down and wraps from the last row to the first. With no selection (-1) it goes to
        // row 0, so for 3 rows the sequence is -1→0→1→2→0.
        int index = list.getSelectedIndex() == list.getModel().getSize() - 1 ? 0 : list.getSelectedIndex() + 1;
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    private void selectPrevious() {
        JList list = popup.getList();
        // Steps up, and from no selection or the first row it jumps to the last. For 3 rows: -1→2,
        // 0→2, 2→1.
        int index = list.getSelectedIndex() == -1 || list.getSelectedIndex() == 0 ? list.getModel().getSize() - 1 : list.getSelectedIndex() - 1;
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    private DictionaryEntry selectedEntry() {
        // Returns null when no row is highlighted.
        return (DictionaryEntry) popup.getList().getSelectedValue();
    }


    /**
     * Adds word to this field's history.
     */
    public void saveDictionaryWord(String word) {
        addHistoryEntry(historyID, word);
    }

    public static void addHistoryEntry(String historyId, String entry) {
            // Returns with a warning for an id no field has loaded, and also after clearHistory
            // until some field's showPopup recreates the list.
            List<DictionaryEntry> dictionary = (List) historiesById.get(historyId);
            if(dictionary == null) {
                Logs.logWarning("Dictionary not found");
                return;
            }

            File historyFile = (File) historyFiles.get(historyId);
            if(historyFile == null) {
                Logs.logWarning("Dictionary file note found");
                return;
            }


            try { //Open file to append to, create it if we need to
                // Empty strings are never recorded.
                if(!entry.equals("")) {
                    //Add to the in-memory history with a timestamp
                    long timestamp = System.currentTimeMillis();
                    // The file may gather repeated lines for one text, and addEntry removes them
                    // again on the next load by keeping the newest.
                    addEntry(dictionary, new DictionaryEntry(entry, timestamp));

                    //Add to file
                    FileWriter prevSettings = new FileWriter(historyFile, true);

                    BufferedWriter w = new BufferedWriter(prevSettings);
                    w.write(formatLine(entry, timestamp));
                    w.newLine();
                    // Closing flushes the buffered line to disk. Each call opens, appends one line
                    // and closes the file.
                    w.close();

                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }
    }

    private static String formatLine(String entry, long time) {
        // Underscores are escaped before colons become "_1", so an inserted "_1" is not escaped
        // again. For example, "a_b:c" at time 42 becomes "a_0b_1c:42".
        String turkish = entry.replaceAll("_", "_0");
        String french = turkish.replaceAll(":", "_1");
        String english = french + ":" + time;

        return english;
    }

    private static String[] parseLine(String formattedEntry) {
        // Reverses formatLine, so "a_0b_1c:42" becomes "a_b:c:42" and is then split at the last
        // colon into "a_b:c" and "42".
        String french = formattedEntry.replaceAll("_1", ":");
        String turkish = french.replaceAll("_0", "_");
        
        int lastColon = turkish.lastIndexOf(":"); // need to search from backwards as user may have a colon in their search
        // A line without a colon is returned with timestamp "0".
        if(lastColon == -1)
            return new String[] {turkish, "0"};
        return new String[] {turkish.substring(0, lastColon), turkish.substring(lastColon + 1)};
                
    }

    public static void clearHistory() {
        // Affects every id at once. Open popups and their lists are not touched.
        historiesById.clear();

        for (Iterator histories = historyFiles.values().iterator(); histories.hasNext();) {
            File file = (File) histories.next();
            file.delete();
        }
    }

    /**
     * Two entries are equal when their text matches, whatever their timestamps, while ordering
     * uses only the timestamp.
     */
    public static class DictionaryEntry implements Comparable{
        public final String text;
        public final Long timestamp;

        public DictionaryEntry(String text, Long timestamp) {
            this.text = text;
            this.timestamp = timestamp;
        }

        public boolean equals(Object o) {
            if(o instanceof DictionaryEntry) {
                DictionaryEntry e = (DictionaryEntry) o;
                return e.text.equals(text);
            }
            else
                return super.equals(o);
        }

        /**
         * Descending by time: an entry at 9 compared to one at 5 returns -1, so it sorts first.
         * Non-entries compare as 0.
         */
        public int compareTo(Object o) {
            if(o instanceof DictionaryEntry) {
                DictionaryEntry e = (DictionaryEntry) o;
                if(timestamp < e.timestamp)
                    return 1;
                else if(timestamp.longValue() == e.timestamp.longValue())
                    return 0;
                return -1;
            }
            return 0;
        }

        public String toString() {
            // The combo box displays this text, and the selection handlers copy it into the field.
            return text;
        }
    }

    public final boolean hasSelection() {
        // True only while the popup is visible and a row is highlighted, which is when Enter will
        // replace the text.
        if(selectedEntry() != null && popup.isVisible())
            return true;
        else
            return false;
    }
}
