/*
 * Holds one serializable question with its type, text, number, id and list of answers, exposed
 * through plain getters and setters.
 */
package com.branovik.android.splashid.shield.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class Question implements Serializable {

	String questionType;
	String question;
	String questionNumber;
	String questionId;
	ArrayList answers;
	/**
	 * Static, so it is shared by every Question and is not written out when a Question is
	 * serialized.
	 */
	public static String APPLICANT_CHALLENGE_ID;
	public ArrayList<Answer> getAnswers() {
		return answers;
	}

	public String getQuestion() {
		return question;
	}

	public String getQuestionId() {
		return questionId;
	}

	public String getQuestionNumber() {
		return questionNumber;
	}

	public String getQuestionType() {
		return questionType;
	}

	public void setAnswers(ArrayList<Answer> answers) {
		this.answers = answers;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public void setQuestionNumber(String questionNumber) {
		this.questionNumber = questionNumber;
	}

	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}

}
