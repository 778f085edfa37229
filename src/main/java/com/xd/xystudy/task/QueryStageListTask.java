package com.xd.xystudy.task;

import com.xd.xystudy.bean.IdNameDto;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 查询阶段列表 **/
public class QueryStageListTask extends ApiRequest {

	public QueryStageListTask(TaskListener listener) {
		super(listener);
	}

	/**
	 * Every element must be a JSON object. A non-object entry throws and aborts the whole list
	 * instead of being skipped. An empty or missing array yields an empty list.
	 */
	private ArrayList<IdNameDto> parseStages(JSONArray array) throws JSONException {
		ArrayList<IdNameDto> stages = new ArrayList<IdNameDto>();

		int size = array == null ? 0 : array.length();
		for (int i = 0; i < size; i++) {
			IdNameDto stage = new IdNameDto();

			JSONObject json = array.getJSONObject(i);

			stage.id = json.optString("id");
			stage.code = json.optString("code");
			stage.name = json.optString("name");

			stages.add(stage);
		}

		return stages;
	}

	private void loadStages(String trainId) {
		try {
			JSONObject json = super.buildParams();

			json.put("method", "A005");
			// The train id is sent under the key "type".
			json.put("type", trainId);

			ResponseData response = RequestFactory.requestServer(String.format("params=%s", json.toString()));
			if (response != null && response.getData() != null) {
				json = new JSONObject(new String(response.getData()));

				int rc = json.optInt("success");

				if (rc == 0) {
					super.success = false;
					super.errorNum = json.optInt("errorcode");
					// Unlike the other tasks, a rejection puts the message only in items and
					// leaves errorInfo untouched.
					super.items = json.optString("message");
				} else {
					super.success = true;
					// On success items holds the stages in the order the server sent them.
					super.items = parseStages(json.optJSONArray("stageList"));
				}
			} else {
				super.success = false;
				super.errorNum = -1;
				super.errorInfo = String.format("server:%s", response == null ? null : response.getCode());
			}
		} catch (ClientProtocolException e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} catch (IOException e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} catch (AppException e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} catch (Exception e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} finally {
			super.listener.onTaskDone(this);
		}
	}

	@Override
	public void run() {
		// super.params must be the train id as a String.
		loadStages((String) super.params);
	}

}
