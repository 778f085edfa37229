/*
 * Shows a question's options as tappable rows and marks them right or wrong as the user answers,
 * writing the results back into the question's and options' fields. setQuestion hands the question
 * to buildList, which fills optionMap by choice, tags each row with its choice, restores icons
 * from saved selection flags and counts the comma-separated answers. The shared click listener
 * branches on the practice type. Types 3 and 8 only toggle options; other types grade each tap,
 * reveal the correct answers on a wrong one, store the question in WrongQuestionDb and call the
 * listener. showRight reveals the answers without grading.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.xystudy.R;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.OptionDto;
import com.xd.xystudy.bean.QuestioneDto;
import com.xd.xystudy.database.WrongQuestionDb;

import java.util.HashMap;

public class OptionList extends LinearLayout{
	
	QuestioneDto question;
	LinearLayout listContainer;
	OnAnswerWrongListener onAnswerWrongListener;
	/**
	 * Choice handled by the last graded tap; a repeated tap on it is ignored.
	 */
	private String lastClickChoice;
	/**
	 * Copy of the answer string, such as "A,C", used for both exact and substring matches.
	 */
	private StringBuffer answerCopy;
	

	// 练习类型，3 和 8 为多选题
	private int type;

	
	public void setPracticeType(int type) {
		this.type = type;
	}

	/**
	 * Total number of comma-separated answers, set by buildList.
	 */
	private int answerCount=1;
	/**
	 * Correct answers still to be found; when this reaches zero the question is marked right.
	 */
	private int answerCopyCount = 1;
	HashMap<String,OptionDto> optionMap = new HashMap<String,OptionDto>();
	
	public OptionList(Context context) {
		super(context);
		init();
	}

	public OptionList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setOnAnswerWrongListener(OnAnswerWrongListener onAnswerWrongListener){
		this.onAnswerWrongListener = onAnswerWrongListener;
	}
	
	OnClickListener onClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			String choice = (String) v.getTag();
			OptionDto opt = optionMap.get(choice);
			
			// 判断多项选择题的逻辑
			if(type == 3 || type == 8){
				// In multi-select mode each tap toggles the option, and isRight simply mirrors the
				// selection.
				if(opt.iSelected){
					((ImageView)v.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_option_n);
					opt.iSelected = false;
					opt.isRight = false;
				}else{
					((ImageView)v.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_right);
					opt.iSelected = true;
					opt.isRight = true;
				}
				
				lastClickChoice = choice;
				// With every option unselected again the question is unanswered.
				question.answered=false;
				for(OptionDto o : optionMap.values()){
					if(o.iSelected) question.answered=true;
				}
			}else{// 其他类型题型
				// Tapping the same choice twice in a row, or an option already marked, is ignored.
				if(!choice.equals(lastClickChoice) && !opt.iSelected){
					// An exact match with the whole answer string is the single-answer case; a
					// question that is already answered keeps its state.
					if(answerCopy.toString().equals(choice)){
						if(!question.answered){
							((ImageView)v.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_right);

							question.answerRight=true;
							question.answered=true;
							opt.iSelected=true;
							opt.isRight=true;
						}
					}else {
						// For answers "A,C", tapping A matches by substring and leaves one answer
						// to find; tapping C then brings the count to zero and sets answerRight.
						if(answerCopyCount >0 && answerCopy.toString().contains(choice)){//case:用户选以前选两个正确答案中的一个
							((ImageView)v.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_right);
							opt.iSelected=true;
							opt.isRight=true;
							question.answered=true;
							answerCopyCount--;
							if(answerCopyCount == 0){
								question.answerRight=true;
							}

						}else if(!question.answered||(question.answered&&answerCount>1&&question.answerRight)){
							//case:多选题错误一次
							//case:用户选以前选错误答案,case:多个错误答案选第一个错误的
							((ImageView)v.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_wrong);
							// Every correct option is revealed and marked right, and then the
							// tapped option is marked wrong.
							if(answerCount>1){
								for(String ch : question.answers.split(",")){
									View correct = listContainer.findViewWithTag(ch);
									OptionDto opts = optionMap.get(ch);
									opts.iSelected=true;
									opts.isRight=true;
									((ImageView)correct.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_right);
								}
							}else{
								View correct = listContainer.findViewWithTag(question.answers);
								((ImageView)correct.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_right);
								OptionDto o = optionMap.get(question.answers);
								o.iSelected=true;
								o.isRight=true;
							}
							opt.iSelected=true;
							opt.isRight=false;
							// For logged-in users the wrong question is stored by id; otherwise it
							// is stored under the question's localType. In both cases it is added
							// only if not already present.
							if(!TextUtils.isEmpty(AppConstants.sessionToken)){//已登录
								//检查是否已有该错误题
								//如果不存在该错误题，将该题保存到数据库
								if(!WrongQuestionDb.getInstance(getContext().getApplicationContext()).containsQuestion(question.id)){
									WrongQuestionDb.getInstance(getContext().getApplicationContext()).addQuestion(question);
								}
							}else{//未登录
								if(!WrongQuestionDb.getInstance(getContext().getApplicationContext()).containsQuestionWithLocalType(question.localType,question.id)){
									WrongQuestionDb.getInstance(getContext().getApplicationContext()).addQuestionWithLocalType(question.localType, question);
								}
							}
							
							// The question records the wrong choice and counts as answered, so
							// further wrong taps on a single-answer question are ignored.
							question.answerRight=false;
							question.wrongTag = choice;
							lastClickChoice = choice;
							question.answered = true;
							if(onAnswerWrongListener != null){
								onAnswerWrongListener.onAnswerWrong(question.position);
							}

						}
				
					}
				}
			}
		}
		
	};
	
	private void init(){
		listContainer = (LinearLayout) LinearLayout.inflate(getContext(), R.layout.component_option_list, null);
		addView(listContainer,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	private void buildList(){
		
		int size = question.options.size();
		for(int i=0;i<size;i++){
			OptionDto opt = question.options.get(i);
			// A later option with the same choice replaces the earlier one in the map.
			optionMap.put(opt.choice, opt);
			
			LinearLayout view = (LinearLayout) LinearLayout.inflate(getContext(), R.layout.component_option_list_item, null);
			// The choice tag lets the click listener and showRight find both the row and its
			// OptionDto.
			view.setTag(opt.choice);

			TextView info = (TextView) view.findViewById(R.id.option_info);
			info.setText(String.format("%s、%s",opt.choice,opt.content));
			view.setOnClickListener(onClickListener);
			
			// Restores icons from the flags kept in each OptionDto, so a rebuilt list shows
			// earlier answers.
			if(opt.iSelected&&opt.isRight){
				((ImageView)view.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_right);
			}else if(opt.iSelected&&!opt.isRight){
				((ImageView)view.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_wrong);
			}
			
			listContainer.addView(view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			if(i<size-1){
				listContainer.addView(LinearLayout.inflate(getContext(),R.layout.component_divider, null),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		
		answerCopy=new StringBuffer(question.answers);
		// 统计问题答案的个数。
		answerCount = answerCopyCount = question.answers.split(",").length;
		
	}
	
	/**
	 * 显示正确答案，并将题目标记为已答对
	 */
	public void showRight(){
		//有多个正确答案的时候
		if(answerCount > 1){
			for(String ch : question.answers.split(",")){
				View correct = listContainer.findViewWithTag(ch);
				OptionDto opts = optionMap.get(ch);
				opts.iSelected=true;
				opts.isRight=true;
				((ImageView)correct.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_right);
			}
		}else{//一个正确答案的时候
			OptionDto o = optionMap.get(question.answers);
			View correct = listContainer.findViewWithTag(question.answers);
			((ImageView)correct.findViewById(R.id.ic_state)).setImageResource(R.drawable.ic_right);
			o.iSelected=true;
			o.isRight=true;
		}
		question.answered=true;
		question.answerRight=true;
		question.showRight=true;
		// showRight also fires this listener with the question's position.
		if(onAnswerWrongListener != null){
			onAnswerWrongListener.onAnswerWrong(question.position);
		}
		
	}
	
	public void setQuestion(QuestioneDto question) {
		this.question = question;
		// A null question, or one without options, builds no rows.
		if(question != null){
			if(question.options.size() > 0){
				buildList();
			}
		}
	}



	public interface OnAnswerWrongListener{
		public void onAnswerWrong(int position);
	}
	

}
