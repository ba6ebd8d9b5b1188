package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.ParsingUtils;
import com.nordedex.plugins.batchRename.parsing.SyntaxException;

import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import unnamed.Function;

/**
 * Parses an infix expression. Expressions passed in to this should evaluate to strings.
 */
public class InfixParser extends Parser<String> {

    private TermParser parser;

    /**
     * This dummy token marks the position of a left parenthesis on the operator stack.
     */
    private static Object marker = new Object();


    /**
     * Higher precedence binds tighter, so * and / (10) apply before + and - (5).
     */
    private enum Operator  {
        ADD(ParsingUtils.addFunction, 5, '+'),
        MINUS(ParsingUtils.subtractFunction, 5, '-'),
        TIMES(ParsingUtils.multiplyFunction, 10, '*'),
        DIVIDE(ParsingUtils.divideFunction, 10, '/');

        private Function<?> operator;
        private int precedence;
        private char character;

        Operator(Function<?> operator, int precedence, char character) {
            this.operator = operator;
            this.precedence = precedence;
            this.character = character;
        }

        public Function<?> getFunction() {
            return operator;
        }
        public int getPrecedence() {
            return precedence;
        }

        public char getCharacter() {
            return character;
        }

        @Override
        public String toString() {
            return "" + character;
        }
    }

    /**
     * Keeps each value's source position so that errors can point back into the text.
     */
    private static class Token {
        /**
         * A string operand, an {@link Operator} or the parenthesis marker.
         */
        public final Object value;
        public final int position;

        public Token(Object value, int position) {
            this.value = value;
            this.position = position;
        }

        @Override
        public String toString() {
            return "[" + value.toString() + ", " + position + "]";
        }
    }

    /**
     * @param parser A parser to use for parsing out operands in an infix expression.
     */
    public InfixParser(TermParser parser) {
        this.parser = parser;
    }

    /**
     * Parses the supplied cursor as an infix expression.
     *
     * @param source The cursor to parse
     * @return the value of the expression as a string.
     * @throws ParsingFailedException If parsing fails in any way. An operand that fails to parse is rolled back
     * on the cursor.
     */
    public String parse(TextCursor source) throws ParsingFailedException {

        // Shunting-yard: operands go straight to the output queue in postfix order, while
        // operators and '(' markers wait on the stack until precedence or a ')' releases them.
        Queue<Token> queue = new LinkedList<Token>();
        Stack<Token> stack = new Stack<Token>();

        char startChar = source.peek();
        ParsingFailedException lastFailure = null;
        // One-element arrays so that handleOperator can update the counts in place.
        int[] operatorCount = {0};
        int[] operandCount = {0};

        int c;
        while(true) {
            ParsingUtils.skipWhitespace(source);
            int position = source.position();

            c = source.read();
            if (c == -1) break;

            if (handleOperator((char)c, position, queue, stack, operatorCount, operandCount)) {
                continue;
            } else if (c == '(') {
                stack.push(new Token(marker, position));
            } else if (c == ')') {
                // Moves every operator since the matching '(' to the output. A null result means
                // there was no '(' to match.
                Token lastMark = popUntilMarker(queue, stack);
                if (lastMark == null) {
                    throw new SyntaxException("Mismatched parentheses - too many right parentheses", position);
                }
            } else {
                // Pushes the character back so the term parser sees it. The mark lets a failed
                // term restore the cursor to where the operand began.
                source.unread();
                source.mark();
                try {
                    String value = parser.parse(source);
                    queue.offer(new Token(value, position));
                    operandCount[0]++;
                    source.commit();
                } catch (ParsingFailedException e) {
                    source.rollback();
                    lastFailure = e;
                    // An operand that fails to parse ends the expression and leaves the cursor on
                    // it. This is how the expression stops before a closing '}'.
                    break;
                }
            }
        }


        if (queue.isEmpty()) {
            if (c == -1) {
                throw new SyntaxException("Unable to parse an infix expression - couldn't get anything to parse, because the end of the source was encountered.", startChar);
            } else {
                if (lastFailure != null) {
                    throw lastFailure;
                } else {
                    throw new SyntaxException("Unable to parse an infix expression - nothing valid was encountered.", startChar);
                }
            }
        }

        // Binary operators need one more operand than operators, e.g. 1+2 has 2 operands and 1
        // operator.
        if (operatorCount[0] >= operandCount[0]) {
            throw new SyntaxException("Did not expect an operator here", stack.peek().position);
        }

        Token lastMark;
        // Flushes the remaining operators. A marker still on the stack means a '(' was never
        // closed.
        if ((lastMark = popUntilMarker(queue, stack)) != null) {
            throw new SyntaxException("Mismatched parentheses - too many left parentheses", lastMark.position);
        }

        return evaluatePostfix(queue) + "";
    }

