/*
 * Holds five integer scores, each with a getter and a setter. No range is enforced, so any int is
 * stored as given, and a score that was never set reads as 0.
 */
package de.mirorix.objects;

@SuppressWarnings("serial")
public class Rating
{
	private int difficulty;
	private int condition;
	private int technique;
	private int qualityOfExperience;
	private int landscape;

	public int getDifficulty()
	{
		return difficulty;
	}

	public void setDifficulty(int difficulty)
	{
		this.difficulty = difficulty;
	}

	public int getCondition()
	{
		return condition;
	}

	public int getTechnique()
	{
		return technique;
	}

	public int getQualityOfExperience()
	{
		return qualityOfExperience;
	}

	public int getLandscape()
	{
		return landscape;
	}

	public void setCondition(int condition)
	{
		this.condition = condition;
	}

	public void setTechnique(int technique)
	{
		this.technique = technique;
	}

	public void setQualityOfExperience(int qualityOfExperience)
	{
		this.qualityOfExperience = qualityOfExperience;
	}

	public void setLandscape(int landscape)
	{
		this.landscape = landscape;
	}
}
