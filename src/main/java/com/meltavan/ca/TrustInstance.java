/*
 * Loads the classpath resource /trust.txt once and caches it as a shared string, using
 * double-checked locking so concurrent first callers read it only once.
 */
package com.meltavan.ca;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TrustInstance {
	private static volatile String trust;
	private static String read(String path) {
		InputStream inputStream = TrustInstance.class.getResourceAsStream(path);
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			while ( ( line = bufferedReader.readLine() ) != null ) {
				// Each line is rejoined with "\n", so CRLF input becomes LF and the text always
				// ends with a newline.
				stringBuilder.append( line + "\n" );
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return stringBuilder.toString();
	}
	public static String trustInstance() {
		if (null == trust) {
			synchronized (TrustInstance.class) {
				// The second check stops a thread that waited on the lock from reading the file
				// again.
				if (null == trust) {
					trust = read("/trust.txt");
				}
			}
		}
		return trust;
	}
}
