/*
 * Pairs a TokenType with the text it was read from; both are fixed at construction and only read
 * afterwards.
 */
package com.norvomex.track.reframe;

public class Token {
    private final TokenType type;
    private final String value;

    public Token(TokenType type, String value) {
        this.type = type;
        this.value = value;
    }

    public TokenType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
