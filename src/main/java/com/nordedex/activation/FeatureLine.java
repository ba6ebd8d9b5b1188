/*
 * Parses one license feature line into its name, dates, vendor string and signature. The line is
 * split on whitespace with quoted blocks kept whole. Fixed positions give the feature (token 1),
 * the upgrade date (token 3) and the expiry (token 4), while ISSUED, SIGN and the optional
 * VENDOR_STRING are found as key=value tokens. A missing ISSUED or SIGN throws
 * IllegalArgumentException, and a malformed issue or expiry date throws ParseException.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeatureLine {

    public final Date expiryDate;
    public final Date issueDate;
    public final Date upgradeEligibilityExpiryDate;
    public final String sign;
    public final String vendorStringData;
    public final String feature;

    public FeatureLine(String contentsOfTrustedStorageFeature) throws ParseException {
        List<String> contentsOfTrustedStorage = tokenizeAllowingQuotedBlocks(Pattern.compile("\\s+"), contentsOfTrustedStorageFeature);
        feature = contentsOfTrustedStorage.get(1);
        expiryDate = parseDate(contentsOfTrustedStorage.get(4));
        issueDate = parseDate(getValue(contentsOfTrustedStorage, "ISSUED", true));
        // Must run after expiryDate is assigned, since that is the fallback when token 3 is not a
        // version date.
        upgradeEligibilityExpiryDate = getUpgradeEligibilityExpiryDate(contentsOfTrustedStorage);
        vendorStringData = getValue(contentsOfTrustedStorage, "VENDOR_STRING", false);
        sign = getValue(contentsOfTrustedStorage, "SIGN", true).substring(1);
    }

    private Date getUpgradeEligibilityExpiryDate(List<String> contentsOfTrustedStorage) {
        Date tempUpgradeEligibilityExpiryDate;
        try {
            // For example 2012.0315 gives 15 March 2012; a token that does not parse falls back to
            // expiryDate, which is null for a permanent license.
            tempUpgradeEligibilityExpiryDate = getVersionDateFormat().parse(contentsOfTrustedStorage.get(3));
        } catch (ParseException e) {
            tempUpgradeEligibilityExpiryDate = expiryDate;
        }
        return tempUpgradeEligibilityExpiryDate;
    }

    private static String getValue(List<String> contentsOfTrustedStorage, String key, boolean compulsory) {
        // The search starts at token 6, so the fixed-position tokens are never read as keys; the
        // first match wins.
        for (int i = 6; i < contentsOfTrustedStorage.size(); i++) {
            String token = contentsOfTrustedStorage.get(i);
            if (token.startsWith(key + "=")) {
                return token.substring(key.length() + 1);
            }
        }
        if (compulsory) {
            throw new IllegalArgumentException("No " + key + " in feature");
        }
        return null;
    }

    public static Date parseDate(String s) throws ParseException {
        // null stands for no expiry; other dates use the default locale's month names, as in
        // 01-Jan-2015.
        if ("permanent".equals(s)) {
            return null;
        }
        return new SimpleDateFormat("dd-MMM-yyyy").parse(s);
    }

    public static DateFormat getVersionDateFormat() {
        return new SimpleDateFormat("yyyy.MMdd");
    }

    public static List<String> tokenizeAllowingQuotedBlocks(Pattern separator, String string) {
        List<String> tokens = new ArrayList<String>();
        Matcher matcher = separator.matcher(string);
        int nextStart = 0;
        StringBuilder tokenStart = new StringBuilder();
        boolean isInsideQuote = false;
        // Trace for a "b c" d: a is added as a token. Next, "b has one quote, so a quoted block
        // opens and keeps its separator. Then c" has one quote and closes the block, giving the
        // tokens a, "b c" and d. Leading whitespace gives an empty first token.
        while (matcher.find()) {
            String betweenMatch = string.substring(nextStart, matcher.start());

            boolean hasOddNumberOfQuotes = CharSequenceUtilities.count('"', betweenMatch) % 2 == 1;
            if (hasOddNumberOfQuotes != isInsideQuote) {
                isInsideQuote = true;
                tokenStart.append(betweenMatch).append(string.substring(matcher.start(), matcher.end()));
            } else {
                tokens.add(tokenStart + betweenMatch);
                tokenStart = new StringBuilder();
                isInsideQuote = false;
            }
            nextStart = matcher.end();
        }
        tokens.add(tokenStart+string.substring(nextStart));
        return tokens;
    }

}
