package com.branovik.android.splashid.utils;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads icons_map.csv: one "name,icon id" row a line. Rows with fewer than two cells are skipped.
 */
public class IconMapReader extends CSVReader
{
	public IconMapReader(String path) throws IOException
	{
		super(new FileReader(path));
	}

	/**
	 * Maps each trimmed name to its trimmed icon id; a later row with the same name wins.
	 */
	public HashMap<String, String> parse() throws IOException
	{
		HashMap<String, String> iconMap = new HashMap<String, String>();
		String[] row;
		while ((row = readNext()) != null)
		{
			if (row.length < 2)
				continue;
			iconMap.put(row[0].trim(), row[1].trim());
		}
		return iconMap;
	}
}
