package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Audio and video files of a tour or poi.
 */
public class Media
{
	private ArrayList<MediaElement> audio;
	private ArrayList<MediaElement> video;

	public ArrayList<MediaElement> getAudio()
	{
		return audio;
	}

	public ArrayList<MediaElement> getVideo()
	{
		return video;
	}

	/**
	 * A single audio or video file.
	 */
	public static class MediaElement
	{
		private String url;

		public String getUrl()
		{
			return url;
		}
	}
}
