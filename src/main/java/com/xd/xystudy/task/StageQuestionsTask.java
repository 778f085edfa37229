/*
 * Fetches the questions of one stage with method L104 and passes the task to the listener.
 * fetchStageQuestions sends the stage id and checks the reply's success flag. On success it hands
 * questionList to parseQuestionList, which builds one QuestioneDto per entry, each tagged with the
 * stage id. items ends as a list on success, the server message on a refusal, or unchanged on a
 * local error. The listener runs from a finally block after every fetch.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.OptionDto;
import com.xd.xystudy.bean.QuestioneDto;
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
 * Fetches a stage's questions from the server. The input is the stage id in params. The output is
 * a list in items, or the server message on failure.
 */
public class StageQuestionsTask extends ApiRequest {

	public StageQuestionsTask(TaskListener l) {
		super(l);
	}

	@Override
	public void run() {
		// params must be a String stage id. A cast failure here happens before
		// fetchStageQuestions, so no listener call follows.
		String stageId = (String)this.params;
		this.fetchStageQuestions(stageId);
	}
	
	private ArrayList<QuestioneDto> parseQuestionList(String stageId, JSONArray qArray) throws JSONException {
		ArrayList<QuestioneDto> qlist = new ArrayList<QuestioneDto>();
		int qlen = qArray.length();
        for (int k = 0; k < qlen; k++) {
            QuestioneDto questionDto = new QuestioneDto();
            JSONObject questionJson = qArray.getJSONObject(k);
            // localType is set to the stage id, the same key that StageCacheQueryTask passes to
            // loadByLocalType.
            questionDto.localType = stageId;
            questionDto.analyse = questionJson.optString("analyse");
            questionDto.answers = questionJson.optString("answers");
            questionDto.businesstype = questionJson.optString("businesstype");
            questionDto.chapter = questionJson.optString("chapter");
            questionDto.id = questionJson.optString("id");
            questionDto.imgurl = questionJson.optString("imgurl");
            questionDto.question = questionJson.optString("question");
            questionDto.type = questionJson.optInt("type");

            // An absent option key gives an empty array, so rawOptions is "[]" and options gets no
            // entries. An option entry that is not an object throws JSONException and fails the
            // whole fetch.
            JSONArray optionsJsonArray = questionJson.has("option") ? questionJson.getJSONArray("option") : new JSONArray();
            questionDto.rawOptions = optionsJsonArray.toString();

            int olen = optionsJsonArray.length();
            for (int i = 0; i < olen; i++) {
                JSONObject optionJsonObject = optionsJsonArray.getJSONObject(i);
                OptionDto oDto = new OptionDto();
                oDto.choice = optionJsonObject.optString("choice");
                oDto.content = optionJsonObject.optString("content");
                questionDto.options.add(oDto);
            }

            qlist.add(questionDto);
        }
        return qlist;
	}
	
	private void fetchStageQuestions(String stageId) {
		try {
			JSONObject params = buildParams();
			params.put("method", "L104"); // 按阶段获取
			params.put("stageId", stageId); // 阶段 id
			String paramString = String.format("params=%s", params.toString());
			ResponseData data = RequestFactory.requestServer(paramString);
			if(data != null && data.getData() != null) {
				JSONObject json = new JSONObject(new String(data.getData()));
				int success = json.optInt("success");
				// 0: 失败 ; 1: 成功
				if(success == 0) {
					this.success = false;
					// errorNum carries the error code: the server's code on a refused call, -1 on
					// local failures.
					this.errorNum = json.optInt("errorcode");
					this.errorInfo = json.optString("message");
					this.items = this.errorInfo;
				} else {
					this.success = true;
					// A reply without questionList still succeeds, with an empty list. The paper
					// and exam tasks, by contrast, fail when their list is missing.
					if(json.has("questionList")) {
						this.items = this.parseQuestionList(stageId,
								json.optJSONArray("questionList"));
					} else {
						this.items = new ArrayList<QuestioneDto>();
					}
				}
			} else {
				this.success = false;
				this.errorNum = -1;
				// With no response the message is "server:null". With a response but no body it
				// carries the response code.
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
