/*
 * Base class for background API requests. submit hands the request to the shared TaskExecutor,
 * which runs it as a Runnable on a pool thread. The fields success, items, errorNum and errorInfo
 * carry the outcome, and listeners such as BaseActivity read it back from the same object.
 * buildParams supplies the version, device id and session token that every request body shares.
 */
package com.xd.xystudy.api;

import com.xd.xystudy.BootApp;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.base.DeviceConfig;
import com.xd.xystudy.timer.VersionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest implements Runnable
{

    /**
     * Stays -1 until a caller sets it; AppSystemHelpActivity sets it to the message code it
     * expects back.
     */
    public int resultCode = -1;
    public TaskListener listener = null;
    public boolean success = false;
    public Object params = null;
    public Object items = null;
    public int errorNum = 0;
    public String errorInfo;
    
    
    public ApiRequest(TaskListener listener)
    {
        this.listener = listener;
    }
    
    
    public void submit()
    {
        TaskExecutor.getInstance().submit(this);
    }
    
    
    protected JSONObject buildParams() throws JSONException
    {
        JSONObject job = new JSONObject();
        job.put("version", VersionUtils.getVersionName());
        // Prefers the cached DeviceConfig.imei and only queries TelephonyManager while it
        // is null.
        job.put("imei", DeviceConfig.imei == null ? BootApp.getImei() : DeviceConfig.imei);
        job.put("token", AppConstants.sessionToken);
        return job;
    }

}
