/*
 * Reads, overwrites or appends whole text files in UTF-8. I/O errors are printed and swallowed
 * rather than thrown. readUTF8 returns whatever text was read before a failure, and the write
 * methods report failure through their boolean result. Each method closes the writer or reader if
 * one was created, which also closes its stream, and otherwise closes only the raw stream.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/*
*  GNUtil.java
*  File I/O
*/

public class GNUtil
{


	/** Read UTF8 text file as String. */
	public static String readUTF8(String fileName)
	{
		StringBuilder fileS = new StringBuilder(4096);
		FileInputStream inputStream = null;
		InputStreamReader reader = null;

		try
		{
			// open file stream
			try
			{
				inputStream = new FileInputStream(fileName);
				reader = new InputStreamReader(inputStream, "UTF8");

				// read file incrementally
				char [] buffer = new char[4096];
				while (true)
				{
					// At most 4096 characters come per read, and only the first n are appended,
					// because the rest of the buffer may still hold text from an earlier pass.
					int n = reader.read(buffer, 0, 4096);					
					if (n == -1)
					{
						// eof
						break;
					}

					// append read text to file buffer
					fileS.append(buffer, 0, n);
				}
			}
			catch (IOException e)
			{
				// The method still returns normally: a missing file gives "", and a failure
				// partway gives the text read so far.
				e.printStackTrace();
			}
		}
		finally
		{
			// Closing the reader also closes its stream. The else branch covers a stream that
			// opened when building the reader then failed.
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}


		return fileS.toString();
	}


	/** Write UTF8 text file from String, replacing any previous copy. */
	public static boolean writeUTF8(String fileName, String fileS)
	{
		FileOutputStream outputStream = null;
		OutputStreamWriter writer = null;
		boolean isSuccess = false;

		try
		{
			try
			{
				// Without the append flag, an existing file is cut to zero length before writing.
				outputStream = new FileOutputStream(fileName);
				writer = new OutputStreamWriter(outputStream, "UTF8");

				// write the string contents
				writer.write(fileS);

				// The writer may still hold encoded text in its buffer at this point; close in the
				// finally block flushes it to the file.
				isSuccess = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return isSuccess;
	}


	/** Append String to a UTF8 text file. */
	public static boolean appendUTF8(String fileName, String fileS)
	{
		FileOutputStream outputStream = null;
		OutputStreamWriter writer = null;
		boolean isSuccess = false;

		try
		{
			try
			{
				// The true flag appends at the end of the file, and creates the file if it does
				// not exist.
				outputStream = new FileOutputStream(fileName, true);
				writer = new OutputStreamWriter(outputStream, "UTF8");

				// append the string contents
				writer.write(fileS);

				isSuccess = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return isSuccess;
	}


}
