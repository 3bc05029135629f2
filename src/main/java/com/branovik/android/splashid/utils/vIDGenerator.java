/*
 * Serialises SplashIDRecord objects into vID text, the CSV form that VIDReader parses.
 * CreateVIDHeader writes a version line and a password line. Each record then adds a "T" row with
 * type name, field labels and mask, and an "F" row with values, mask, labels, category and notes.
 * With a non-empty password, every text column is encrypted and written as uppercase hex, while
 * icon id and mask stay plain numbers. FormatVID and FormatVIDForMultipleRecords emit the v3
 * column layout and the V4 methods add attachment columns, but vidVersion alone chooses the
 * header, so callers must pair the two.
 */
package com.branovik.android.splashid.utils;

import android.content.Context;

import com.branovik.android.splashid.datahandler.SplashIDDatabase;
import com.branovik.android.splashid.encryptionhandler.SplashBlowfishCryptor;
import com.branovik.android.splashid.encryptionhandler.SplashCryptor;
import com.branovik.android.splashid.entities.SplashIDRecord;

import java.util.ArrayList;

public final class vIDGenerator {

    /**
     * CreateVIDHeader maps kVID_VER_4 to the "-v3.0" header and kVID_VER_5 to "-v4.0"; any other
     * value gives "-v0.0", which VIDReader does not recognise.
     */
    public static final int kVID_VER_4 = 0x21;
    public static final int kVID_VER_5 = 0xb;

    String headerCache = null;
    /**
     * Set only for a non-null, non-empty password; while it is null, GetEncryptedHexString returns
     * text unencrypted.
     */
    SplashCryptor cryptor = null;

    String password = null;
    int vidVersion = 0;
    
    /**
     * Encrypted into the header as the password check; VIDReader accepts a password only when
     * decrypting that check gives back this exact text.
     */
    String copyrightText = "Copyright (c) 2001-02 by SplashData, Inc";
	

	Context context;
	
    public vIDGenerator(String password, int vidVersion, Context context) {
    	this.context = context;
        this.password = password;
        this.vidVersion = vidVersion;
        if ((this.password != null) && (!this.password.equals(""))) {
            cryptor = SplashBlowfishCryptor.createRecordDecryptor(password);
        }
    }

    /**
     * Format the Header for the vID
     * Example: SplashID vID File -v4.0 T,xxxxxx
     */
    private String CreateVIDHeader() {
        String strHeader;

        switch (vidVersion) {
            case vIDGenerator.kVID_VER_5:
                strHeader = "SplashID vID File -v4.0"; // V5 FILE IS FORMATTED IDENTICALLY TO V4.0
                break;
            case vIDGenerator.kVID_VER_4:
                strHeader = "SplashID vID File -v3.0";
                break;
            default:
                strHeader = "SplashID vID File -v0.0";
        }

        StringBuffer sb = new StringBuffer();

        sb.append(strHeader);
        sb.append("\n");

        if (password != null && !password.equals("")) {
            sb.append("T");
            sb.append(",");
            sb.append(GetEncryptedHexString(copyrightText));
        } else {
            sb.append("F");
        }

        sb.append("\n");

        return sb.toString();
    }

    /**
     * Returns HexString in upper cases after it is encrypted
     * with given encryptor
     * 
     * @param
     * 		text, this text will be trimmed before encrypting
     */
    private String GetEncryptedHexString(String text) {
        // Trimming happens before encryption and in plain mode too, so " a " is written as "a";
        // leading and trailing spaces of every column are lost.
        text = text.trim();
        String result = text;

        if (cryptor != null) {
            // VIDReader reverses this with hexStringToByteArray before decrypting.
            result = SplashIDUtils.getHex(cryptor.encryptString(text)).toUpperCase();
        }
        return result;
    }
    
