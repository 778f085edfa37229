/*
 * On creation, shows a layout, turns on Logg's flags and file-size limit, then passes one test
 * message to five Logg methods.
 */
package com.seldenia.logger;

import android.app.Activity;
import android.os.Bundle;

import com.xd.xystudy.R;

public class MainActivity extends Activity {

    private String tag="MainActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.abc_action_bar_title_item);
	//启动控制
	//输出日志内容
	Logg.setDebug(true);
	Logg.setPrint(true);
	//设置保存日志
	Logg.setPrintFile(true);
	//设置文件保存大小
	Logg.setMaxLogFileLength(1024*1024*10);
	
	// These calls come after the setters, so the settings above are already made when the message
	// is passed.
	Logg.i(tag, "输出日志内容测试1");
	Logg.e(tag, "输出日志内容测试1");
	Logg.v(tag, "输出日志内容测试1");
	Logg.d(tag, "输出日志内容测试1");
	Logg.w(tag, "输出日志内容测试1");
    }

}
