package de.mirorix.objects;

/**
 * The project's configuration as answered by the version request.
 */
public class ProjectConfiguration
{
	private VersionInfo versionInfo;

	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	/**
	 * The newest version of the app in the store: its version code (android:versionCode) and the
	 * list of its changes, which may contain html.
	 */
	public static class VersionInfo
	{
		private int versionCode;
		private String changeLog;

		public int getVersionCode()
		{
			return versionCode;
		}

		public String getChangeLog()
		{
			return changeLog;
		}

		public boolean hasChangeLog()
		{
			return changeLog != null && changeLog.length() > 0;
		}
	}
}