    /**
     * Keeps multi-line text on one CSV row: each '\n' becomes a vertical tab (0x0b) and each '\r'
     * is dropped, so "a\r\nb" turns into "a", 0x0b, "b".
     */
    private String formatCarriageReturn(String val)
    {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0; i < val.length(); i++)
    	{
    		char c = val.charAt(i);
    		if(c == '\n')
    			c = 0x0b;
    		if(c != '\r')
    			sb.append(c);
    	}
    	return sb.toString();
    }
    
    private boolean hasComma(String input)
    {
    	// A comma at any position splits a plain column, including the first character. With a
    	// cryptor the column is hex, so a leading comma stays unquoted as before.
    	int index = input.indexOf(',');
    	if(index > 0 || (index == 0 && cryptor == null))
    		return true;
    	
    	return false;
    }
    
    /**
     * Builds one record under its own header. The F row holds the tag, icon, values, mask, labels,
     * category and notes; with ten values and ten labels that is 25 columns, matching
     * readRecordInfo_v3's indexes 0–24. The T row ends with a trailing comma after the mask.
     */
    public String FormatVID(SplashIDRecord record, SplashIDDatabase db) {
        StringBuffer sb = new StringBuffer();

        sb.append(CreateVIDHeader());
        sb.append("T");
        sb.append(",");

        // Icon id and mask are appended as plain numbers, matching the reader's Integer.valueOf on
        // those columns.
        sb.append(record.iconId);
        sb.append(",");

        sb.append(GetEncryptedHexString(record.typeName));
        sb.append(",");

        
        String values[] = record.values;
        String[] fieldNames = record.fieldNames;
        
        // The number of label columns follows fieldNames.length; VIDReader reads ten of them at
        // fixed positions, so a record with a different count shifts later columns.
        for (int i = 0; i < fieldNames.length; ++i)
        {
        	String field = fieldNames[i];
        	// Quotes are added before encryption, so with a cryptor they become part of the
        	// encrypted text; in plain mode a label like a,b is wrapped in double quotes so the
        	// CSV reader keeps it as one column.
        	if(hasComma(field))
	    	{
	    		field = "\"" + field + "\"";
	    	}
            sb.append(GetEncryptedHexString(formatCarriageReturn(field)));
            sb.append(",");
        }
        sb.append(record.mask);
        sb.append(",");
        sb.append("\n");

        sb.append("F");
        sb.append(",");

        sb.append(record.iconId);
        sb.append(",");

        
        for (int i = 0; i < values.length; ++i)
        {
        	String val = values[i];
        	// if it contains comma format the text in quotes
        	if(hasComma(val))
        	{
        		val = "\"" + val + "\"";
        	}
            sb.append(GetEncryptedHexString(formatCarriageReturn(val)));
            sb.append(",");
        }

        sb.append(record.mask);
        sb.append(",");
        
        // The labels are written again in the F row, where the reader takes them as custom fields
        // (columns 13–22 in v3).
        for (int i = 0; i < fieldNames.length; ++i)
        {
        	String field = fieldNames[i];
        	if(hasComma(field))
	    	{
	    		field = "\"" + field + "\"";
	    	}
            sb.append(GetEncryptedHexString(formatCarriageReturn(field)));
            sb.append(",");
        }

        // The category name is trimmed and encrypted but neither quoted nor passed through
        // formatCarriageReturn, unlike notes.
        sb.append(GetEncryptedHexString(record.categoryName));
        sb.append(",");
        String notes = record.notes;
        if(hasComma(notes))
        {
        	notes = "\"" + notes + "\"";
        }
        sb.append(GetEncryptedHexString(formatCarriageReturn(notes)));
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Writes the same rows as FormatVID for each record, all under one header; an empty list
     * yields the header alone. A null fieldNames is replaced by ten labels, "Field1" to "Field10",
     * which keeps the label columns in place.
     */
    public String FormatVIDForMultipleRecords(ArrayList<SplashIDRecord> records, SplashIDDatabase db) {
        StringBuffer sb = new StringBuffer();

        sb.append(CreateVIDHeader());
        
        for(SplashIDRecord r1 : records)
        {
	        sb.append("T");
	        sb.append(",");
	
	        sb.append(r1.iconId);
	        sb.append(",");
	
	        sb.append(GetEncryptedHexString(r1.typeName));
	        sb.append(",");
	        
	        String values[] = r1.values;
	        
	        String fieldNames[] = r1.fieldNames;
	        if(fieldNames == null)
	        	fieldNames = new String[] {"Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7",
	        			"Field8", "Field9", "Field10"};
			
	        for (int i = 0; i < fieldNames.length; ++i)
	        {
	        	String field = fieldNames[i];
	        	if(hasComma(field))
		    	{
		    		field = "\"" + field + "\"";
		    	}
	            sb.append(GetEncryptedHexString(formatCarriageReturn(field)));
	            sb.append(",");
	        }
	        sb.append(r1.mask);
	        sb.append(",");
	        sb.append("\n");
	
	        sb.append("F");
	        sb.append(",");
	
	        sb.append(r1.iconId);
	        sb.append(",");
	              
	        for (int i = 0; i < values.length; ++i)
	        {
	        	String val = values[i];
	        	// if it contains comma format the text in quotes
	        	if(hasComma(val))
	        	{
	        		val = "\"" + val + "\"";
	        	}
	            sb.append(GetEncryptedHexString(formatCarriageReturn(val)));
	            sb.append(",");
	        }
	        
	        sb.append(r1.mask);
	        sb.append(",");
	        
	        for (int i = 0; i < fieldNames.length; ++i)
	        {
	        	String field = fieldNames[i];
	        	if(hasComma(field))
		    	{
		    		field = "\"" + field + "\"";
		    	}
	            sb.append(GetEncryptedHexString(formatCarriageReturn(field)));
	            sb.append(",");
	        }
	
	        sb.append(GetEncryptedHexString(r1.categoryName));
	        sb.append(",");
	        String notes = r1.notes;
	        if(hasComma(notes))
	        {
	        	notes = "\"" + notes + "\"";
	        }
	        sb.append(GetEncryptedHexString(formatCarriageReturn(notes)));
	        sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * The v4 F row inserts three columns after the values: attachment name, attachment key and the
     * record's duid, then the mask. With ten values and ten labels that makes 28 columns, matching
     * readRecordInfo_v4's indexes 0–27, where the duid column is read as attFileName.
     */
    public String FormatVIDV4(SplashIDRecord record, SplashIDDatabase db) {
        StringBuffer sb = new StringBuffer();

        sb.append(CreateVIDHeader());
        sb.append("T");
        sb.append(",");

        sb.append(record.iconId);
        sb.append(",");

        sb.append(GetEncryptedHexString(record.typeName));
        sb.append(",");
        
        String values[] = record.values;
        String[] fieldNames = record.fieldNames;

        for (int i = 0; i < fieldNames.length; ++i) {
        	String fieldValue;
        	fieldValue = fieldNames[i];
        	if(hasComma(fieldValue))
        	{
        		fieldValue = "\"" + fieldValue + "\"";
        	}
            sb.append(GetEncryptedHexString(formatCarriageReturn(fieldValue)));
            sb.append(",");
        }
        sb.append(record.mask);
        sb.append(",");
        sb.append("\n");

        sb.append("F");
        sb.append(",");

        sb.append(record.iconId);
        sb.append(",");


        for (int i = 0; i < values.length; ++i)
        {
        	String val = values[i];
        	// if it contains comma format the text in quotes
        	if(hasComma(val))
        	{
        		val = "\"" + val + "\"";
        	}
            sb.append(GetEncryptedHexString(formatCarriageReturn(val)));
            sb.append(",");
        }

        //Attachment name
        String attName = record.attachmentName;
        // A null attachment name still writes an empty column, so later columns keep their
        // positions.
        if (attName == null) {
            sb.append("");
        } else {
            sb.append(GetEncryptedHexString(attName));
        }

        sb.append(",");

        //Attachment key
        String attKey = record.attachmentKey;
        if (attKey == null) {
            sb.append("");
        } else {
            sb.append(GetEncryptedHexString(attKey));
        }

        sb.append(",");

        // duid is turned into a string and then encrypted like any text column.
        sb.append(GetEncryptedHexString(String.valueOf(record.duid)));
        sb.append(",");

        sb.append(record.mask);
        sb.append(",");

        for (int i = 0; i < fieldNames.length; ++i)
        {
        	String fieldValue;
        	fieldValue = fieldNames[i];
        	if(hasComma(fieldValue))
        	{
        		fieldValue = "\"" + fieldValue + "\"";
        	}
            sb.append(GetEncryptedHexString(formatCarriageReturn(fieldValue)));
            sb.append(",");
        }

        sb.append(GetEncryptedHexString(record.categoryName));
        sb.append(",");
        String notes = record.notes;
        if(hasComma(notes))
        {
        	notes = "\"" + notes + "\"";
        }
        sb.append(GetEncryptedHexString(formatCarriageReturn(notes)));
        sb.append("\n");

        return sb.toString();
    }
    
    /**
     * Repeats FormatVIDV4's rows for each record under one header; unlike
     * FormatVIDForMultipleRecords, there is no default for a null fieldNames.
     */
    public String FormatVIDV4ForMultipleRecords(ArrayList<SplashIDRecord> records, SplashIDDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append(CreateVIDHeader());
        
        for(SplashIDRecord r1 : records)
        {
	        sb.append("T");
	        sb.append(",");
	
	        sb.append(r1.iconId);
	        sb.append(",");
	
	        sb.append(GetEncryptedHexString(r1.typeName));
	        sb.append(",");
	        
	        String values[] = r1.values;
	        
			String[] fieldNames = r1.fieldNames;
	
	        for (int i = 0; i < fieldNames.length; ++i) {
	        	String fieldValue;
	        	fieldValue = fieldNames[i];
	        	if(hasComma(fieldValue))
	        	{
	        		fieldValue = "\"" + fieldValue + "\"";
	        	}
	            sb.append(GetEncryptedHexString(formatCarriageReturn(fieldValue)));
	            sb.append(",");
	        }
	        sb.append(r1.mask);
	        sb.append(",");
	        sb.append("\n");
	
	        sb.append("F");
	        sb.append(",");
	
	        sb.append(r1.iconId);
	        sb.append(",");
	              
	        for (int i = 0; i < values.length; ++i)
	        {
	        	String val = values[i];
	        	// if it contains comma format the text in quotes
	        	if(hasComma(val))
	        	{
	        		val = "\"" + val + "\"";
	        	}
	            sb.append(GetEncryptedHexString(formatCarriageReturn(val)));
	            sb.append(",");
	        }
	        
			//Attachment name
			String attName = r1.attachmentName;
			if (attName == null) {
				sb.append("");
			} else {
				sb.append(GetEncryptedHexString(attName));
			}
	
			sb.append(",");
	
			//Attachment key
			String attKey = r1.attachmentKey;
			if (attKey == null) {
				sb.append("");
			} else {
				sb.append(GetEncryptedHexString(attKey));
			}
	
			sb.append(",");
	
			sb.append(GetEncryptedHexString(String.valueOf(r1.duid)));
			sb.append(",");
	
	        sb.append(r1.mask);
	        sb.append(",");
	        
	        for (int i = 0; i < fieldNames.length; ++i)
	        {
	        	String fieldValue;
	        	fieldValue = fieldNames[i];
	        	if(hasComma(fieldValue))
	        	{
	        		fieldValue = "\"" + fieldValue + "\"";
	        	}
	            sb.append(GetEncryptedHexString(formatCarriageReturn(fieldValue)));
	            sb.append(",");
	        }
	
	        sb.append(GetEncryptedHexString(r1.categoryName));
	        sb.append(",");
	        String notes = r1.notes;
	        if(hasComma(notes))
	        {
	        	notes = "\"" + notes + "\"";
	        }
	        sb.append(GetEncryptedHexString(formatCarriageReturn(notes)));
	        sb.append("\n");
        }

        return sb.toString();
    }
}
