/*
 * Maps the twenty uppercase one-letter amino acid codes to two fixed per-residue values, and
 * returns null for any other character, including lowercase letters. A static block scans A to Z
 * once to find the smallest and largest getPi values. getPiBetween0and1 uses those two bounds to
 * rescale getPi into the range 0 to 1.
 */
package com.nordedex.geneious.common;

public class ProteinProperties {

    /**
     * The values in this table already span 0 (R) to 1 (F), so no rescaling is applied here.
     */
    public static Double getHydrophobicity(char aa){
        switch(aa){
             case 'A':
                return 0.616D;
            case 'C':
                return 0.680D;
            case 'D':
                return 0.028D;
            case 'E':
                return 0.043D;
            case 'F':
                return 1.000D;
            case 'G':
                return 0.501D;
            case 'H':
                return 0.165D;
            case 'I':
                return 0.943D;
            case 'K':
                return 0.283D;
            case 'L':
                return 0.943D;
            case 'M':
                return 0.738D;
            case 'N':
                return 0.236D;
            case 'P':
                return 0.711D;
            case 'Q':
                return 0.251D;
            case 'R':
                return 0.000D;
            case 'S':
                return 0.359D;
            case 'T':
                return 0.450D;
            case 'V':
                return 0.825D;
            case 'W':
                return 0.878D;
            case 'Y':
                return 0.880D;
            default:
                return null;
        }
    }
    public static Double getPi(char aa){
        switch(aa){
            case 'A':
                return 6.0D;
            case 'C':
                return 5.05D;
            case 'D':
                return 2.77D;
            case 'E':
                return 3.22D;
            case 'F':
                return 5.48D;
            case 'G':
                return 5.97D;
            case 'H':
                return 7.59D;
            case 'I':
                return 6.02D;
            case 'K':
                return 9.74D;
            case 'L':
                return 5.98D;
            case 'M':
                return 5.74D;
            case 'N':
                return 5.41D;
            case 'P':
                return 6.30D;
            case 'Q':
                return 5.65D;
            case 'R':
                return 10.76D;
            case 'S':
                return 5.68D;
            case 'T':
                return 5.66D;
            case 'V':
                return 5.96D;
            case 'W':
                return 5.89D;
            case 'Y':
                return 5.66D;
            default:
                return null;
        }
    }


    /**
     * These start outside the table's range so that the first value found replaces both. They must
     * be declared before the static block, because field initializers and static blocks run in
     * textual order.
     */
    private static double minPi = 1000;
    private static double maxPi = 0;
    static  {
        for (char i = 'A'; i <= 'Z'; i++) {
            Double pi = getPi(i);
            if (pi != null) {
                maxPi = Math.max(maxPi, pi);
                minPi = Math.min(minPi, pi);
            }
        }
    }
    /**
     * Min-max scaling over the table, where the minimum is 2.77 (D) and the maximum is 10.76 (R).
     * For example, A gives (6.0 - 2.77) / 7.99, about 0.404. Unknown characters pass null through
     * unchanged.
     */
    public static Double getPiBetween0and1(char aa){
        Double pi = getPi(aa);
        if(pi == null){
            return pi;
        }
        return (pi - minPi)/(maxPi - minPi);
    }
}
