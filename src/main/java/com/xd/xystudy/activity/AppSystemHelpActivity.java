/*
 * Lists help questions fetched by a HelpListTask and opens the answer screen for the tapped
 * question. initViews submits the task with resultCode MSG_SYSTEM_HELP. The result arrives through
 * deliverResult, which wraps the response in a Message and posts it to an ActivityHandler, so
 * handleMessage2 updates the views on the main thread. The loading controller shows a success,
 * no-data or failure state, and its reload callback submits the same task again. helpItems is the
 * shared list behind both the adapter and the click handler.
 */
package com.xd.xystudy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.AppSystemHelp;
import com.xd.xystudy.task.HelpListTask;
import com.xd.xystudy.ui.component.LoadingController;
import com.xd.xystudy.ui.component.LoadingController.OnReloadListener;
import com.xd.xystudy.ui.component.TitleBar;
import com.xd.xystudy.ui.component.TitleBar.TitleBarStyle;

import java.util.ArrayList;

public class AppSystemHelpActivity extends BaseActivity
{
    private LoadingController loadingView;
    private ListView listView;
    /**
     * Backing list for HelpAdapter and for item clicks; a row position in the list view is an
     * index into this list.
     */
    private ArrayList<AppSystemHelp> helpItems = new ArrayList<AppSystemHelp>();
    
    /**
     * Created in initViews before the first task is submitted, so it exists by the time
     * deliverResult runs.
     */
    private ActivityHandler<AppSystemHelpActivity> handler;
    
    private void initViews()
    {
        handler = new ActivityHandler<AppSystemHelpActivity>(this);
        
        listView = (ListView) findViewById(R.id.item_list);
        listView.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(AppSystemHelpActivity.this, AppSystemHelpAnswerActivity.class);
                // The item is passed under the key "help", the same key
                // AppSystemHelpAnswerActivity reads it back with.
                intent.putExtra("help", helpItems.get(position));
                startActivity(intent);
            }
        });
        
        loadingView = (LoadingController) findViewById(R.id.item_loading);
        loadingView.setOnReloadListener(new OnReloadListener(){
            @Override
            public void onReload()
            {
                HelpListTask helpListTask = new HelpListTask(AppSystemHelpActivity.this);
                // Tags the request; handleMessage2 matches the same constant through msg.what.
                helpListTask.resultCode = AppConstants.MSG_SYSTEM_HELP;
                helpListTask.submit();
            }
        });
        
        TitleBar titleBar = (TitleBar) findViewById(R.id.system_help_titlebar);
        titleBar.setDisplayName("系统帮助", TitleBarStyle.back, new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        HelpListTask helpListTask = new HelpListTask(this);
        helpListTask.resultCode = AppConstants.MSG_SYSTEM_HELP;
        helpListTask.submit();
    }

    @Override
    protected void deliverResult(ApiRequest response)
    {
        // Runs on the thread that finished the request; posting through the handler moves the view
        // updates onto the main thread.
        Message msg = new Message();
        msg.what = AppConstants.MSG_SYSTEM_HELP;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    @Override
    void handleMessage2(BaseActivity activity, Message msg)
    {
        super.handleMessage2(activity, msg);
        if(msg.what == AppConstants.MSG_SYSTEM_HELP)
        {
            ApiRequest response = (ApiRequest) msg.obj;
    
            if (response.success)
            {
                // response.items is cast to a list of AppSystemHelp, and its entries are appended
                // to whatever helpItems already holds.
                helpItems.addAll((ArrayList<AppSystemHelp>) response.items);
                // An empty result shows the no-data state and sets no adapter.
                if (helpItems.size() > 0)
                {
                    loadingView.success();
                    HelpAdapter adapter = new HelpAdapter();
                    listView.setAdapter(adapter);
                }
                else
                {
                    loadingView.noData("暂无帮助信息");
                }
            }
            else
            {
                // Any unsuccessful response shows the failure state, and tapping it calls
                // onReload.
                loadingView.fail("帮助信息加载失败,点击重试");
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_help);
        
        initViews();
    }

    /**
     * Reads helpItems directly. getItemId returns 0 for every row, and getView inflates a new row
     * on each call and sets only the question text.
     */
    class HelpAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return helpItems.size();
        }
        

        @Override
        public Object getItem(int position)
        {
            return helpItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = LinearLayout.inflate(AppSystemHelpActivity.this, R.layout.adapter_sysyem_help_item, null);
            TextView questionTitle = (TextView) view.findViewById(R.id.item_question);
            questionTitle.setText(helpItems.get(position).question);
            return view;
        }
        
    }
}
