package com.nordedex.utilities;

public class MathUtilities {

    private MathUtilities() {

    }

    /**
     * @param a any positive integer
     * @param b any positive integer
     * @return the greatest common divisor for a and b
     */
    public static int greatestCommonDivisor(int a, int b) {
        // Reduces the larger value modulo the smaller until it reaches zero. For example, 12 and
        // 18 give 18 mod 12 = 6, then 12 mod 6 = 0, so the result is 6.
        if(a <=0 || b <= 0) throw new IllegalArgumentException("Arguments must be positive. a="+a+" b="+b);
        while(a>0) {
            if(a<b) {
                int t=a;
                a=b;
                b=t;
            }
            a %= b;
        }
        return b;
    }

    /**
     * @param a any positive integer
     * @param b any positive integer
     * @return the lowest common multiple for a and b
     */
    public static int lowestCommonMultiple(int a, int b) {
        // The product is formed as a long so it cannot overflow before the division. For example,
        // 12 and 18 give 216 / 6 = 36.
        long result = ((long)a*b)/greatestCommonDivisor(a, b);
        if(result > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Lowest common multiple is too big for "+a+" and "+b+" : "+result);
        }
        return (int)result;
    }
}
