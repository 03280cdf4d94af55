/*
 * One recorded entry: source tag, sequence number, message, severity, payload text, and epoch
 * milliseconds with the formatted clock time.
 */
package com.norvomex.base.test.data;

public class Event {

    public String tag;

    public int seq;

    public String info;

    public EventState state;

    public String data;

    public long timestamp;

    public String dateStr;

    public Event(String tag,int seq,String info,EventState state,String data,long timestamp,String dateStr) {

        this.tag = tag;
        this.seq = seq;
        this.info = info;
        this.state = state;
        this.data = data;
        this.timestamp = timestamp;
        this.dateStr = dateStr;

    }
}
