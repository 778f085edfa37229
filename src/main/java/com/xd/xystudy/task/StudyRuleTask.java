/*
 * Requests study rules with method L101 for a registration id and a rule id, then builds a RuleDto
 * from the reply. fetchRule sends the request and checks the success flag. parseRule reads each
 * section on its own, so ruleDto, stageList, stuStatus, courseDto and totalLessonDto may each be
 * absent without failing; only nested entries of the wrong JSON type throw. The listener is called
 * from a finally block once per fetch, whatever the outcome.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.CoursewareDto;
import com.xd.xystudy.bean.CurStudyStateDto;
import com.xd.xystudy.bean.HandoutDto;
import com.xd.xystudy.bean.IdNameDto;
import com.xd.xystudy.bean.RuleDto;
import com.xd.xystudy.bean.TotalLessonDto;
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
 * Fetches study rules for a registration. The input is a RuleRequest in params, and on success
 * items holds a RuleDto. On a refused call items is left unchanged, and only errorNum and errorInfo
 * carry the error.
 */
public class StudyRuleTask extends ApiRequest {

	public StudyRuleTask(TaskListener l) {
		super(l);
	}

	@Override
	public void run() {
		// params must be a RuleRequest. A failed cast here escapes before fetchRule, so the
		// listener is never called for that run.
		RuleRequest request = (RuleRequest)this.params;
		this.fetchRule(request);
	}
	
