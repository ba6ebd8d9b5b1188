/*
 * Opens a 600 by 600 frame centered on screen that loads manualUrl into a read-only JEditorPane
 * and loads each activated hyperlink into that same pane. The constructor makes the frame visible.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.Program;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpFrame extends JFrame {
    public static URL manualUrl;
    
    private JEditorPane editorPane = null;
    static {
        try {
            // If the URL cannot be built the error is printed and manualUrl stays null.
            manualUrl     = new URL("http://www.vendor.example/assets/documentation/app/Manual.pdf");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public HelpFrame() {
        super(Program.getProgramName()+" Help");
        Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
        int width = 600;
        int height = 600;
        setSize(width,height);
        // Example: on a 1920 by 1080 screen the frame is placed at (660, 240).
        setLocation((int)(screen_size.getWidth()-width)/2,(int)(screen_size.getHeight()-height)/2);



        try {


            editorPane = new JEditorPane(manualUrl);
            getContentPane().add(new JScrollPane(editorPane));

            editorPane.addHyperlinkListener(new HyperlinkListener() {
                public final void hyperlinkUpdate(HyperlinkEvent hle) {
                    if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        try {
                            getEditorPane(HelpFrame.this).setPage(hle.getURL());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            editorPane.setEditable(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        setVisible(true);
    }

    public static JEditorPane getEditorPane(HelpFrame frame) {
        return frame.editorPane;
    }

}
