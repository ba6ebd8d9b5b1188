package com.nordedex.plugins.tkfAlignment;

public final class LogSpace {

    //Returns the log of the sum of two numbers and avoids underflow.
    public static double logSumExp(double x1, double x2) {
        // After the swap x1 is the smaller. Example: logSumExp(log 1, log 3) = 0 + log1p(3) = log
        // 4.
        if (x1 > x2) {
            double temp = x1;
            x1 = x2;
            x2 = temp;
        }
        // Returning early avoids -inf + inf, which would give NaN.
        if (x1 == Double.NEGATIVE_INFINITY)
            return x2;
        return x1 + Math.log1p(Math.exp(x2 - x1));
    }

    //Returns the log of the sum of three numbers, avoiding underflow
    public static double logSumExp3(double x1, double x2, double x3) {
        // Only x1 must end up smallest; the order of x2 and x3 does not matter.
        if (x1 > x2) {
            double temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if (x1 > x3) {
            double temp = x1;
            x1 = x3;
            x3 = temp;
        }
        //now we know that x1 is the smallest
        if (x1 == Double.NEGATIVE_INFINITY)
            return logSumExp(x2, x3);
        return x1 + Math.log1p(Math.exp(x2 - x1) + Math.exp(x3 - x1));
    }

}
