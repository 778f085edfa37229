package com.xd.xystudy.api;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor
{

    private static TaskExecutor instance = null;
    
    private ThreadPoolExecutor pool = null;

    private TaskExecutor()
    {
        
        // At most six threads, idle ones end after 30 seconds; further requests wait in the queue,
        // so every request runs and its listener is called.
        pool = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        
    }

    public static TaskExecutor getInstance()
    {
        if (instance == null)
        {
            instance = new TaskExecutor();
        }

        return instance;
    }

    private void execute(ApiRequest request)
    {
        pool.execute(request);
    }

    public void submit(ApiRequest request)
    {
        execute(request);
    }

}
