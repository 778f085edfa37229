package com.xd.xystudy.api;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor
{

    private static TaskExecutor instance = null;
    
    private ThreadPoolExecutor pool = null;

    private TaskExecutor()
    {
        
        // Two core threads, at most six, and a queue of two. With six running and two waiting,
        // DiscardPolicy drops further requests, so their listener is never called.
        pool = new ThreadPoolExecutor(2, 6, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2), new ThreadPoolExecutor.DiscardPolicy());
        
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
