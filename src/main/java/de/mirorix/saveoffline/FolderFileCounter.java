/*
 * Counts the regular files beneath a folder by descending into every subdirectory; folders
 * themselves add nothing to the count.
 */
package de.mirorix.saveoffline;

import java.io.File;

abstract public class FolderFileCounter
{

	public static int getFileCountRecursive(File folder)
	{
		File[] files = folder.listFiles();
		int tmpCnt = 0;

		for (File k : files)
		{
			if (k.isDirectory())
			{
				tmpCnt += getFileCountRecursive(k);
			} else
			{
				tmpCnt++;
			}
		}

		return tmpCnt;
	}
}
