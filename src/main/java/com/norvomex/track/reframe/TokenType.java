/*
 * Kinds of token that Tokenizer emits for boolean condition expressions.
 */
package com.norvomex.track.reframe;

public enum TokenType {
    VARIABLE, LEFT_PAREN, RIGHT_PAREN, AND, OR, NOT
}
