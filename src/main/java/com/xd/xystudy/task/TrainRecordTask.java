/*
 * Loads a registered student's training records with request method S004, keyed by the registerId
 * in RecordParams. After the usual success check, parseRecord builds one TrainRecordDto used only
 * as a container and fills its km01Records, km02Records and km03Records lists from the train1,
 * train2 and train3 arrays, each element becoming its own TrainRecordDto. That container goes into
 * items, and onTaskDone is called from finally on every path.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.TrainRecordDto;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainRecordTask extends ApiRequest{

	public TrainRecordTask(TaskListener listener) {
		super(listener);
	}

	@Override
	public void run() {
		RecordParams params = (RecordParams) this.params;
		loadRecords(params);
	}
	
	public static class RecordParams {
		public String registerId;
	}

	/**
	 * The returned object's own scalar fields stay unset and only its three lists carry data; for
	 * example, train1 with three entries, train2 absent and train3 empty give list sizes 3, 0 and
	 * 0.
	 */
	private TrainRecordDto parseRecord(JSONObject jsonObject) throws JSONException {
		TrainRecordDto record = new TrainRecordDto();
		JSONArray km1 = jsonObject.optJSONArray("train1");
		for(int i = 0; km1 != null && i < km1.length(); i++) {
			// The three loops differ only in source key and target list, so a field added to one
			// element mapping must be added to all three.
			TrainRecordDto detail = new TrainRecordDto();
			JSONObject jsonObject1 = km1.getJSONObject(i);
			// Each field is copied as a string via optString, so missing keys become empty
			// strings; an array element that is not an object makes getJSONObject throw and the
			// whole load fails.
			detail.examcode = jsonObject1.optString("examcode");
			detail.examname = jsonObject1.optString("examname");
			detail.operatetime = jsonObject1.optString("operatetime");
			detail.period = jsonObject1.optString("period");
			detail.studentcode = jsonObject1.optString("studentcode");
			detail.totaltime = jsonObject1.optString("totaltime");
			detail.traintype = jsonObject1.optString("traintype");
			record.km01Records.add(detail);
		}
		JSONArray km2 = jsonObject.optJSONArray("train2");
		for(int i = 0; km2 != null && i < km2.length(); i++) {
			TrainRecordDto detail = new TrainRecordDto();
			JSONObject jsonObject1 = km2.getJSONObject(i);
			detail.examcode = jsonObject1.optString("examcode");
			detail.examname = jsonObject1.optString("examname");
			detail.operatetime = jsonObject1.optString("operatetime");
			detail.period = jsonObject1.optString("period");
			detail.studentcode = jsonObject1.optString("studentcode");
			detail.totaltime = jsonObject1.optString("totaltime");
			detail.traintype = jsonObject1.optString("traintype");
			record.km02Records.add(detail);
		}
		JSONArray km3 = jsonObject.optJSONArray("train3");
		for(int i = 0; km3 != null && i < km3.length(); i++) {
			TrainRecordDto detail = new TrainRecordDto();
			JSONObject jsonObject1 = km3.getJSONObject(i);
			detail.examcode = jsonObject1.optString("examcode");
			detail.examname = jsonObject1.optString("examname");
			detail.operatetime = jsonObject1.optString("operatetime");
			detail.period = jsonObject1.optString("period");
			detail.studentcode = jsonObject1.optString("studentcode");
			detail.totaltime = jsonObject1.optString("totaltime");
			detail.traintype = jsonObject1.optString("traintype");
			record.km03Records.add(detail);
		}
		return record;
	}

	private void loadRecords(RecordParams params) {
		JSONObject jsonObject;
		try {
			jsonObject = buildParams();
			jsonObject.put("method", "S004");
			jsonObject.put("registerId", params.registerId);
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
					// parseRecord receives the whole reply object, so train1 to train3 are read
					// from the top level next to success.
					this.items = parseRecord(jsonObject);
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
