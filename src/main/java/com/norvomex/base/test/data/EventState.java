/*
 * Severity of a recorded event; any ERROR makes TestManager's error flag permanent.
 */
package com.norvomex.base.test.data;

//事件状态
public enum EventState {
    NORMAL, WARNING, ERROR;
}
