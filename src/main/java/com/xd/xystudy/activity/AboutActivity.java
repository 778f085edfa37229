/*
 * Shows a fixed about screen: a title bar whose back button closes the activity, and a text line
 * with the current version name from VersionUtils. The screen submits no request, so deliverResult
 * is left empty.
 */
package com.xd.xystudy.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.timer.VersionUtils;
import com.xd.xystudy.ui.component.TitleBar;
import com.xd.xystudy.ui.component.TitleBar.TitleBarStyle;

public class AboutActivity extends BaseActivity
{

    @Override
    protected void deliverResult(ApiRequest response)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TitleBar titleBar = (TitleBar) findViewById(R.id.about_titlebar);
        titleBar.setDisplayName("关于我们", TitleBarStyle.back, new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        TextView versionTextView = (TextView) findViewById(R.id.about_version);
        // The version name replaces the %s placeholder, so version "1.2" appears right after the
        // fixed label text.
        versionTextView.setText(String.format("当前版本%s", VersionUtils.getVersionName()));
    }
    
}
