/*
 * Fetches the course list of one stage from the server and turns the JSON reply into CoursewareDto
 * objects. run() casts the shared params to the stage id String and passes it to loadCourses.
 * loadCourses builds and sends the request, checks the reply's success flag and calls
 * parseCourses. The outcome is left in the inherited success, errorNum, errorInfo and items
 * fields, and the listener is then told through onTaskDone.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.HandoutDto;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

public class CourseListTask extends ApiRequest {
	
	public CourseListTask(TaskListener listener) {
		super(listener);
	}
	
	/**
	 * Returns an empty list, never null, when the array is null; a "handouts" value that is not an
	 * array of objects throws JSONException, which loadCourses turns into a failure.
	 */
	private ArrayList<CoursewareDto> parseCourses(JSONArray coursesArray) throws JSONException {
		ArrayList<CoursewareDto> courses = new ArrayList<CoursewareDto>();
		int count = coursesArray == null ? 0 : coursesArray.length();
		for (int i = 0; i < count; i++) {
			CoursewareDto course = new CoursewareDto();
			JSONObject courseJson = coursesArray.getJSONObject(i);
			// Missing keys read as empty strings and a missing resType as 0; keys are
			// case-sensitive, so the id comes only from "Id" and the picture only from "picurl".
			course.id = courseJson.optString("Id");
			course.canTest = courseJson.optString("canTest");
			course.feeStats = courseJson.optString("feeStats");
			// Only gainPeriod has a default: a course without it gets "0" rather than an empty
			// string.
			course.gainPeriod = courseJson.optString("gainPeriod", "0");
			course.learnedTime = courseJson.optString("learnedTime");
			course.name = courseJson.optString("name");
			course.netUrl = courseJson.optString("netUrl");
			course.period = courseJson.optString("period");
			course.picUrl = courseJson.optString("picurl");
			course.resType = courseJson.optInt("resType");
			course.state = courseJson.optString("state");
			course.testResult = courseJson.optString("testResult");
			course.totalTime = courseJson.optString("totalTime");
			// Without a "handouts" key the handouts field is left as CoursewareDto built it.
			if (courseJson.has("handouts")) {
				course.handouts = new ArrayList<HandoutDto>();
				JSONArray handoutsArray = courseJson.getJSONArray("handouts");
				for (int j = 0; j < handoutsArray.length(); j++) {
					HandoutDto handout = new HandoutDto();
					JSONObject handoutJson = handoutsArray.getJSONObject(j);
					handout.id = handoutJson.optString("id");
					handout.url = handoutJson.optString("url");
					course.handouts.add(handout);
				}
			}
			courses.add(course);
		}
		return courses;
	}
	
	private void loadCourses(String stageId) {
		try {
			JSONObject params = buildParams();
			params.put("method", "A006");
			params.put("stageId", stageId);
			String args = String.format("params=%s", params.toString());
			final ResponseData result = RequestFactory.requestServer(args);
			if (result == null || result.getData() == null) {
				success = false;
				errorNum = -1;
				// Example: a null result gives "server:null"; otherwise the response's code is
				// shown.
				errorInfo = String.format("server:%s", result == null ? null : result.getCode());
			} else {
				JSONObject json = new JSONObject(new String(result.getData()));
				/* judge request success or fail */
				if (json.optInt("success") == 0) {
					success = false;
					errorNum = json.optInt("errorcode");
					// On a reported failure the server message is stored in items, and errorInfo
					// is not set.
					items = json.optString("message");
				} else {
					// success is set before parsing; if parseCourses throws, the JSONException
					// catch sets it back to false.
					success = true;
					JSONArray coursesArray = json.optJSONArray("courseList");
					items = parseCourses(coursesArray);
				}
			}
		} catch (ClientProtocolException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch (IOException e) {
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
		} finally {
			// Runs on every path, including an exception that escapes the catches, so the listener
			// always hears back once.
			listener.onTaskDone(this);
		}
	}

	@Override
	public void run() {
		loadCourses((String) params);
	}

}
