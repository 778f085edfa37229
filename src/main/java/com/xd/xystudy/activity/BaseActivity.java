/*
 * Base class for activities that receive ApiRequest results. onTaskDone forwards a result to the
 * subclass's deliverResult only while the activity has not been destroyed. ActivityHandler
 * dispatches messages to handleMessage2, which subclasses override. onCreate records the screen
 * density and size into DeviceConfig for other code to read.
 */
package com.xd.xystudy.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.base.DeviceConfig;
import com.xd.xystudy.base.WeakHandler;

public abstract class BaseActivity extends FragmentActivity implements TaskListener
{
    
    public DisplayImageOptions imageOptions;
    /**
     * Set in onDestroy; any result that arrives later is dropped by onTaskDone.
     */
    private boolean destroyed = false;

    
    protected void initDisplayMetrics()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DeviceConfig.density = metrics.density;
        DeviceConfig.screenHeight = metrics.heightPixels;
        DeviceConfig.screenWidth = metrics.widthPixels;
    }
    

    protected abstract void deliverResult(ApiRequest response);
    
    
    @Override
    public void onTaskDone(ApiRequest response)
    {
        if (!destroyed)
        {
            deliverResult(response);
        }
    }
    
    
    /**
     * Does nothing by default; subclasses override it and still call super first.
     */
    void handleMessage2(BaseActivity activity, Message msg){}
    
    
    /**
     * Casts the target given by WeakHandler to BaseActivity, so T must be a BaseActivity type or
     * the cast throws.
     */
    static class ActivityHandler<T> extends WeakHandler<T>
    {
        public ActivityHandler(T t)
        {
            super(t);
        }

        @Override
        protected void onMessageReceived(T t, Message msg)
        {
            BaseActivity activity = (BaseActivity) t;
            activity.handleMessage2(activity, msg);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initDisplayMetrics();
    }
    
    
    @Override
    protected void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
