/*
 * Loads one student's training records and, on a tap, the details of one record. loadRecords
 * submits a TrainRecordTask tagged SEQ_20 and loadDetails a TrainDetailTask tagged SEQ_21; both
 * results come back through deliverResult and the handler to handleMessage2, which branches on the
 * tag. selected remembers the tapped record so the detail dialog can use its exam name as the
 * title.
 */
package com.xd.xystudy.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.TrainRecordDetailDto;
import com.xd.xystudy.bean.TrainRecordDto;
import com.xd.xystudy.task.TrainDetailTask;
import com.xd.xystudy.task.TrainRecordTask;
import com.xd.xystudy.ui.component.LoadingController;
import com.xd.xystudy.ui.component.TitleBar;

import java.util.ArrayList;

/**
 * 行车记录:科目一、二、三的培训记录(S004),点击一条记录查看其学时明细(S005)
 */
public class TrainRecordActivity extends BaseActivity {

	private ActivityHandler<TrainRecordActivity> messageHandler;
	private LoadingController loadingView;
	private ListView listView;
	private ArrayList<TrainRecordDto> records = new ArrayList<>();
	/**
	 * Set by loadDetails before its request goes out and read when the result arrives; a second
	 * tap before then replaces it.
	 */
	private TrainRecordDto selected;

	private void loadRecords() {
		TrainRecordTask task = new TrainRecordTask(this);
		task.resultCode = AppConstants.SEQ_20;
		TrainRecordTask.RecordParams params = new TrainRecordTask.RecordParams();
		params.registerId = AppConstants.student.registerId;
		task.params = params;
		task.submit();
	}

	private void loadDetails(TrainRecordDto record) {
		selected = record;
		TrainDetailTask task = new TrainDetailTask(this);
		task.resultCode = AppConstants.SEQ_21;
		TrainDetailTask.TrainDetailParams params = new TrainDetailTask.TrainDetailParams();
		params.studentCode = record.studentcode;
		params.examCode = record.examcode;
		params.trainType = record.traintype;
		task.params = params;
		task.submit();
	}

	@Override
	protected void deliverResult(ApiRequest request) {
		Message msg = new Message();
		msg.what = request.resultCode;
		msg.obj = request;
		messageHandler.sendMessage(msg);
	}

	@Override
	void handleMessage2(BaseActivity context, Message msg) {
		super.handleMessage2(context, msg);
		ApiRequest request = (ApiRequest) msg.obj;
		if (msg.what == AppConstants.SEQ_20) {
			if (!request.success) {
				loadingView.fail("行车记录加载失败,点击重试");
				return;
			}
			// For SEQ_20 items carries a single TrainRecordDto holding the three subject lists,
			// not a list.
			TrainRecordDto dto = (TrainRecordDto) request.items;
			ArrayList<String> lines = new ArrayList<>();
			String[] subjects = {"科目一", "科目二", "科目三"};
			// k indexes subjects in step with the three arrays below, so the first list is
			// labelled with subjects[0].
			int k = 0;
			for (ArrayList<TrainRecordDto> list : new ArrayList[] {dto.km01Records, dto.km02Records, dto.km03Records}) {
				for (TrainRecordDto r : list) {
					records.add(r);
					lines.add(String.format("%s  %s\n学时:%s  总时长:%s\n%s", subjects[k], r.examname, r.period,
							r.totaltime, r.operatetime));
				}
				k++;
			}
			if (records.isEmpty()) {
				loadingView.noData("暂无行车记录");
			} else {
				loadingView.success();
				listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
			}
		} else if (msg.what == AppConstants.SEQ_21) {
			if (!request.success) {
				Toast.makeText(this, String.format("获取明细失败:%s", request.errorInfo), Toast.LENGTH_SHORT).show();
				return;
			}
			ArrayList<TrainRecordDetailDto> details = (ArrayList<TrainRecordDetailDto>) request.items;
			// One dialog row per detail entry; an empty list gives a dialog with only the title
			// and the close button.
			String[] lines = new String[details.size()];
			for (int i = 0; i < lines.length; i++) {
				TrainRecordDetailDto d = details.get(i);
				lines[i] = String.format("开始:%s\n结束:%s\n时长:%s", d.starttime, d.endtime, d.totaltime);
			}
			// Rows are display only, with a null listener; the title comes from the record saved
			// by loadDetails.
			new AlertDialog.Builder(this).setTitle(selected.examname).setItems(lines, null)
					.setNegativeButton("关闭", null).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_list);
		messageHandler = new ActivityHandler<>(this);
		TitleBar titleBar = (TitleBar) findViewById(R.id.train_titlebar);
		titleBar.setDisplayName("行车记录", TitleBar.TitleBarStyle.back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		listView = (ListView) findViewById(R.id.item_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes records directly because records and the adapter lines are
				// filled in the same order.
				loadDetails(records.get(position));
			}
		});
		loadingView = (LoadingController) findViewById(R.id.item_loading);
		loadingView.setOnReloadListener(new LoadingController.OnReloadListener() {
			@Override
			public void onReload() {
				loadingView.reload();
				loadRecords();
			}
		});
		loadRecords();
	}
}
