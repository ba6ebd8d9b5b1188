/*
 * Maps the numeric codes of activation failures to messages that can be shown to a user. The map
 * is filled once when the class loads and is only read through getMessage. The output listener in
 * ActivationExecution parses a code out of an ERROR line and looks it up here. It also reuses the
 * 50041 text when the tool reports a bare connection failure status.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Collection of pretty error messages
 */
public class ActivationErrorCodes {
    /**
     * Filled through an instance initializer of an anonymous HashMap subclass; the annotation
     * silences the missing serialVersionUID warning that such a subclass of a serializable class
     * raises. Keys run from 50001 to 50049, but 50009, 50013, 50015 and 50022 have no entry.
     */
    @SuppressWarnings("serial")
    private static Map<Integer, String> errors = new HashMap<Integer, String>() {
        {
            put(50001, "Error caused by an invalid parameter in the function");
            put(50002, "Insufficient memory");
            // 50003 and 50004 share the same text, so the message alone cannot tell the two codes
            // apart.
            put(50003, "This is an internal error");
            put(50004, "This is an internal error");
            put(50005, "Initialization of API failed");
            put(50006, "Generate activation request failed");
            put(50007, "Generate return request failed");
            put(50008, "Generate repair request failed");
            put(50010, "Error when deleting a fulfillment record");
            put(50011, "No matching fulfillment record");
            put(50012, "Corrupt or incomplete trusted storage or ASR");
            put(50014, "Invalid index parameter in API function that requires an index value");
            put(50016, "Specified ASR not found");
            put(50017, "Failed to add ASR to trusted storage");
            put(50018, "Failure to send request or receive a response for an unspecified reason");
            put(50019,
                    "Failure to process response for an unspecified reason. This error may be returned when a valid failure response is received, for example when the activation server denies a request");
            put(50020, "Response corrupted");
            put(50021,
                    "This trial has already been used by another user on this computer. Contact support@licensing-vendor.example if you would like to request another trial.");
            put(50023,
                    "Cannot perform requested action because there is an outstanding short code transaction. Only one short code transaction for a given alias can be in progress at any one time");
            put(50024, "Create a short code activation failure");
            put(50025, "Create a short code repair failure");
            put(50026, "Create a short code return failure");
            put(50027, "Cancel a short code transaction failure");
            put(50028, "Error while processing a short code response");
            put(50029,
                    "ASR specified in short code function does not support short codes OR Short code ASR specified for use in local activation");
            put(50030, "Failed to load trusted storage or specified ASR");
            put(50031, "Failed to disable fulfillment record in trusted storage");
            put(50032, "The connection to the license server or Operations server timed out");
            put(50033,
                    "The license server or Operations server did not have enough licenses to satisfy the activation request. Note that the license server will only provide licenses that can be served from a single fulfillment record");
            put(50034, "Server does not support this request type. Normally this occurs when the request is corrupted");
            put(50035, "The license server has no fulfillment records that match this request");
            put(50036, "The request is invalid");
            put(50037,
                    "A return request has been sent to a license server that is not the one that served this fulfillment record");
            put(50038,
                    "Return request rejected because maximum count will be exceeded. The maximum count records the original number of licenses in a fulfillment record on a license server");
            put(50039,
                    "Repair request rejected because the specified number of repairs have already been completed for this fulfillment record");
            put(50040, "Error returned by the Operations server");
            // The text is fixed by the OS when the class loads. On Windows the second paragraph
            // starts with "Y" and reads "You may need to tell...". Elsewhere that "Y" is replaced
            // by a clause about connecting in other ways that ends in "y", so it reads "...
            // search, you may need to tell...", and a third paragraph pointing to the proxy
            // preferences is added.
            put(50041, "Cannot connect to the operations server.  This probably means Geneious cannot get through your firewall.\n\n" +
                       (SystemUtilities.isWindows() ? "Y" : ("If Geneious can connect to the internet in other ways, such as with an NCBI " +
                                                              "search, y")) +
                       "ou may need to tell your IT department to allow traffic through to http://licensing.vendor.example. \n\n" +
                       (SystemUtilities.isWindows() ? "" : ("If it cannot, Geneious needs to be configured to use you organization's proxy. " +
                                                            "Settings for this are in the General tab under Tools->Preferences")));
            put(50042, "Error with SSL certificate provided");
            put(50043,
                    "Return not allowed because it would orphan fulfillment records created from the fulfillment to be returned");
            put(50044, "Error occurred during call to flxActCommonRepairLocalTrustedStorage");
            put(50045,
                    "A FLEXenabled application has requested activation from a license server that uses an earlier version of fulfillment records");
            put(50046,
                    "A FLEXenabled application has received a response from a license server that contains a fulfillment record that it cannot process");
            put(50047, "The requested operation cannot be completed because of an invalid configuration");
            put(50048, "The requested operation cannot be completed because the fulfillment record has not been specified");
            put(50049, "An error occurred while attempting to load or validate the TRIAL_PACK_IDS entry in an ASR");
        }
    };

    /**
     * The int is boxed for the lookup, and any code without an entry, such as 50009 or 50050,
     * gives null, so callers must supply their own fallback text.
     */
    public static String getMessage(int number) {
        return errors.get(number);
    }
}
