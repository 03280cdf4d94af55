/*
 * Converts an infix token list to postfix order with an operator stack, the shunting-yard method.
 * NOT binds tightest, then AND, then OR, and parentheses group. Unbalanced parentheses or an
 * unexpected token type throw.
 */
package com.norvomex.track.reframe;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Parser {
    private List<Token> tokens;

    public Parser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * LEFT_PAREN falls to 0, so no operator is ever popped past an open parenthesis.
     */
    private int getPrecedence(Token token) {
        switch (token.getType()) {
            case AND:
                return 2;
            case OR:
                return 1;
            case NOT:
                return 3;
            default:
                return 0;
        }
    }

    public List<Token> parseToPostfix() throws Exception {
        List<Token> postfix = new ArrayList<>();
        Stack<Token> stack = new Stack<>();

        for (Token token : tokens) {
            switch (token.getType()) {
                case VARIABLE:
                    postfix.add(token);
                    break;
                case LEFT_PAREN:
                    stack.push(token);
                    break;
                // Operators back to the matching left parenthesis are emitted, then that
                // parenthesis is dropped; a right parenthesis with no left one throws.
                case RIGHT_PAREN:
                    while (!stack.isEmpty() && stack.peek().getType() != TokenType.LEFT_PAREN) {
                        postfix.add(stack.pop());
                    }
                    if (stack.isEmpty()) {
                        throw new Exception("括号不匹配");
                    }
                    stack.pop(); // 移除左括号
                    break;
                case AND:
                case OR:
                case NOT:
                    // Using >= pops operators of equal precedence first, so AND and OR are
                    // left-associative. For example, 1 AND 2 OR 3 becomes 1 2 AND 3 OR. NOT comes
                    // before its operand, so it pops nothing: NOT NOT 1 becomes 1 NOT NOT.
                    while (!stack.isEmpty() && token.getType() != TokenType.NOT
                            && getPrecedence(stack.peek()) >= getPrecedence(token)) {
                        postfix.add(stack.pop());
                    }
                    // A pending NOT is popped by the next AND or OR because 3 >= 2, so NOT 1 AND 2
                    // becomes 1 NOT 2 AND.
                    stack.push(token);
                    break;
                default:
                    throw new Exception("意外的标记: " + token.getType());
            }
        }

        // Leftover operators are emitted top first; a left parenthesis still here means one was
        // never closed.
        while (!stack.isEmpty()) {
            Token token = stack.pop();
            if (token.getType() == TokenType.LEFT_PAREN) {
                throw new Exception("括号不匹配");
            }
            postfix.add(token);
        }

        return postfix;
    }
}
