package com.xd.xystudy.task;

import com.xd.xystudy.BootApp;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.database.WrongQuestionDb;

import java.util.ArrayList;

/**
 * Loads wrong questions stored under the localType given as a String in params. A null result is a
 * failure, but an empty list succeeds.
 */
public class LocalQuestionsTask extends ApiRequest {

	public LocalQuestionsTask(TaskListener l) {
		super(l);
	}

	@Override
	public void run() {
		String key = (String)this.params;
		this.loadLocalByKey(key);
	}
	
	private void loadLocalByKey(String localType) {
        WrongQuestionDb db = WrongQuestionDb.getInstance(BootApp.getContext());
        ArrayList<QuestioneDto> qlist = db.loadByLocalType(localType);
        if(qlist != null) {
        	this.success = true;
        	this.items = qlist;
        } else {
        	this.success = false;
        }
        this.listener.onTaskDone(this);
	}

}
