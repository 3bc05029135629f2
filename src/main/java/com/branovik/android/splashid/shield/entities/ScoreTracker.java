/*
 * Keeps one process-wide score record, with url, score, date and factor list, reached through
 * getInstance.
 */
package com.branovik.android.splashid.shield.entities;

import java.util.ArrayList;

public class ScoreTracker {
	String url;
	String score;
	String scoreDate;
	ArrayList scoreFactors;
	static ScoreTracker instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ScoreTracker getInstance() {
		if (instance == null) {
			instance = new ScoreTracker();
		}
		return instance;
	}
	
	private ScoreTracker() {

	}
	
	/**
	 * Resets score, date and factors but leaves url as it was.
	 */
	public void clearAll() {
		score=null;
		scoreDate=null;
		scoreFactors=null;
	}
	
	public String getScore() {
		return score;
	}

	public String getScoreDate() {
		return scoreDate;
	}

	public ArrayList<String> getScoreFactors() {
		return scoreFactors;
	}

	public String getUrl() {
		return url;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setScoreDate(String scoreDate) {
		this.scoreDate = scoreDate;
	}

	public void setScoreFactors(ArrayList<String> scoreFactors) {
		this.scoreFactors = scoreFactors;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
