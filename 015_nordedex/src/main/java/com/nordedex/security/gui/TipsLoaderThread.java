/*
 * Runs on its own thread to load the startup tips and connect them to the splash screen's tip pane
 * and Next Tip button. It shows the first tip by calling NextTipAction with a null event,
 * registers that action on the button, and then makes both components visible on the event thread.
 * It also listens for the LICENSE_LOADED status. When the licence has between 0 and 14 days left,
 * the pane turns into a renewal link and the button into an expiry notice.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.links.LinkRegistry;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextPane;

class TipsLoaderThread extends Thread {

    final JTextPane tipTextPane;
    final JButton nextTipButton;

    final SplashWindow splash;

    TipsLoaderThread(SplashWindow splash, String name, JTextPane tipTextPane, JButton nextTipButton) {
        super(name);
        this.splash = splash;
        this.tipTextPane = tipTextPane;
        this.nextTipButton = nextTipButton;
    }

    public void run() {
        Tips.load();
        // Builds #RRGGBB from TIP_COLOR's red, green and blue, dropping its alpha; (0, 0, 0, 192)
        // gives "#000000".
        String hexColor = String.format("#%02X%02X%02X", SplashWindow.TIP_COLOR.getRed(), SplashWindow.TIP_COLOR.getGreen(), SplashWindow.TIP_COLOR.getBlue());

        ActionListener nextTipButtonActionListener = new NextTipAction(this, hexColor);
        nextTipButtonActionListener.actionPerformed(null);

        nextTipButton.addActionListener(nextTipButtonActionListener);

        ThreadUtilities.invokeLater(new Runnable() {
            public void run() {
                tipTextPane.setVisible(true);
                nextTipButton.setVisible(true);
            }
        });

        splash.addStartupProcessListener(new StartupProcessListener() {
            public void statusUpdated(String status) {
                if(SplashWindow.LICENSE_LOADED.equals(status)) {
                    long daysRemaining = GeneiousLicenseImplementation.getLicenseRemainDays();
                    // Negative counts and anything over fourteen days leave the tips unchanged.
                    if(daysRemaining < 0 || daysRemaining > 14) {
                        return;
                    }

                    final String tipText = "<html><span>        </span><a style=\"font-weight: bolder;color: " + hexColor + "\" href=\"" + LinkRegistry.getInstance().getUrl("STORE") + "\">Renew online.</a></html>";
                    String daysRemainingString;
                    // Worked: 0 gives "less than 1 day.", 1 gives "1 day." and 7 gives "7 days.".
                    if(daysRemaining < 1) {
                        daysRemainingString = "less than 1 day.";
                    } else if(daysRemaining == 1) {
                        daysRemainingString = "1 day.";
                    } else {
                        daysRemainingString = "" + daysRemaining + " days.";
                    }
                    tipTextPane.setText(tipText);
                    // Shifts the pane 27 pixels right and 5 down and shrinks it to the link text's
                    // preferred size.
                    tipTextPane.setBounds(tipTextPane.getX() + 27, tipTextPane.getY() + 5,
                            tipTextPane.getPreferredSize().width, tipTextPane.getPreferredSize().height);

                    Font font = tipTextPane.getFont();
                    nextTipButton.setFont(new Font(font.getName(), font.getStyle(), font.getSize()));
                    nextTipButton.setText("Your subscription will expire in " + daysRemainingString);
                    nextTipButton.setIcon(IconUtilities.getIcons("warning_splash16.png").getIcon16());
                    // Removing the tip action keeps a click on the expiry notice from replacing it
                    // with a tip.
                    nextTipButton.removeActionListener(nextTipButtonActionListener);
                    nextTipButton.setBounds(nextTipButton.getX(), nextTipButton.getY(), nextTipButton.getPreferredSize().width, nextTipButton.getPreferredSize().height);
                }
            }
        });
    }
}
