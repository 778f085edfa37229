/*
 * Pages through attendance records: loadPage submits a QueryAttendanceTask for the current student
 * and page, the result returns through deliverResult as a message tagged SEQ_19, and
 * handleMessage2 appends each record as a formatted line to the list backing the adapter. pageNo
 * advances only on success, so a retry after failure asks for the same page. The load-more button
 * and LoadingController together show whether more pages, no data or an error apply.
 */
package com.xd.xystudy.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.TrainDetailDto;
import com.xd.xystudy.task.QueryAttendanceTask;
import com.xd.xystudy.ui.component.LoadingController;
import com.xd.xystudy.ui.component.TitleBar;

import java.util.ArrayList;

/**
 * 学习记录:按页查询出勤情况(S003),点击加载更多取下一页
 */
public class TrainDetailActivity extends BaseActivity {

	private static final int PAGE_SIZE = 10;

	private ActivityHandler<TrainDetailActivity> messageHandler;
	private LoadingController loadingView;
	private View moreButton;
	private ArrayAdapter<String> adapter;
	private ArrayList<String> lines = new ArrayList<>();
	private int pageNo = 1;

	private void loadPage() {
		QueryAttendanceTask task = new QueryAttendanceTask(this);
		task.resultCode = AppConstants.SEQ_19;
		QueryAttendanceTask.AttendanceParams params = new QueryAttendanceTask.AttendanceParams();
		params.registerId = AppConstants.student.registerId;
		params.pageNo = pageNo;
		params.pageSize = PAGE_SIZE;
		task.params = params;
		task.submit();
	}

	@Override
	protected void deliverResult(ApiRequest request) {
		// Results go through messageHandler with the request's resultCode as what, so all handling
		// happens in handleMessage2.
		Message msg = new Message();
		msg.what = request.resultCode;
		msg.obj = request;
		messageHandler.sendMessage(msg);
	}

	@Override
	void handleMessage2(BaseActivity context, Message msg) {
		super.handleMessage2(context, msg);
		if (msg.what != AppConstants.SEQ_19) {
			return;
		}
		ApiRequest request = (ApiRequest) msg.obj;
		if (request.success) {
			ArrayList<TrainDetailDto> page = (ArrayList<TrainDetailDto>) request.items;
			for (TrainDetailDto d : page) {
				lines.add(String.format("%s  %s\n签到:%s\n签退:%s\n学时:%s", d.belongStage, d.belongClass,
						d.signInTime, d.signOutTime, d.classHour));
			}
			pageNo++;
			// A full page means there may be more.
			moreButton.setVisibility(page.size() == PAGE_SIZE ? View.VISIBLE : View.GONE);
			// lines holds every page loaded so far, so empty here means the first page returned
			// nothing; a later empty page only hides the button.
			if (lines.isEmpty()) {
				loadingView.noData("暂无学习记录");
			} else {
				loadingView.success();
				adapter.notifyDataSetChanged();
			}
		} else if (lines.isEmpty()) {
			loadingView.fail("学习记录加载失败,点击重试");
		} else {
			// Rows already shown are kept; the button comes back, and since pageNo was not
			// advanced the next tap asks for the same page again.
			moreButton.setVisibility(View.VISIBLE);
			Toast.makeText(this, String.format("加载失败:%s", request.errorInfo), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 加载更多
	 */
	public void onBtnClick(View view) {
		// Hidden while a request is in flight so a second tap cannot ask for the same page twice;
		// the result handler decides whether it returns.
		moreButton.setVisibility(View.GONE);
		loadPage();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_list);
		messageHandler = new ActivityHandler<>(this);
		TitleBar titleBar = (TitleBar) findViewById(R.id.train_titlebar);
		titleBar.setDisplayName("学习记录", TitleBar.TitleBarStyle.back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		moreButton = findViewById(R.id.load_more);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines);
		((ListView) findViewById(R.id.item_list)).setAdapter(adapter);
		loadingView = (LoadingController) findViewById(R.id.item_loading);
		loadingView.setOnReloadListener(new LoadingController.OnReloadListener() {
			@Override
			public void onReload() {
				loadingView.reload();
				loadPage();
			}
		});
		loadPage();
	}
}
