/*
 * Performs arithmetic on non-negative integers held as strings of decimal digits, most significant
 * digit first. Strings are split into int digit arrays, added with carries and joined back into
 * strings. multiply is repeated addition and pow is repeated multiplication, so the cost grows
 * with the value of the second operand, not with its length. The static debug flag only turns on
 * console tracing.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;

final class DigitArithmetic {
    public static boolean debug = false;

    /**
     * Starts from "1" and multiplies by digits exponent times, so an exponent of zero or below
     * gives "1". The base becomes multiply's repeat count, so it must fit in an int. Example:
     * pow("2", 3) goes 1*2, 2*2, 4*2 and gives "8".
     */
    public static String pow(String digits ,int exponent)
    {
        String result = "1";
        if(debug)
         System.out.println("The operands of pow are " + digits + "  " + exponent);
        
        for(int i = 0;i < exponent;i++)
         {
          result = multiply( result  , digits);
        }
        return result;
    }
    
    public static String multiply(String operand1,String operand2)
    {
        if(debug)
         System.out.println("The operands for multiply are" + operand1+"  "+operand2);

        // operand2 must parse as an int, or NumberFormatException is thrown. A zero or negative
        // count skips the loop and leaves the single 0 digit, so the result is "0".
        int times = Integer.parseInt(operand2);
         int[] digits1 = parseDigits(operand1);
         int[] digits = parseDigits("0");
         // Example: multiply("12", "3") adds [1,2] to the accumulator three times, giving [1,2],
         // then [2,4], then [3,6], and returns "36".
         for(int i = 0; i < times; i++)
          {
              digits = addDigits(digits, digits1);
              // addDigits may overwrite its arguments, so each round starts from a fresh copy
              digits1 = parseDigits(operand1);
           }
         if(debug)
          System.out.println("The result of multiplying " + operand1+" * "+operand2 + " is "+ Arrays.toString(digits));
            String result1 = toDigitString(digits);

         return result1;   
    }
    
    
    /**
     * Each character must be a decimal digit, or Integer.parseInt throws NumberFormatException.
     * Leading zeros are kept as digits.
     */
    public static int[] parseDigits(String digits)
    {
        int[] result = new int[digits.length()];
        for(int i = 0; i < digits.length();i++)
           result[i] = Integer.parseInt(String.valueOf(digits.charAt(i)));
        return result;
    }

    // Adds two most-significant-first digit arrays; the longer array is reused for the result.
    public static int[] addDigits(int[] addend, int[] summand)
    {
        // When the lengths are equal, addend counts as the longer array, so addend is the array
        // that gets overwritten.
        int[] longDigits;
        int[] shortDigits;
        int longLimit, shortLimit;
        if(addend.length >= summand.length)
        {
            longLimit = addend.length-1;
            shortLimit = summand.length-1;
            longDigits = addend;
            shortDigits = summand;
        }
        else
        {
            longLimit = summand.length-1;
            shortLimit = addend.length-1;
            longDigits = summand;
            shortDigits = addend;
        }

        int shortIndex = shortLimit;
        int addDigit;

        int carry = 0;
        // result aliases the caller's longer array, so that array is changed in place and is
        // itself returned unless a final carry forces a new array.
        int[] result = longDigits;

        String placeResult;
        // Walks from the least significant place leftward. Once the shorter array runs out
        // (shortIndex below 0), only the carry is added.
        for(int place = longLimit; place >= 0; place--)
        {
            if(shortIndex >= 0)
            {
                addDigit = longDigits[place] + shortDigits[shortIndex] + carry;
            }
            else if(carry > 0)
            {
                addDigit = longDigits[place] + carry;
            }
            else
            {
                addDigit = longDigits[place];
            }
            carry = 0;
            placeResult = Integer.toString(addDigit);
            // A two-character sum means 10 or more. For example, 7+8+1=16 stores 6 and carries 1.
            // With digits from parseDigits the sum is at most 19, so the carry is 0 or 1.
            if(placeResult.length() > 1)
            {
                result[place] = addDigit % 10;
                carry = addDigit / 10;
            }
            else
            {
                result[place] = addDigit;
            }
            shortIndex--;
        }
        // A carry out of the top place needs one more leading digit. [9,9]+[1] leaves [0,0] with
        // carry 1 and becomes [1,0,0].
        if(carry != 0)
        {
            int[] longerResult = new int[result.length+1];
            longerResult[0] = carry;
            for(int copyIndex=1; copyIndex<longerResult.length; copyIndex++)
            {
                longerResult[copyIndex] = result[copyIndex-1];
            }
            result = longerResult;
        }
        return result;
    }

    public static String toDigitString(int[] digits)
    {
        StringBuffer stringDigits = new StringBuffer();
        for(int digit=0; digit<digits.length; digit++)
        {
            stringDigits.append(digits[digit]);
        }
        return stringDigits.toString();
    }
    /**
     * Both strings are parsed into new arrays, so the in-place reuse inside addDigits never
     * touches caller data. Example: add("95", "7") gives 5+7=12 (write 2, carry 1), then 9+1=10
     * (write 0, carry 1), then "102".
     */
    public static String add(String digits1, String digits2)
    {
        return toDigitString(addDigits(parseDigits(digits1), parseDigits(digits2)));

    }


}
