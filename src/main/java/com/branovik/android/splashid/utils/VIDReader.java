/*
 * Reads a vID export as CSV and turns its rows into record-type and record objects. The
 * constructor consumes the header lines at once, capturing the format version and an optional hex
 * password check. isPasswordProtected, and then isCorrectPassword or setPassword, must come before
 * parse, since parse decrypts each text column with the cryptor they install. parse then fills
 * importedRecords in file order, and getImportedData hands that list back.
 */
package com.branovik.android.splashid.utils;

import android.text.TextUtils;

import au.com.bytecode.opencsv.CSVReader;

import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.entities.RecordInfo;
import com.branovik.android.splashid.entities.RecordTypeInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class VIDReader  extends CSVReader 
{
	/**
	 * Mixes RecordTypeInfo and RecordInfo objects in file order, so callers must check each
	 * element's type.
	 */
	ArrayList importedRecords = new ArrayList();
	int recordsCount = 0;
	/**
	 * Becomes 3 or 4 once a known version line is read; otherwise it stays 0 and parse adds null
	 * for each F row.
	 */
	int formatVersion = 0;
	/**
	 * Hex ciphertext from the second column of a header row starting with "T"; empty means the
	 * columns are plain text.
	 */
	String passwordCheck = "";
	SplashCryptor cryptor = null;
	static String  copyrightText = "Copyright (c) 2001-02 by SplashData, Inc";
	
	public ArrayList<Object> getImportedData()
	{
		return importedRecords;
	}
	
	public int getRecordsCount()
	{
		return recordsCount;
	}
	public VIDReader(String path) throws IOException
	{
		super(new BufferedReader (new FileReader(path)));
		parseHeaders();
	}
	
	/**
	 * Passes text through unchanged for unprotected files; otherwise it hex-decodes the text and
	 * decrypts it with cryptor, which must already be set.
	 */
	private String getClearText(String text)
	{
		if(TextUtils.isEmpty(passwordCheck))
		{
			return text;
		}
		
		byte [] cryptortext = SplashIDUtils.hexStringToByteArray(text);
		return cryptor.decryptString(cryptortext);
	}
	
	public boolean isPasswordProtected()
	{
		return !TextUtils.isEmpty(passwordCheck);
	}
	
	public boolean isCorrectPassword(String testpassword)
	{	
		byte [] cryptortext = SplashIDUtils.hexStringToByteArray(passwordCheck);
		SplashCryptor testcryptor = SplashBlowfishCryptor.createRecordDecryptor(testpassword);
		String decrypted = testcryptor.decryptString(cryptortext);
		if(decrypted.equals(copyrightText))
		{
			setPassword(testpassword);
			return true;
		}
		return false;
	}
	
	public void setPassword(String password)
	{
		cryptor = SplashBlowfishCryptor.createRecordDecryptor(password);
	}
	
	private boolean parseHeaders() throws IOException
	{
		 String[] nextLine = null;
		 if((nextLine = readNext()) == null)
			 return false;
		 
		 // Only one leading blank line is skipped before the version line.
		 if(nextLine.length == 0 || nextLine[0].trim().length() == 0)
		 {
			 nextLine = readNext();
		 }
		
		 if(nextLine[0].equals("SplashID vID File -v3.0"))
			 formatVersion = 3;
		 else if(nextLine[0].equals("SplashID vID File -v4.0"))
			 formatVersion = 4;
		 else
			 return false;
		 
		 // Check the password header
		 nextLine = readNext();
		 if(nextLine == null)
			 return false;
		 // A row starting with "F", or with anything but "T", leaves passwordCheck empty.
		 if(nextLine[0].equals("T"))
		 {
			 passwordCheck = nextLine[1];
		 }
		 
		 return true;
	}

	/**
	 * The v3 layout is column 1 icon, 2–11 values, 12 mask, 13–22 custom fields, 23 category and
	 * 24 notes, so 25 columns are needed. A bad mask is printed and the default kept.
	 */
	private RecordInfo readRecordInfo_v3(String[] nextLine)
	{
		RecordInfo info = new RecordInfo();
		
		info.iconId = Integer.valueOf(nextLine[1]);
		info.values = new String[10];
		for(int i = 0; i < 10; i++)
		 	info.values[i] = getClearText(nextLine[i + 2]); 
		try
		{
			info.mask = Integer.valueOf(nextLine[12]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		info.customFields = new String[10];
		for(int i = 0; i < 10; i++)
		 	info.customFields[i] = getClearText(nextLine[i + 13]); 
		
		info.categoryName = getClearText(nextLine[23]);
		info.notes = getClearText(nextLine[24]);
		
		return info;
	}
	
	private RecordInfo readRecordInfo_v4(String[] nextLine)
	{
		RecordInfo info = new RecordInfo();
		
		info.iconId = Integer.valueOf(nextLine[1]);
		info.values = new String[10];
		for(int i = 0; i < 10; i++)
		 	info.values[i] = getClearText(nextLine[i + 2]); 
		
		info.attName = getClearText(nextLine[12]);
		info.attKey = getClearText(nextLine[13]);
		info.attFileName = getClearText(nextLine[14]);
		
		// Unlike v3, a non-numeric mask here throws NumberFormatException out of parse.
		info.mask = Integer.valueOf(nextLine[15]);
		
		info.customFields = new String[10];
		for(int i = 0; i < 10; i++)
		 	info.customFields[i] = getClearText(nextLine[i + 16]); 
		
		info.categoryName = getClearText(nextLine[26]);
		info.notes = getClearText(nextLine[27]);
		
		return info;
	}
	
	public void parse() throws IOException
	{			
		 String[] nextLine;
		 	
        while ((nextLine = readNext()) != null) 
        {
        	if(nextLine.length <= 2)
        		continue;
        	// Uses contains rather than equality and tests "T" first, so a first column such as
        	// "TF" is read as a type row.
        	if(nextLine[0].contains("T"))
        	{
        		RecordTypeInfo info = new RecordTypeInfo();
             
        		
        		try
        		{
        			info.iconId = Integer.valueOf(nextLine[1]);
        		}
        		catch(Exception e)
        		{}
        		 if(nextLine.length >= 3 )
        		 	info.name = getClearText(nextLine[2]);
        		 info.fields = new String[10];
        		 // Field labels are filled only when at least 13 columns exist; otherwise all 10
        		 // slots stay null.
        		 if(nextLine.length >= 13 )
        		 {	
	        		 for(int i = 0; i < 10; i++)
	        		 	info.fields[i] = getClearText(nextLine[i + 3]); 
        		 }
	        	try
	        	{	
	        		// With exactly 13 columns, index 13 is out of range; the exception is
	        		// swallowed and the default mask kept.
	        		if(nextLine.length >= 13 )
	        			info.mask =  Integer.valueOf(nextLine[13]);
	        	}
	        	catch(Exception e)
	        	{
	        		
	        	}
	        	importedRecords.add(info);
        	}
        	else if(nextLine[0].contains("F"))
        	{
        		RecordInfo info = null;
        		recordsCount++;
	        	if(formatVersion == 4)
       				info = readRecordInfo_v4(nextLine);
       			else if(formatVersion == 3)
       				info = readRecordInfo_v3(nextLine);
	        	
	        	importedRecords.add(info);
        	}
        }
	}
	
	
	
}
