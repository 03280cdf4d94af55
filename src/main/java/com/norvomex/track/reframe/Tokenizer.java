/*
 * Tokenizer turns a boolean expression over named variables into a flat token list, using the
 * kinds in TokenType. Whitespace is dropped up front, and a cursor then walks the remaining
 * characters. The cursor is a field that is never reset, so each instance tokenizes its expression
 * only once.
 */
package com.norvomex.track.reframe;

import java.util.ArrayList;
import java.util.List;

public class Tokenizer {
    private String expression;
    private int pos = 0;

    public Tokenizer(String expression) {
        // Removing all whitespace means "a b" becomes the single variable "ab".
        this.expression = expression.replaceAll("\\s+", "");
    }

    /**
     * "a1&&!(b||c)" becomes VARIABLE a1, AND, NOT, LEFT_PAREN, VARIABLE b, OR, VARIABLE c,
     * RIGHT_PAREN. Parentheses are not checked for balance here.
     */
    public List<Token> tokenize() throws Exception {
        List<Token> tokens = new ArrayList<>();
        while (pos < expression.length()) {
            char ch = expression.charAt(pos);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, and a name may
            // start with a digit.
            if (Character.isLetterOrDigit(ch)) {
                StringBuilder sb = new StringBuilder();
                while (pos < expression.length() && Character.isLetterOrDigit(expression.charAt(pos))) {
                    sb.append(expression.charAt(pos));
                    pos++;
                }
                tokens.add(new Token(TokenType.VARIABLE, sb.toString()));
            } else if (ch == '(') {
                tokens.add(new Token(TokenType.LEFT_PAREN, "("));
                pos++;
            } else if (ch == ')') {
                tokens.add(new Token(TokenType.RIGHT_PAREN, ")"));
                pos++;
            } else if (ch == '&') {
                // A lone '&' at the end or before another character is rejected; only "&&" is
                // valid.
                if (pos + 1 < expression.length() && expression.charAt(pos + 1) == '&') {
                    tokens.add(new Token(TokenType.AND, "&&"));
                    pos += 2;
                } else {
                    throw new Exception("无效字符: " + ch);
                }
            } else if (ch == '|') {
                if (pos + 1 < expression.length() && expression.charAt(pos + 1) == '|') {
                    tokens.add(new Token(TokenType.OR, "||"));
                    pos += 2;
                } else {
                    throw new Exception("无效字符: " + ch);
                }
            } else if (ch == '!') {
                tokens.add(new Token(TokenType.NOT, "!"));
                pos++;
            } else {
                // Any other character, such as '_' or '-', aborts tokenizing with an exception.
                throw new Exception("无效字符: " + ch);
            }
        }
        return tokens;
    }
}
