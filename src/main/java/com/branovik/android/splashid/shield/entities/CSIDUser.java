/*
 * Plain holder of the enrollment details, filled by setters and read by getters. No field is
 * checked or reformatted on the way in or out.
 */
package com.branovik.android.splashid.shield.entities;

/**
 * The person enrolled for identity protection, as typed on EnrollShieldFragment and sent with
 * ENROL_REQ_CODE. The date of birth is the digits MMDDYYYY.
 */
public class CSIDUser {

	String firstName;
	String lastName;
	String address;
	String city;
	String state;
	/**
	 * Kept as an int, unlike the other address fields, which are strings.
	 */
	int zipCode;
	String emailAddress;
	/**
	 * A long that holds the MMDDYYYY digits as one number, for example 12251980.
	 */
	long DOB;
	/**
	 * SSN and card number are kept as strings, so their digits are stored exactly as given.
	 */
	String SSN;
	String creditCardNumber;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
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

	public int getZipCode() {
		return zipCode;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public long getDOB() {
		return DOB;
	}

	public String getSSN() {
		return SSN;
	}

	public String getCreditCardNumber() {
		return creditCardNumber;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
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

	public void setZipCode(int zipCode) {
		this.zipCode = zipCode;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setDOB(long DOB) {
		this.DOB = DOB;
	}

	public void setSSN(String SSN) {
		this.SSN = SSN;
	}

	public void setCreditCardNumber(String creditCardNumber) {
		this.creditCardNumber = creditCardNumber;
	}
}
