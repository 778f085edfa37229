/*
 * Callback that receives a finished ApiRequest, which carries its own result fields.
 */
package com.xd.xystudy.api;

public interface TaskListener
{
    public void onTaskDone(ApiRequest response);
}
