/*
 * Sets up process-wide state when the application starts and exposes it through static accessors.
 * onCreate stores the instance and application context, then initializes the user data cache,
 * installs the crash handler and sets the download directory. It then runs the logger, image
 * loader and network-type setup, in that order. Other classes reach the context through getContext
 * and read networkType as a shared static field, so both depend on onCreate having run first.
 */
package com.xd.xystudy;

import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.base.DeviceConfig;
import com.xd.xystudy.base.NetworkUtil;
import com.xd.xystudy.download.DownloadManager;
import com.xd.xystudy.exception.CrashHandler;
import com.xd.xystudy.timer.UserDataCache;
import com.seldenia.logger.Logg;

public class BootApp extends Application
{

    private static BootApp instance;
    private static Context appContext;

    /**
     * Written by initNetworkType during onCreate. It is 0 until then, and afterwards holds either
     * the value returned by NetworkUtil or 7 when no connection is reported.
     */
    public static int networkType = 0;

    public static BootApp getInstance()
    {
        return instance;
    }

    public static Context getContext()
    {
        // Filled lazily from instance if onCreate has not set it yet, so this still needs onCreate
        // to have assigned instance.
        if (appContext == null)
        {
            appContext = instance.getApplicationContext();
        }
        return appContext;
    }
    
    /**
     * Stores the TelephonyManager device ID in DeviceConfig.imei. ApiRequest.buildParams
     * reads that field first and calls this only while it is null.
     */
    public static String getImei()
    {
        DeviceConfig.imei = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        return DeviceConfig.imei;
    }


    public void initImageLoader(Context context)
    {

        // Loads run on ten low-priority threads, newest request first. Disk files are named by the
        // MD5 of their key, the disk cache is capped at 20971520 bytes (20 × 1024 × 1024), and the
        // memory cache is capped at 20 percent.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPriority(Thread.MIN_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCacheSizePercentage(20)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCache(new TotalSizeLimitedDiscCache(StorageUtils.getOwnCacheDirectory(context, "xd/img-cache"),20971520))// 20M
                .threadPoolSize(10)
                .build();
        
        ImageLoader.getInstance().init(config);
    }
    
    
    public void initLogger()
    {
        // 日志
        Logg.setDebug(false);
        Logg.setPrint(false); // 关闭控制台日志
        Logg.setPrintFile(false); // 是否将日志打印到文件
        Logg.setMaxLogFileLength(10 * 1024 * 1024); // 单个文件大小
        // Log files go into the log subfolder of the app directory, each up to 10 × 1024 × 1024
        // bytes.
        Logg.setLogFilePath(AppConstants.getAppDir() + "/log");

        Logg.i("BootApp", "log init success");
    }
    
    
    public void initNetworkType()
    {
        // Computed only when this method runs, so later connectivity changes leave networkType
        // unchanged until it is called again.
        if (NetworkUtil.isConnected(getContext()))
        {
            networkType = NetworkUtil.getNetworkType(getContext());
        }
        else
        {
            networkType = 7;
        }

        Logg.i("BootApp", "current network-type:" + networkType);
    }
    
    

    /**
     * Logs the crash and then kills the current process by its own pid.
     */
    public void exitOnCrash()
    {

        Logg.e("BootApp", "onFC");
        // terminate the app-process
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assigned before the init steps below, which call getContext and so need a non-null
        // context.
        instance = this;
        appContext = getApplicationContext();
        
        UserDataCache.init(appContext);
        // 未捕获异常处理
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        // The trailing slash makes DownloadManager receive a directory path that ends in a
        // separator.
        DownloadManager.setDownloadDir(AppConstants.getDownloadDir() + "/");
        
        // The logger is configured before the other init steps, so the log call in initNetworkType
        // uses these settings.
        initLogger();
        initImageLoader(appContext);
        initNetworkType();
        
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }
}
