/*
 * Evaluates a postfix token list against a map from variable name to boolean using one stack. It
 * throws on undefined variables, missing operands, unknown tokens, or a stack not left with
 * exactly one value.
 */
package com.norvomex.track.reframe;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public final class Evaluator {

    private Evaluator(){

    }

    public static boolean evaluate(List<Token> postfix, Map<String, Boolean> params) throws Exception {
        Stack<Boolean> stack = new Stack<>();
        for (Token token : postfix){
            switch (token.getType()){
                case VARIABLE:
                    String variable = token.getValue();
                    if (!params.containsKey(variable)){
                        throw new Exception("变量未定义: "+variable);
                    }
                    stack.push(params.get(variable));
                    break;
                case AND:
                    if (stack.size() < 2){
                        throw new Exception("AND操作数不足");
                    }
                    // The first pop is the right operand, which does not change AND or OR. For 1 2
                    // AND 3 OR with 1=true, 2=false, 3=true, the stack goes T F, then F, then F T,
                    // then T.
                    boolean b1 = stack.pop();
                    boolean b2 = stack.pop();
                    stack.push(b1 && b2);
                    break;
                case OR:
                    if (stack.size() < 2){
                        throw new Exception("OR操作数不足");
                    }
                    boolean b3 = stack.pop();
                    boolean b4 = stack.pop();
                    stack.push(b3 || b4);
                    break;
                case NOT:
                    if (stack.isEmpty()){
                        throw new Exception("NOT操作数不足");
                    }
                    boolean b5 = stack.pop();
                    stack.push(!b5);
                    break;
                default:
                    throw new Exception("无效的标记类型");
            }
        }

        // An empty list leaves zero values and "1 2" leaves two, so both throw here.
        if (stack.size() != 1){
            throw new Exception("表达式无效");
        }

        return stack.pop();
    }
}
