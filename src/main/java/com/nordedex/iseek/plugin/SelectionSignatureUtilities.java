/*
 * Decides whether the classes of a selection satisfy any of an operation's selection signatures,
 * which determines whether a menu action is enabled.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;

/**
 * Class to share common Selection Signature
 */
public class SelectionSignatureUtilities {
    public static boolean matchesSignatures(DocumentSelectionSignature[] signatures, Class[] classes) {
        if (signatures == null) return false;
        if (signatures.length == 0) return true;
        boolean enabled = false;
        for (DocumentSelectionSignature signature : signatures) {
            // A signature that counts sequences has no atom to match classes against.
            if (signature.getSignature() == null) {
                continue;
            }
            // Only each signature's first atom is checked: every selected class must be assignable
            // to its class, and the count must lie within its minimum and maximum. An atom of 1 to
            // 2 with two matching classes returns true, while three classes, one non-matching
            // class or an empty selection do not.
            DocumentSelectionSignature.DocumentSelectionSignatureAtom atom = signature.getSignature()[0];
            int n = 0;
            for (Class c : classes) {
                if (!atom.documentClass.isAssignableFrom(c)) {
                    n = 0;
                    break;
                }
                n++;
            }
            if (n > 0) {
                if (n >= atom.minimumNumber && n <= atom.maximumNumber) {
                    return true;
                }
            }
        }
        return enabled;
    }

}
