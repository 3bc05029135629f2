/*
 * Writes a list of SplashIDRecord objects to CSV with one row per record. Each row has 13 columns:
 * type name, ten value fields, notes and category name. All rows are collected first and written
 * in a single writeAll, after which the writer is closed in a finally block, so each instance
 * serves one export. Any exception is printed and swallowed rather than passed to the caller.
 */
package com.branovik.android.splashid.screens;

import au.com.bytecode.opencsv.CSVWriter;

import com.branovik.android.splashid.entities.SplashIDRecord;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class CSVExporter extends CSVWriter {
	CSVExporter(FileWriter fileWriter, char delimiter) {
		super(fileWriter, delimiter);
	}

	/**
	 * Each record must have at least ten values at indexes 0 to 9. A shorter array throws before
	 * writeAll, so the catch prints the error and nothing is written, though the writer is still
	 * closed.
	 */
	void exportRecords(ArrayList records) {
		try {
			List<String[]> exportContents = new ArrayList<String[]>();
			int recordsCount = records.size();
			String values0 = null;
			String values1 = null;
			String values2 = null;
			String values3 = null;
			String values4 = null;

			String values5 = null;
			String values6 = null;
			String values7 = null;
			String values8 = null;
			String values9 = null;
			for (int i = 0; i < recordsCount; i++) {
				String title = ((SplashIDRecord) records.get(i)).getTypeName();
				values0 = ((SplashIDRecord) records.get(i)).getValues()[0];
				// A null value becomes an empty cell, so each of the ten value columns keeps its
				// position in the row.
				if (values0 == null)
					values0 = "";
				values1 = ((SplashIDRecord) records.get(i)).getValues()[1];
				if (values1 == null)
					values1 = "";
				values2 = ((SplashIDRecord) records.get(i)).getValues()[2];
				if (values2 == null)
					values2 = "";
				values3 = ((SplashIDRecord) records.get(i)).getValues()[3];
				if (values3 == null)
					values3 = "";
				values4 = ((SplashIDRecord) records.get(i)).getValues()[4];
				if (values4 == null)
					values4 = "";
				values5 = ((SplashIDRecord) records.get(i)).getValues()[5];
				if (values5 == null)
					values5 = "";
				values6 = ((SplashIDRecord) records.get(i)).getValues()[6];
				if (values6 == null)
					values6 = "";
				values7 = ((SplashIDRecord) records.get(i)).getValues()[7];
				if (values7 == null)
					values7 = "";
				values8 = ((SplashIDRecord) records.get(i)).getValues()[8];
				if (values8 == null)
					values8 = "";
				values9 = ((SplashIDRecord) records.get(i)).getValues()[9];
				if (values9 == null)
					values9 = "";
				String notes = ((SplashIDRecord) records.get(i)).getNotes();
				String category = ((SplashIDRecord) records.get(i))
						.getCategoryName();
				// Column order: type name, values 0 to 9, notes, category. For example, a record
				// with only values[0] set gives its title, that value, nine empty cells, then its
				// notes and category.
				String[] entries = { title, values0, values1, values2, values3,
						values4, values5, values6, values7, values8, values9,
						notes, category };
				exportContents.add(entries);
			}
			writeAll(exportContents);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing here runs on success and on failure alike. Later writes on this instance
				// are not possible.
				close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