	private RuleDto parseRule(JSONObject json) throws JSONException {
		// parseRule always returns a new RuleDto. When ruleDto is absent, its scalar fields keep
		// their defaults and the other sections are still read.
		JSONObject ruleJsonObject = json.optJSONObject("ruleDto");
		RuleDto ruleDto = new RuleDto();

		if (ruleJsonObject != null) {
			ruleDto.autoVerify = ruleJsonObject.optString("autoVerify");
			ruleDto.autoVerifyInterval = ruleJsonObject.optString("autoVerifyInterval");
			ruleDto.autoVerifyStyle = ruleJsonObject.optString("autoVerifyStyle");
			ruleDto.counting = ruleJsonObject.optString("counting");
			ruleDto.courseStyle = ruleJsonObject.optString("courseStyle");
			ruleDto.everydayMaxHours = ruleJsonObject.optString("everydayMaxHours");
			ruleDto.graduateTestInterval = ruleJsonObject.optString("graduateTestInterval");
			ruleDto.homeworkStatus = ruleJsonObject.optString("homeworkStatus");
			ruleDto.minThreshold = ruleJsonObject.optString("minThreshold");
			ruleDto.mouseKeyboard = ruleJsonObject.optString("mouseKeyboard");
			ruleDto.ratio = ruleJsonObject.optString("ratio");
			ruleDto.stageStyle = ruleJsonObject.optString("stageStyle");
			ruleDto.timeoutStyle = ruleJsonObject.optString("timeoutStyle");
			ruleDto.totalHoursStyle = ruleJsonObject.optString("totalHoursStyle");
			ruleDto.verifyNotPassStyle = ruleJsonObject.optString("verifyNotPassStyle");
			ruleDto.verifyTimes = ruleJsonObject.optString("verifyTimes");
			ruleDto.verifyValidTime = ruleJsonObject.optString("verifyValidTime");
			ruleDto.validationFailed = ruleJsonObject.optString("validationFailed");
			// studytype is the only numeric rule field; a missing value reads as 0.
			ruleDto.studytype = ruleJsonObject.optInt("studytype");
		}

		// The loop checks for null before each step, so a missing stageList leaves stages
		// untouched. Each stage entry must be an object, or getJSONObject throws and the fetch
		// fails.
		JSONArray stageArrary = json.optJSONArray("stageList");
		for (int i = 0; stageArrary != null && i < stageArrary.length(); i++) {
			JSONObject stageJson = stageArrary.getJSONObject(i);
			IdNameDto item = new IdNameDto();
			item.id = stageJson.optString("id");
			item.name = stageJson.optString("name");
			ruleDto.stages.add(item);
		}

		JSONObject stuStatusObj = json.optJSONObject("stuStatus");
		if (stuStatusObj != null) {
			ruleDto.curStudyStateDto = new CurStudyStateDto();
			ruleDto.curStudyStateDto.gainPeriod = stuStatusObj.optString("gainPeriod");
			ruleDto.curStudyStateDto.lastStudyCId = stuStatusObj.optString("lastStudyCId");
			ruleDto.curStudyStateDto.lastStudyCourse = stuStatusObj.optString("lastStudyCourse");
			ruleDto.curStudyStateDto.name = stuStatusObj.optString("name");
			ruleDto.curStudyStateDto.stage = stuStatusObj.optString("stage");
			ruleDto.curStudyStateDto.stageId = stuStatusObj.optString("stageId");
			ruleDto.curStudyStateDto.studyTime = stuStatusObj.optString("studyTime");
		}

		JSONObject courseObj = json.optJSONObject("courseDto");
		if (courseObj != null) {
			ruleDto.course = new CoursewareDto();
			// The course id is read from the key "Id" with a capital I, unlike the lowercase id
			// keys of stages and handouts.
			ruleDto.course.id = courseObj.optString("Id");
			ruleDto.course.canTest = courseObj.optString("canTest");
			ruleDto.course.feeStats = courseObj.optString("feeStats");
			ruleDto.course.gainPeriod = courseObj.optString("gainPeriod");
			ruleDto.course.learnedTime = courseObj.optString("learnedTime");
			ruleDto.course.name = courseObj.optString("name");
			ruleDto.course.netUrl = courseObj.optString("netUrl");
			ruleDto.course.period = courseObj.optString("period");
			ruleDto.course.picUrl = courseObj.optString("picUrl");
			ruleDto.course.resType = courseObj.optInt("resType");
			ruleDto.course.state = courseObj.optString("state");
			ruleDto.course.testResult = courseObj.optString("testResult");
			ruleDto.course.totalTime = courseObj.optString("totalTime");
			// handouts is replaced only when the key exists, so a course without the key keeps the
			// default from CoursewareDto. A key that is not an array throws JSONException, and the
			// whole fetch then fails with errorNum -1.
			if (courseObj.has("handouts")) {
				ruleDto.course.handouts = new ArrayList<HandoutDto>();
				JSONArray handouts = courseObj.getJSONArray("handouts");
				for (int j = 0; j < handouts.length(); j++) {
					HandoutDto handout = new HandoutDto();
					JSONObject handoutObj = handouts.getJSONObject(j);
					handout.id = handoutObj.optString("id");
					handout.url = handoutObj.optString("url");
					ruleDto.course.handouts.add(handout);
				}
			}
		}

		JSONObject lessonObj = json.optJSONObject("totalLessonDto");
		if (lessonObj != null) {
			ruleDto.lesson = new TotalLessonDto();
			// canTest is read as a boolean here, while the course's canTest is kept as a string.
			ruleDto.lesson.setCanTest(lessonObj.optBoolean("canTest"));
			ruleDto.lesson.setState(lessonObj.optString("state"));
			ruleDto.lesson.setTestResult(lessonObj.optString("testResult"));
			ruleDto.lesson.setTotalPeriod(lessonObj.optInt("totalPeriod"));
		}
		
		return ruleDto;
	}
	
	private void fetchRule(RuleRequest request) {
		try {
			JSONObject params = buildParams();
			params.put("method", "L101"); // 获取规则
			// The key is registerId, while the exam task sends registryId.
			params.put("registerId", request.registerId); // 考生登记ID
			params.put("ruleId", request.ruleId);
			String paramString = String.format("params=%s", params.toString());
			ResponseData data = RequestFactory.requestServer(paramString);
			if(data != null && data.getData() != null) {
				JSONObject json = new JSONObject(new String(data.getData()));
				// A missing success key reads as 0 and is treated as a refusal.
				int success = json.optInt("success");
				// 0: 失败 ; 1: 成功
				if(success == 0) {
					// A refusal leaves items as it was, so the listener must check success before
					// casting items to RuleDto.
					this.success = false;
					this.errorNum = json.optInt("errorcode");
					this.errorInfo = json.optString("message");
				} else {
					this.success = true;
					this.items = this.parseRule(json);
				}
			} else {
				this.success = false;
				this.errorNum = -1;
				this.errorInfo = String.format("server:%s", data == null ? null : data.getCode());
			}
		} catch (ClientProtocolException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (IOException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (AppException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} finally {
			this.listener.onTaskDone(this);
		}
	}
	
	/**
	 * Input for this task, set as params before running.
	 */
	public static class RuleRequest {
		public String registerId;
		public String ruleId;
	}

}
