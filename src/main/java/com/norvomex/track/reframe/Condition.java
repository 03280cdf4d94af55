/*
 * Holds one parsed trigger rule: a logical expression in postfix form over numbered
 * sub-conditions, plus firing options. parse validates the JSON and builds the rule. isMeet
 * evaluates every sub-condition against an incoming event and combines their results through the
 * expression. It then uses counters and flags kept in LocalStorage to decide whether the rule
 * fires, and returns a Result. Firing resets the sub-conditions through clear().
 */
package com.norvomex.track.reframe;

import com.norvomex.base.local.LocalStorage;

import java.io.InvalidObjectException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Condition {


    private String eventName;
    private List<Token> postfix;
    private boolean repeat;
    private List<Integer> countArray;
    private List<SubCondition> subConditions;

    private Condition(){
    }

    /**
     * Throws InvalidParameterException when "expr" is missing or parses to nothing, or when
     * "params" is missing or empty. "repeat" defaults to false and "count" is optional.
     */
    public static Condition parse(String eventName, JSONObject jsonObject) throws Exception {
        Condition condition = new Condition();
        condition.eventName = eventName;
        if (!jsonObject.has("expr")){
            throw new InvalidParameterException(eventName + "-->未配置规则表达式!!!");
        }
        condition.postfix = EventLogicUtil.parseLogicalExpression(jsonObject.optString("expr"));

        if (condition.postfix == null || condition.postfix.isEmpty()){
            throw new InvalidParameterException(eventName + "-->规则表达式解析失败!!!");
        }


        condition.repeat = jsonObject.optBoolean("repeat", false);

        if (jsonObject.has("count")) {
            JSONArray jsonArray = jsonObject.getJSONArray("count");
            // An empty count array leaves countArray null, so the rule uses the repeat or one-shot
            // path instead.
            if (jsonArray.length() > 0) {
                condition.countArray = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    condition.countArray.add(jsonArray.getInt(i));
                }
            }
        }

        if (!jsonObject.has("params")){
            throw new InvalidParameterException(eventName + "-->未配置规则条件!!!");
        }

        JSONArray params = jsonObject.getJSONArray("params");

        if (params.length() <= 0 ){
            throw new InvalidParameterException(eventName + "-->未配置规则条件!!!");
        }
        condition.subConditions = new ArrayList<>();
        for (int i = 0; i < params.length(); i++) {
            // Each sub-condition gets its 1-based position i + 1, so the first params entry pairs
            // with expression variable 1.
            SubCondition sub = SubCondition.parse(eventName, i + 1, params.optString(i));
            condition.subConditions.add(sub);
        }
        return condition;
    }

    public void clearSubConditionStatus(){
        try {
            if (subConditions != null) {
                for (SubCondition sub : subConditions) {
                    sub.clear();
                }
            }
        }catch (Exception ex){}
    }

    /**
     * eventName is the incoming event handed to the sub-conditions, while this.eventName is the
     * rule's own name, used for storage keys and for the returned Result.
     */
    public Result isMeet(String eventName, Map<String, Object> allParams) throws Exception {
        if (postfix == null || postfix.isEmpty()){
            throw new InvalidObjectException(this.eventName+"-->无效逻辑表达");
        }
        Map<String, Boolean> params = new HashMap<>();
        double realValue = 0;
        if (subConditions != null){
            // Every sub-condition is evaluated even when the outcome is already decided. Each
            // result is keyed by its index as a string to match the expression's variables.
            for (SubCondition sub: subConditions){
                boolean result = sub.isMeet(eventName, allParams);
                realValue = sub.realValue();
                params.put(String.valueOf(sub.getIndex()), result);
            }
        }
        boolean isMeet = EventLogicUtil.evaluate(postfix, params);
        if (isMeet){
            if (countArray != null){
                String countEvKey = "ev_" + this.eventName + "_count";
                // The counter under ev_<name>_count grows on every match. With count [1, 3], the
                // first match fires <name>_1, the second clears and fires nothing, and the third
                // fires <name>_3.
                int count = LocalStorage.Instance.decodeInt(countEvKey,0);
                count ++;
                LocalStorage.Instance.encodeInt(countEvKey, count);
                for (Integer index: countArray){
                    if (index == count){
                        String ckey = this.eventName +"_"+index;
                        boolean cacheState = LocalStorage.Instance.decodeBoolean(ckey, false);
                        // When a flag is already stored for this count, the method returns without
                        // clearing the sub-condition status.
                        if (cacheState){
                            //单次周期内缓存过一次的不再触发
                            return  new Result(false, null, realValue);
                        }else {
                            LocalStorage.Instance.encodeBoolean(ckey, true);
                            clearSubConditionStatus();
                            return new Result(true, ckey, realValue);
                        }
                    }
                }
                clearSubConditionStatus();
                return new Result(false, null, realValue);
            }
            // The count path always returns first, so repeat applies only when no count array was
            // given; a repeating rule fires on every match.
            if (repeat){
                clearSubConditionStatus();
                return new Result(true, this.eventName, realValue);
            }
            String key = "ev_" + this.eventName;
            // Without count or repeat the rule fires once; the stored ev_<name> flag then blocks
            // it for as long as the flag stays in storage.
            boolean cacheState = LocalStorage.Instance.decodeBoolean(key, false);
            if (cacheState){
                //单次周期内缓存过一次的不再触发
                return new Result(false, null, realValue);
            }else {
                LocalStorage.Instance.encodeBoolean(key, true);
                clearSubConditionStatus();
                return new Result(true, this.eventName, realValue);
            }
        }else {
            // On no match the sub-condition status is not cleared.
            return new Result(false, null, realValue);
        }
    }
}
