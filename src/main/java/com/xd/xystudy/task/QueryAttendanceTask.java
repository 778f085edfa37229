/*
 * Fetches one page of attendance records for a registration from the server. run casts the task's
 * params to AttendanceParams and hands them to load. load adds method S003 and the paging fields
 * to the JSON from buildParams, posts it as a params= form string and reads the reply. An accepted
 * reply sets success true and puts the list built by parseAttendance in items; a rejection, an
 * empty response or a caught exception sets success false. The finally block calls onTaskDone once
 * per load, whatever the outcome.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.bean.TrainDetailDto;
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

/**
 * 查询出勤情况
 **/
public class QueryAttendanceTask extends ApiRequest {
	public QueryAttendanceTask(TaskListener listener) {
		super(listener);
	}

	/**
	 * Maps each array element to a TrainDetailDto, field by field, and absent keys become empty
	 * strings through optString. A null array yields an empty list. A non-object element makes
	 * getJSONObject throw JSONException, which load turns into a failure with errorNum -1.
	 */
	private ArrayList<TrainDetailDto> parseAttendance(JSONArray array) throws JSONException {
		ArrayList<TrainDetailDto> attendances = new ArrayList<TrainDetailDto>();
		if (array != null) {
			int size = array.length();
			for (int i = 0; i < size; i++) {
				TrainDetailDto attendance = new TrainDetailDto();

				JSONObject json = array.getJSONObject(i);

				attendance.belongClass = json.optString("belongClass");
				attendance.belongStage = json.optString("belongStage");
				attendance.classHour = json.optString("classHour");
				attendance.signInTime = json.optString("signInTime");
				attendance.signOutTime = json.optString("signOutTime");

				attendances.add(attendance);
			}
		}

		return attendances;
	}

	private void load(AttendanceParams params) {
		try {
			JSONObject json = super.buildParams();

			json.put("method", "S003");
			json.put("registerId", params.registerId);
			// Paging values go out as strings, so pageNo 2 is sent as "2".
			json.put("pageNo", params.pageNo + "");
			json.put("pageSize", params.pageSize + "");

			ResponseData response = RequestFactory.requestServer(String.format("params=%s", json.toString()));
			if (response != null && response.getData() != null) {
				json = new JSONObject(new String(response.getData()));

				int rc = json.optInt("success");
				// A missing success field reads as 0 and counts as a rejection. The error code
				// goes to errorNum, and the message goes to both errorInfo and items.
				if (rc == 0) {
					super.success = false;
					super.errorNum = json.optInt("errorcode");
					super.errorInfo = json.optString("message");
					super.items = super.errorInfo;
				} else {
					super.success = true;
					super.items = parseAttendance(json.optJSONArray("attendanceList"));
				}
			} else {
				super.success = false;
				super.errorNum = -1;
				// With no response at all the text is "server:null"; with a response but no body
				// it carries the response code, such as "server:500".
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
		} finally {
			super.listener.onTaskDone(this);
		}
	}

	@Override
	public void run() {
		// super.params must hold an AttendanceParams.
		load((AttendanceParams) super.params);
	}

	public static class AttendanceParams {
		public String registerId;
		public int pageNo;
		public int pageSize;
	}
}
