/*
 * Sends a T105 request built from an ExamRequest, turns the JSON reply into a Questions paper and
 * hands the task to the listener. run casts params, fetchExam builds and sends the request, and
 * parseExam maps examList and examRule into the paper. The listener is called once per fetch from
 * a finally block, so it must read success before using items. On success items holds a Questions
 * object; on a refused call it holds the server message String; on a local error it is left
 * unchanged.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.OptionDto;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.bean.Questions;
import com.xd.xystudy.bean.TestPaperRuleDto;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches exam questions for a registration and rule. The input is an ExamRequest in params. items
 * gets a Questions object, or the server message on failure.
 */
public class ExamQuestionsTask extends ApiRequest {

	public ExamQuestionsTask(TaskListener l) {
		super(l);
	}
	
	public static class ExamRequest {
		public String registryId;
		public String ruleId;
		public String type; // "0" 时不传 type
		public String itemId;
	}

	@Override
	public void run() {
		// params must hold an ExamRequest, because any other type throws ClassCastException before
		// fetchExam starts, and then the listener is not called.
		ExamRequest request = (ExamRequest)this.params;
		this.fetchExam(request);
	}
	
	private Questions parseExam(JSONObject json) throws JSONException {
		// A missing examList throws, which fetchExam turns into a failure with errorNum -1.
		JSONArray qJsonArray = json.getJSONArray("examList");
		int total = 0;
		Questions paper = new Questions();

		int len = qJsonArray.length();
		for (int i = 0; i < len; i++) {
			QuestioneDto qDto = new QuestioneDto();
			JSONObject qJson = qJsonArray.getJSONObject(i);
			qDto.analyse = qJson.optString("analyse");
			qDto.answers = qJson.optString("answers");
			qDto.businesstype = qJson.optString("businesstype");
			qDto.chapter = qJson.optString("chapter");
			qDto.id = qJson.optString("id");
			qDto.imgurl = qJson.optString("imgurl");
			qDto.question = qJson.optString("question");
			qDto.type = qJson.optInt("type");
			// An absent option key gives an empty array, so rawOptions is "[]" and options gets
			// nothing. A present key that is not an array throws and fails the whole fetch.
			JSONArray optionArray = qJson.has("option") ? qJson.getJSONArray("option") : new JSONArray();
			qDto.rawOptions = optionArray.toString();
			for (int k = 0; k < optionArray.length(); k++) {
				JSONObject oJson = optionArray.getJSONObject(k);
				OptionDto oDto = new OptionDto();
				oDto.choice = oJson.optString("choice");
				oDto.content = oJson.optString("content");
				qDto.options.add(oDto);
			}
			paper.questions.add(qDto);
			// total ends as the number of parsed questions, so it stays 0 for an empty examList.
			// No total value from the reply is read.
			total = paper.questions.size();
		}

		JSONObject jsonObject = json.optJSONObject("examRule");
		if (jsonObject != null) {
			paper.testPaperRule = new TestPaperRuleDto();
			paper.testPaperRule.judgeAmount = jsonObject.optInt("judgeAmount");
			paper.testPaperRule.judgeScore = jsonObject.optInt("judgeScore");
			paper.testPaperRule.multiAmount = jsonObject.optInt("multiAmount");
			paper.testPaperRule.multiScore = jsonObject.optInt("multiScore");
			paper.testPaperRule.passScore = jsonObject.optInt("passScore");
			paper.testPaperRule.singleAmount = jsonObject.optInt("singleAmount");
			paper.testPaperRule.singleScore = jsonObject.optInt("singleScore");
			paper.testPaperRule.totalTime = jsonObject.optInt("totalTime");
		}
		paper.total = total;
		// Pages hold 50 questions each. Fewer than 50, including 0, gives one page; 100 gives 2;
		// 120 gives 2 plus 1 for the remainder of 20, so 3.
		if (total / 50 == 0) {
			paper.totalPage = 1;
		} else {
			if (total % 50 == 0) {
				paper.totalPage = total / 50;
			} else {
				paper.totalPage = total / 50 + 1;
			}
		}
		return paper;
	}
	
	private void fetchExam(ExamRequest request) {
		try {
			JSONObject params = buildParams();
			params.put("method", "T105"); // 获取试题
			params.put("registryId", request.registryId);
			params.put("ruleId", request.ruleId);
			// type must be non-null because equals is called on it. The value "0" leaves the type
			// key out of the request.
			if(!request.type.equals("0")) {
				params.put("type", request.type);
			}
			if(request.itemId != null) {
				params.put("itemId", request.itemId);
			}
			String paramString = String.format("params=%s", params.toString());
			ResponseData data = RequestFactory.requestServer(paramString);
			if(data != null && data.getData() != null) {
				JSONObject json = new JSONObject(new String(data.getData()));
				// A reply without a success key reads as 0 and is handled as a refusal; any
				// non-zero value counts as success.
				int success = json.optInt("success");
				// 0: 失败 ; 1: 成功
				if(success == 0) {
					this.success = false;
					this.errorNum = json.optInt("errorcode");
					this.errorInfo = json.optString("message");
					this.items = this.errorInfo;
				} else {
					this.success = true;
					this.items = this.parseExam(json);
				}
			} else {
				this.success = false;
				this.errorNum = -1;
				// With no response at all this gives "server:null". With a response but no body it
				// gives "server:" followed by the response code.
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

}
