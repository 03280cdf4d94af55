/*
 * Callback through which the scheduler performs each AdAction it decides to execute.
 */
package com.norvomex.adstrategy.scheduler;

public interface AdActionExecutor {

    void execute(AdAction action);
}
