package com.branovik.android.splashid.shield.entities;

import java.io.Serializable;

/** One choice of a verification Question; kept with its Question in a fragment's arguments. */
public class Answer implements Serializable {

	String answerChoiceId;
	String answerNumber;
	String answer;

	public String getAnswerChoiceId() {
		return answerChoiceId;
	}

	public String getAnswerNumber() {
		return answerNumber;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswerChoiceId(String answerChoiceId) {
		this.answerChoiceId = answerChoiceId;
	}

	public void setAnswerNumber(String answerNumber) {
		this.answerNumber = answerNumber;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
