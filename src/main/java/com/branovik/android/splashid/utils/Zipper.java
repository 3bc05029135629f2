/*
 * Writes zip archives from a list of names or from one source directory, and each method decides
 * where its inputs come from: app-private files through Context, filesystem paths, the database's
 * directory or the custom-icons directory. The array constructor serves zip, zip2, zipCustomIcons
 * and zipFilesFromDBPath, and the sourceFile constructor serves zipVidFolder, so each method needs
 * the field its constructor sets. Three methods write to app-private storage, while zip2 and
 * zipVidFolder write to a filesystem path. Errors are caught and printed or dropped, and only zip2
 * reports failure, by returning null.
 */
package com.branovik.android.splashid.utils;

import android.content.Context;

import com.branovik.android.splashid.datahandler.SplashIDDatabaseHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {
	Context context;
	/**
	 * Chunk size in bytes for both the buffered input and each read into the copy buffer.
	 */
	private static final int BUFFER = 2048;
	
	private String [] files;
	private String zipFile;
	private String sourceFile;
	
	public Zipper(Context context,String [] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
		this.context = context;
	}

	/**
	 * Lets finally blocks close streams that are null or already closed; a close failure is
	 * printed, not thrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Zipper(Context context,String sourceFile, String zipFile) {
		
		this.sourceFile = sourceFile;
		this.zipFile = zipFile;
		this.context = context;
	}
	
	 /**
	  * srcFile must be a directory. Subdirectories are walked recursively, but entries are named
	  * by file name only, so the archive comes out flat; a second file with the same name makes
	  * putNextEntry throw a ZipException.
	  */
	 private static void addDirToArchive(ZipOutputStream zos, File srcFile) {
         File[] files = srcFile.listFiles();
         for (int i = 0; i < files.length; i++) {

                 if (files[i].isDirectory()) {
                         addDirToArchive(zos, files[i]);
                         continue;
                 }

                 // Any IOException for one file, including a duplicate entry name, skips just that
                 // file and the walk continues; the inner finally still closes the input.
                 try {
                         byte[] tmpBuf = new byte[1024];

                         FileInputStream in = new FileInputStream(files[i]);
                         try {
                         ZipEntry zipEntry = new ZipEntry(files[i].getName());
                         zos.putNextEntry(zipEntry);

                         int len;
                         while ((len = in.read(tmpBuf)) > 0) {
                                 zos.write(tmpBuf, 0, len);
                         }
                         zos.closeEntry();
                         } finally {
                                 in.close();
                         }
                 } catch (IOException ex) {
                 }

         }

 }

	
	 
	/**
	 * Names containing "definition.json" are opened from app-private storage and the rest as
	 * filesystem paths. Each entry is named by the string as given, so a full path keeps its
	 * directories inside the archive.
	 */
	public void zipCustomIcons() {
		FileOutputStream dest = null;
		BufferedInputStream origin = null;
		try  {
			dest = context.openFileOutput(zipFile, Context.MODE_PRIVATE);
			ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < files.length; i++) 
			{
				FileInputStream fi = null;
				if(files[i].contains("definition.json"))
					fi = context.openFileInput(files[i]);
				else
					fi = new FileInputStream(files[i]);

				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(files[i]);
				zipout.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					zipout.write(data, 0, count);
				}
				origin.close();
			}
			// Closing the zip stream writes the archive's central directory and closes dest
			// beneath it; the closes in finally matter only when an exception skips this step.
			zipout.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(origin);
			closeQuietly(dest);
		}
	}
	
	
	/**
	 * Names containing "json" anywhere come from app-private storage; the rest are resolved
	 * against the directory holding the SQL database file, whose path comes from
	 * SplashIDDatabaseHandler.
	 */
	public void zipFilesFromDBPath() {
		FileOutputStream dest = null;
		BufferedInputStream origin = null;
		try  {
			dest = context.openFileOutput(zipFile, Context.MODE_PRIVATE);
			ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			SplashIDDatabaseHandler dbHandler = new SplashIDDatabaseHandler(context);
			
			File dbFile = new File(dbHandler.getSQLDBPath());
			
			String dirPath = dbFile.getParent();
			
			for (int i = 0; i < files.length; i++) 
			{
				FileInputStream fi = null;
				if(files[i].contains("json"))
					fi = context.openFileInput(files[i]);
				else
					fi = new FileInputStream(new File(dirPath, files[i]));

				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(files[i]);
				zipout.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					zipout.write(data, 0, count);
				}
				origin.close();
			}
			zipout.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(origin);
			closeQuietly(dest);
		}
	}
	
     /**
      * Writes to zipFile as a filesystem path; IOExceptions are dropped without a trace, leaving
      * whatever partial file was written.
      */
     public void zipVidFolder() {
    	    /* Creates a zip of vidFolder. */
             FileOutputStream fileWriter = null;
             try {
                     fileWriter = new FileOutputStream(zipFile);
                     ZipOutputStream zos = new ZipOutputStream(fileWriter);
                     addDirToArchive(zos, new File(sourceFile));
                     zos.close();
             } catch (IOException e) {                     
             } finally {
                     closeQuietly(fileWriter);
             }
     }
	
	public void zip() {
		FileOutputStream dest = null;
		FileInputStream fi = null;
		try  {
			dest = context.openFileOutput(zipFile, Context.MODE_PRIVATE);
			ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];
			for (int i = 0; i < files.length; i++) 
			{
				// Digit-only names such as "42" are read from the custom-icons directory, but only
				// when the target is "customicon.zip"; every other name is an app-private file.
				if(zipFile.equals("customicon.zip") && files[i].matches("[0-9]+"))
				{
					File iconsDir = CustomIconUtils.getCustomIconsDirectory(context);
					 fi = new FileInputStream(new File(iconsDir, files[i]));
				}
				else
					fi = context.openFileInput(files[i]);
				 
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(files[i]);
				zipout.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					zipout.write(data, 0, count);
				}
				origin.close();
			}
			zipout.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fi);
			closeQuietly(dest);
		}
	}
	
	/**
	 * Returns zipFile on success and null after any exception. Plain files become entries named by
	 * their last path segment; a directory adds a "name/" entry and then reads only its direct
	 * children, as "name/child".
	 */
	public String zip2()
	{
		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		try
		{			
			 dest = new FileOutputStream(zipFile);
		     ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		    
		     byte data[] = new byte[BUFFER];
		         
		    for(int i = 0; i < files.length; i++) 
		    {
		        String thisFileP = files[i];		        
		        File tFile = new File(files[i]); 
		      
		        if (!tFile.isDirectory()) 
		        {
		        	FileInputStream fi = new FileInputStream(files[i]);
		        	origin = new BufferedInputStream(fi, BUFFER);		        	
		        	// With no slash, lastIndexOf gives -1, so substring(0) keeps the whole name;
		        	// "/a/b/c.txt" gives "c.txt".
		        	int tindex = files[i].lastIndexOf("/");		            
		            String thisFile = files[i].substring(tindex + 1);
		        	ZipEntry entry = new ZipEntry(thisFile);
		        	out.putNextEntry(entry);
		            int count;
		            while ((count = origin.read(data, 0, BUFFER)) != -1) 
		            {
		                out.write(data, 0, count);
		            }
		            origin.close(); 
		        }
		        else
		        {
		        	if(thisFileP.endsWith("/"))
		        	{
		        		
		        	}
                    ZipEntry folderEntry = new ZipEntry(tFile.getName() + "/");
                    out.putNextEntry(folderEntry);
		        	
		            String [] all = tFile.list();
		            for(String aFile : all)  
		            {	
                    	ZipEntry entry = new ZipEntry(tFile.getName() + "/" + aFile);
			        	out.putNextEntry(entry);
		            	
		            	 FileInputStream fi = new FileInputStream(files[i] + "/" + aFile);
			        	 origin = new BufferedInputStream(fi, BUFFER);		
			            int count;
			            while ((count = origin.read(data, 0, BUFFER)) != -1) 
			            {
			                out.write(data, 0, count);
			            }
			            origin.close(); 	
		            }          	
		        }        
		    }
		    out.close();
	}
	catch (Exception e) {
		e.printStackTrace();
		return null;
	} finally {
		closeQuietly(origin);
		closeQuietly(dest);
	}
		
		return zipFile;
	    
	}
	
	 
}
