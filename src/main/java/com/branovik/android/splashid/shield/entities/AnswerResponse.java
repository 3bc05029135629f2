/*
 * Plain holder with getters and setters for one question's choices. The setters keep the lists
 * they are given without copying them, so a caller who changes a list after passing it in also
 * changes this object.
 */
package com.branovik.android.splashid.shield.entities;

import java.util.ArrayList;

/** The choices made for one verification question, sent with SUBMIT_ID_REQ_CODE. */
public class AnswerResponse {

	ArrayList<String> answerChoiceIds;
	ArrayList<String> answerNumbers;
	String questionNumber;

	public ArrayList<String> getAnswerChoiceIds() {
		return answerChoiceIds;
	}

	public ArrayList<String> getAnswerNumbers() {
		return answerNumbers;
	}

	public String getQuestionNumber() {
		return questionNumber;
	}

	public void setAnswerChoiceIds(ArrayList<String> answerChoiceIds) {
		this.answerChoiceIds = answerChoiceIds;
	}

	public void setAnswerNumbers(ArrayList<String> answerNumbers) {
		this.answerNumbers = answerNumbers;
	}

	public void setQuestionNumber(String questionNumber) {
		this.questionNumber = questionNumber;
	}
}
