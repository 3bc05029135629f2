package com.branovik.android.splashid.shield.entities;

/**
 * One name and address the SSN trace report found for the enrolled SSN. header, body and footer
 * are the report's texts (HTML) from the same reply; SSNTrackingFragment shows them as rows
 * around the records.
 */
public class SSNTraceData {

	public static String header = "";
	public static String body = "";
	public static String footer = "";

	String firstName;
	String lastName;
	String dob;
	String address;
	String city;
	String state;
	String zip;
	String rank;
	String source;
	String date;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getDob() {
		return dob;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public String getRank() {
		return rank;
	}

	public String getSource() {
		return source;
	}

	public String getDate() {
		return date;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
