package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

/**
 * Holds, as its first child, a component that only works under a Pro license. Without one the
 * component is hidden and a notice shows in its place; both follow license type changes.
 */
public class LicenseSpecificComponent extends JPanel {
    private final JComponent component;
    private final JLabel notice;
    // Kept here because the license holds it only weakly.
    private final SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    updateForLicense();
                }
            });
        }
    };

    /**
     * @param featureName the name of the feature the component offers, used in the notice
     */
    public LicenseSpecificComponent(JComponent component, String featureName) {
        super(new BorderLayout());
        this.component = component;
        notice = new JLabel(featureName + " is only available in " + License.proVersionName() + ".", SwingConstants.CENTER);
        add(component, BorderLayout.CENTER);
        add(notice, BorderLayout.NORTH);
        License.addWeakLicenseTypeChangeListener(licenseListener);
        updateForLicense();
    }

    private void updateForLicense() {
        boolean pro = License.isProVersion();
        component.setVisible(pro);
        notice.setVisible(!pro);
        revalidate();
        repaint();
    }
}
