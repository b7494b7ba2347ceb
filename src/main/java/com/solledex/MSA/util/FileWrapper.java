/*
 * Wraps a File so a collection of them can be sorted by file name alone, ignoring the directory;
 * compareTo compares the name strings and reduces the result to -1, 0 or 1.
 */
package com.solledex.MSA.util;

import java.io.File;

public class FileWrapper implements Comparable<Object> {
	   private File file;
	    
	   public FileWrapper(File file)
	   {
	      this.file = file;
	   }
	    
	   @Override
	   public int compareTo(Object obj)
	   {
	      assert obj instanceof FileWrapper;
	      FileWrapper castObj = (FileWrapper)obj;
	      return file.getName().compareTo(castObj.getFile().getName()) > 0 ? 1 :
	             (file.getName().compareTo(castObj.getFile().getName()) < 0 ? -1 : 0);
	   }
	    
	   public File getFile()
	   {
	      return file;
	   }


}
