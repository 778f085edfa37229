/*
 * Fetches the per-session training details for one student, exam and training type with request
 * method S005. run() casts this.params to TrainDetailParams, loadDetails sends the three values as
 * studentcode, examcode and traintype, and on success parseDetails turns detailList into a list of
 * TrainRecordDetailDto stored in items. On failure items holds the server message or stays as it
 * was, and onTaskDone is always called from finally.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.TrainRecordDetailDto;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDetailTask extends ApiRequest{

	public TrainDetailTask(TaskListener listener) {
		super(listener);
	}

	@Override
	public void run() {
		TrainDetailParams params = (TrainDetailParams) this.params;
		loadDetails(params);
	}
	
	public static class TrainDetailParams {
		public String studentCode;
		public String examCode;
		public String trainType;
	}

	/**
	 * The null check sits in the loop condition, so a null array yields an empty list; for
	 * example, two detail objects give a list of size two in the same order.
	 */
	private ArrayList<TrainRecordDetailDto> parseDetails(JSONArray jsonArray) throws JSONException {
		ArrayList<TrainRecordDetailDto> recordList = new ArrayList<TrainRecordDetailDto>();
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			TrainRecordDetailDto recordDetail = new TrainRecordDetailDto();
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// All four values are copied as strings with no time parsing; a missing key becomes an
			// empty string.
			recordDetail.examname = jsonObject.optString("examname");
			recordDetail.starttime = jsonObject.optString("starttime");
			recordDetail.endtime = jsonObject.optString("endtime");
			recordDetail.totaltime = jsonObject.optString("totaltime");
			recordList.add(recordDetail);
		}
		return recordList;
	}
	
	private void loadDetails(TrainDetailParams params) {
		JSONObject jsonObject;
		try {
			jsonObject = buildParams();
			jsonObject.put("method", "S005");
			jsonObject.put("studentcode", params.studentCode);
			jsonObject.put("examcode", params.examCode);
			jsonObject.put("traintype", params.trainType);
			String paramData = jsonObject.toString();// 将json对象转换成字符串
			
			String data = String.format("params=%s", paramData);
			ResponseData responseData = RequestFactory.requestServer(data);
			if(responseData == null || responseData.getData() == null) {
				success = false;
				errorNum = -1;
				errorInfo = String.format("server:%s", responseData == null ? null : responseData.getCode());
			}else {
				jsonObject = new JSONObject(new String(responseData.getData()));
				int suc = jsonObject.optInt("success");
				if(suc == 0) {
					success = false;
					errorNum = jsonObject.optInt("errorcode");
					errorInfo = jsonObject.optString("message");
					this.items = errorInfo;
				}else {
					success = true;
					// A reply without detailList still counts as success and produces an empty
					// list.
					this.items = parseDetails(jsonObject.optJSONArray("detailList"));
				}
			}
		} catch(ClientProtocolException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch(IOException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch (AppException e) {
			success = false;
			errorNum = -1;
			 e.printStackTrace();
		} catch (JSONException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		}finally{
			listener.onTaskDone(this);
		}

	}
}
