/*
 * Deletes directory trees depth-first: deleteFolder removes a folder and all its contents,
 * returning false at the first entry that cannot be deleted, while
 * deleteFolderContentExceptPattern deletes only files whose names contain none of the given
 * substrings and never removes a folder.
 */
package de.mirorix.saveoffline;

import java.io.File;

abstract public class FolderDeleter
{

	public static boolean deleteFolder(File folder)
	{
		if (folder != null)
		{
			File[] files = folder.listFiles();
			// listFiles gives null for a plain file or an unreadable path, so those cases return
			// false without deleting anything.
			if (files != null)
			{
				for (File file : files)
				{
					if (file.isDirectory())
					{
						if (!deleteFolder(file))
						{
							// Deleting didn't work => return false
							return false;
						}
					} else
					{
						if (!file.delete())
						{
							return false;
						}
					}
				}

				return folder.delete();
			}
		}

		return false;
	}

	public static void deleteFolderContentExceptPattern(File folder, String... pattern)
	{
		if (folder != null)
		{
			File[] files = folder.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					boolean fileContainsPattern = false;

					// Don't delete, if file contains one of the patterns
					// specified

					for (int i = 0; i < pattern.length; i++)
					{
						String fName = file.getName();
						if (fName.contains(pattern[i]))
						{
							fileContainsPattern = true;
							break;
						}
					}

					if (!fileContainsPattern)
					{
						if (file.isDirectory())
						{
							// A subfolder whose name matches a pattern is kept whole.
							deleteFolderContentExceptPattern(file, pattern);
						} else
						{
							file.delete();
						}
					}
				}
			}
		}
	}
}
