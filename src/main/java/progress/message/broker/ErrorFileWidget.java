package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

final class ErrorFileWidget {

	/**
	 * Widget needed for reading error strings from
	 * the error message files. Opened files are kept
	 * in a hashtable keyed by file name.
	 * <p>
	 * <I>{@link #readErrorFile}</I>  <br>
	 * <I>{@link #raFileTable}</I>  <br>
	 */

	static Hashtable raFileTable = new Hashtable();


	/**
	 * Method called to return RandomAccessFile for reading error messages
	 * from the broker's error message files.
	 * <p>
	 * @param defaultfilename -name of errorfile to be opened.
	 */
	public static RandomAccessFile getRandomAccessFile(String defaultfilename)
	{
		return (RandomAccessFile)raFileTable.get(defaultfilename);
	}


	/**
	 * Method used to read entire contents of a given error message file
	 * into the provided lookuptable.
	 * @param filename			- String of error message file.
	 * @param lookuptable		- Hashtable to hold error strings.
	 */
	public static int readErrorFile(String filename,Hashtable lookuptable)
	{
		int errors_read =0;
		String currentline = new String();
		RandomAccessFile defaultRAfile = null;
		Long filepointer = null;
		boolean readytoprocess=true;

		try
		{

			String path = Config.ERROR_MSG_FILES_DIR + File.separator + filename;
	
			try
			{	
				defaultRAfile = new RandomAccessFile(path,"r");
			}
			catch(IOException e)
			{
				BrokerComponent.getComponentContext()
					.logMessage(prAccessor.getString("STR254")+filename+ prAccessor.getString("STR255")+Config.ERROR_MSG_FILES_DIR,
							  e, 2);
			}	

			if(defaultRAfile == null)
			{
				return -2;
			}
			else
			{
			
				while(readytoprocess)
				{	
					try
					{
						currentline = defaultRAfile.readLine();
					}
					catch(IOException e)
					{
						readytoprocess = false;
						return -5;
					}
					
					if(currentline == null)
					{
						readytoprocess = false;
					}
					else
					{
						
						if(readytoprocess)
						{
							filepointer = new Long(defaultRAfile.getFilePointer());
							StringTokenizer stcurrentline = new StringTokenizer(currentline);

							if(stcurrentline.hasMoreTokens())
							{
								String aToken = stcurrentline.nextToken();
							
								if(aToken.compareTo("$error")==0)
								{
									if(stcurrentline.hasMoreTokens())
									{
										String error_number = stcurrentline.nextToken();
										errors_read +=1;
										lookuptable.put(error_number,filepointer);
									}
									
								}
							}
						}
					}
				}
			}

			raFileTable.put(filename,defaultRAfile);

		}
		catch (IOException e)
		{
			BrokerComponent.getComponentContext().logMessage(e.toString(), e, 2);
			return errors_read;
		}
		return errors_read;
	}
}
