/*
 * Opens the named file as a BufferedReader over a FileReader; callers must close it.
 */
package tools.utils;

import java.io.BufferedReader;
import java.io.FileReader;

public class general {
	public static BufferedReader getBufferedReader(String fileName) throws Exception{
		return(new BufferedReader(new FileReader(fileName)));
	}
}
