/*
 * Shows one help entry: it reads the AppSystemHelp passed under the "help" extra, puts its answer
 * in the body text and uses its question as the title. The title bar's back button finishes the
 * activity. The screen submits no request, so deliverResult does nothing.
 */
package com.xd.xystudy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.bean.AppSystemHelp;
import com.xd.xystudy.ui.component.TitleBar;
import com.xd.xystudy.ui.component.TitleBar.TitleBarStyle;

public class AppSystemHelpAnswerActivity extends BaseActivity
{
    @Override
    protected void deliverResult(ApiRequest response)
    {

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_help_answer);
        
        Intent intent = getIntent();
        // Needs the starting intent to carry "help", as AppSystemHelpActivity provides; without
        // it, help is null and the lines below cannot read its fields.
        AppSystemHelp help = (AppSystemHelp) intent.getSerializableExtra("help");
        TextView answer = (TextView) findViewById(R.id.answer);
        answer.setText(help.answer);
        
        TitleBar titleBar = (TitleBar) findViewById(R.id.system_help_titlebar);
        titleBar.setDisplayName(help.question, TitleBarStyle.back, new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