    /**
     * Evaluates the postfix queue with a value stack. For example, 1+2*3 arrives as 1 2 3 * + and
     * gives "7".
     */
    private static Object evaluatePostfix(Queue<Token> postfix) throws ParsingFailedException {
        Stack<Token> stack = new Stack<Token>();
        while (!postfix.isEmpty()) {
            Token token = postfix.remove();
            if (token.value instanceof String) {
                stack.push(token);
            } else if (token.value instanceof Operator) {
                Token right;
                try {
                    // The right operand is on top, so it pops first: for 8 2 - the right operand
                    // is 2 and the left is 8.
                    right = stack.pop();
                } catch (EmptyStackException e) {
                    throw new SyntaxException("Missing right argument near operator '" + token.value + "'", token.position);
                }

                Token left;
                try {
                    left = stack.pop();
                } catch (EmptyStackException e) {
                    throw new SyntaxException("Missing left argument near operator '" + token.value + "'", token.position);
                }

                for (Token c : new Token[] {left, right}) {
                    if (c.value instanceof Operator) {
                        throw new ParsingFailedException("Did not expect operator here", c.position);
                    }
                }
                if (token.value instanceof Operator) {
                    Function function = ((Operator)token.value).getFunction();
                    try {
                        // Each operand is checked with the function's argument parser before the
                        // function is applied, so a mismatch is reported at the operator's
                        // position.
                        function.argumentParsers()[0].parse(new TextCursor((String)left.value));
                    } catch (ParsingFailedException e) {
                        throw new SemanticsException("Left type incorrect for this operator. Expected " + function.argumentParsers()[0], token.position);
                    }


                    try {
                        function.argumentParsers()[1].parse(new TextCursor((String) right.value));
                    } catch (ParsingFailedException e) {
                        throw new SemanticsException("Right type incorrect for this operator. Expected " + function.argumentParsers()[1], token.position);
                    }



                    // The result goes back on the stack as text so that it can feed the next
                    // operator.
                    stack.push(new Token(function.apply((String)left.value, (String)right.value) + "", token.position));
                } else {
                    throw new SyntaxException("Expected operator here", token.position);
                }
            }
        }
        // The single value left is the result. An expression with no operators returns its operand
        // unchanged.
        return stack.pop().value;
    }



    /**
     * Returns whether a character c is an operator of any kind.
     * If it is then it will determine what to do with it based on typical rules of associativity and precedence.
     */
    public static boolean handleOperator(char c, int position, Queue<Token> queue, Stack<Token> stack, int[] operatorCount, int[] operandCount) throws ParsingFailedException {
        for (Operator op : Operator.values()) {
            if (c == op.getCharacter()) {
                // Each operator must be outnumbered by the operands read so far. This rejects two
                // operators in a row and a leading sign, so -3 fails here.
                if (operandCount[0] <= operatorCount[0]) {
                    throw new SyntaxException("Expected value not operator here", position);
                }
                operatorCount[0]++;
                // Stops at a '(' marker, because the marker's value is not an Operator.
                while (!stack.isEmpty() && stack.peek().value instanceof Operator && ((Operator)stack.peek().value).getPrecedence() >= op.getPrecedence()) {
                    queue.offer(stack.pop());
                }
                stack.push(new Token(op, position));
                return true;
            }
        }
        return false;
    }

    /**
     * Attempts to pop tokens from a stack until a marker token is found.
     * Popped tokens are added to the queue. The marker token is also removed from the stack,
     * but not added to the queue.
     *
     * @return The marker popped if it was found and removed, or <code>null</code> if no marker token was found.
     */
    private static Token popUntilMarker(Queue<Token> queue, Stack<Token> stack) {

        while (!stack.isEmpty()) {
            Token popped = stack.pop();
            // Identity check: every '(' uses the one shared marker object.
            if (popped.value == marker) {
                return popped;
            } else {
                queue.offer(popped);
            }
        }
        return null;
    }
}
