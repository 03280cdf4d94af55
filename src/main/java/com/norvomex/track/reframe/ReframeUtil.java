/*
 * Keeps the list of parsed trigger rules and runs them. setup appends one Condition per key of a
 * JSON object, logging and skipping entries that fail to parse. check passes each incoming event
 * through every rule in setup order and collects the results that fired. clear resets the
 * sub-condition status of every rule.
 */
package com.norvomex.track.reframe;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReframeUtil {
    private static final String TAG = "reframe";
    private final List<Condition> conditions;
    private static ReframeUtil instance = null;

    private ReframeUtil(){
        conditions = new ArrayList<>();
    }

    public static ReframeUtil getInstance() {
        if (instance == null){
            instance = new ReframeUtil();
        }
        return instance;
    }

    /**
     * A rule that throws is logged and skipped so the rest still run. Only results with state true
     * and a non-empty eventName are returned, and an empty list means nothing fired.
     */
    public List<Result> check(String eventName, Map<String, Object> values) {
        List<Result> events = new ArrayList<>();
        try {
            for (Condition condition: conditions){
                try {
                    Result result = condition.isMeet(eventName, values);
                    if (result.state){
                        if (result.eventName != null && !result.eventName.isEmpty()){
                            events.add(result);
                        }
                    }
                }catch (Exception ex){
                    String msg = "check reframe event for:"+eventName +" :"+ex.getMessage();
                    Log.i(TAG, msg);
                }
            }
        }catch (Exception ex){}

        return events;
    }

    /**
     * Each rule is cleared inside its own try, so one failing rule does not stop the others.
     */
    public void clear(){
        try {
            for (Condition condition: conditions){
                try {
                    condition.clearSubConditionStatus();
                }catch (Exception ex){}
            }
        }catch (Exception ex){}
    }
    /**
     * Rules are only ever appended, so calling setup twice with the same JSON adds each rule
     * twice.
     */
    public void setup(JSONObject eventJson){
        try {
            Iterator<String> keys = eventJson.keys();
            while (keys.hasNext()){
                try{
                    String eventName = keys.next();
                    JSONObject event = eventJson.getJSONObject(eventName);
                    Condition condition = Condition.parse(eventName, event);
                    conditions.add(condition);
                }catch (Exception ex){
                    Log.e(TAG, "format err:"+ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }catch (Exception ex){
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }
}
