/*
 * Declares the activation Type constants this application recognises and lists them through
 * values(). Activation filters trusted-storage queries by singleUserType and floatingType, and
 * releaseEntries compares singleUserType's identifier with each entry's type.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.Type;
import com.nordedex.activation.Types;

import java.util.Arrays;
import java.util.List;

public class ApplicationActivationTypes extends Types {
//     Activation Types
    public static Type trialType = new Type(
            "TRIAL",
            "Geneious Trial",
            "trial_license");
    public static Type singleUserType = new Type(
            "PUBLISHER ACTIVATION",
            "Geneious Pro Single User",
            "single_user_license");
    public static Type floatingType = new Type(
            "SERVED ACTIVATION",
            "Geneious Pro Floating",
            "floating_license");
    public static Type floatingTypeAlt = new Type(
            "SERVED ACTIVATION",
            "Geneious Pro Floating",
            "floating_license");

    /**
     * Builds a new fixed-size list on each call, in declaration order, from the current values of
     * the four public static fields.
     */
    public List<Type> values() {
        return Arrays.asList(trialType, singleUserType, floatingType, floatingTypeAlt);
    }
}
