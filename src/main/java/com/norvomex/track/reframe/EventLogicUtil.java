/*
 * Entry point for rule expressions: parseLogicalExpression runs the string through
 * Tokenizer.tokenize and then Parser.parseToPostfix, and evaluate delegates to Evaluator.evaluate.
 */
package com.norvomex.track.reframe;

import java.util.List;
import java.util.Map;

public final class EventLogicUtil {

    private EventLogicUtil(){

    }

    public static boolean evaluate(List<Token> postfix, Map<String, Boolean> params) throws Exception {
        return Evaluator.evaluate(postfix, params);
    }

    public static List<Token> parseLogicalExpression(String expr) throws Exception {
        Tokenizer tokenizer = new Tokenizer(expr);
        List<Token> tokens = tokenizer.tokenize();
        Parser parser = new Parser(tokens);
        return parser.parseToPostfix();
    }

}
