/*
 * Holds a ski resort's state as plain mutable fields with getters and setters: whether it is open,
 * base and top altitude, percentage open, and references to slope and lift counts, snow data, and
 * objects of the Misc and Images types. General and Snow are inner classes, so each of their
 * instances is tied to an enclosing Skiresort. Nothing here validates or derives values; every
 * getter returns what the last setter stored, or the field's initial value.
 */
package de.mirorix.objects;

public class Skiresort {

	private Skiresort.General general;
	private Misc misc;
	private Images images;

	private boolean opened;
	/**
	 * Both altitudes start at -1 and keep it until a setter runs, so -1 is what callers see for a
	 * resort whose altitudes were never filled in.
	 */
	private int altitudeBase = -1;
	private int altitudeTop = -1;
	/**
	 * Starts at 0, unlike the altitudes, so an unset percentage reads the same as 0 percent open;
	 * the setter applies no 0 to 100 range check.
	 */
	private int openedPercentage;
	private Snow snow;

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	public int getAltitudeBase() {
		return altitudeBase;
	}

	public void setAltitudeBase(int altitudeBase) {
		this.altitudeBase = altitudeBase;
	}

	public int getAltitudeTop() {
		return altitudeTop;
	}

	public void setAltitudeTop(int altitudeTop) {
		this.altitudeTop = altitudeTop;
	}

	public int getOpenedPercentage() {
		return openedPercentage;
	}

	public void setOpenedPercentage(int openedPercentage) {
		this.openedPercentage = openedPercentage;
	}

	public Snow getSnow() {
		return snow;
	}

	public void setSnow(Snow snow) {
		this.snow = snow;
	}

	public General getGeneral() {
		return general;
	}

	public void setGeneral(General general) {
		this.general = general;
	}

	public Misc getMisc() {
		return misc;
	}

	public void setMisc(Misc misc) {
		this.misc = misc;
	}

	public Images getImages() {
		return images;
	}

	public void setImages(Images images) {
		this.images = images;
	}

	/**
	 * Non-static inner class: every instance holds a reference to an enclosing Skiresort, so code
	 * outside this class creates one through an existing resort, as in resort.new General(), and
	 * setGeneral does not check that the instance came from this resort.
	 */
	public class General {

		/**
		 * Fields are package-private, so other classes in this package can read or write them
		 * without the accessors; open and total counts are stored independently and nothing keeps
		 * an open count at or below its total.
		 */
		int blueSlopesOpen;
		int redSlopesOpen;
		int blackSlopesOpen;
		int liftsTotal;
		int liftsOpen;
		int lengthTotal;
		int lengthOpen;
		int blueSlopesTotal;
		int redSlopesTotal;
		int blackSlopesTotal;
		int countLiftsDrag;

		public int getBlueSlopesOpen() {
			return blueSlopesOpen;
		}

		public void setBlueSlopesOpen(int blueSlopesOpen) {
			this.blueSlopesOpen = blueSlopesOpen;
		}

		public int getRedSlopesOpen() {
			return redSlopesOpen;
		}

		public void setRedSlopesOpen(int redSlopesOpen) {
			this.redSlopesOpen = redSlopesOpen;
		}

		public int getBlackSlopesOpen() {
			return blackSlopesOpen;
		}

		public void setBlackSlopesOpen(int blackSlopesOpen) {
			this.blackSlopesOpen = blackSlopesOpen;
		}

		public int getLiftsTotal() {
			return liftsTotal;
		}

		public void setLiftsTotal(int liftsTotal) {
			this.liftsTotal = liftsTotal;
		}

		public int getLiftsOpen() {
			return liftsOpen;
		}

		public void setLiftsOpen(int liftsOpen) {
			this.liftsOpen = liftsOpen;
		}

		public int getLengthTotal() {
			return lengthTotal;
		}

		public void setLengthTotal(int lengthTotal) {
			this.lengthTotal = lengthTotal;
		}

		public int getLengthOpen() {
			return lengthOpen;
		}

		public void setLengthOpen(int lengthOpen) {
			this.lengthOpen = lengthOpen;
		}

		public int getBlueSlopesTotal() {
			return blueSlopesTotal;
		}

		public void setBlueSlopesTotal(int blueSlopesTotal) {
			this.blueSlopesTotal = blueSlopesTotal;
		}

		public int getRedSlopesTotal() {
			return redSlopesTotal;
		}

		public void setRedSlopesTotal(int redSlopesTotal) {
			this.redSlopesTotal = redSlopesTotal;
		}

		public int getBlackSlopesTotal() {
			return blackSlopesTotal;
		}

		public void setBlackSlopesTotal(int blackSlopesTotal) {
			this.blackSlopesTotal = blackSlopesTotal;
		}

		public int getCountLiftsDrag() {
			return countLiftsDrag;
		}

		public void setCountLiftsDrag(int countLiftsDrag) {
			this.countLiftsDrag = countLiftsDrag;
		}

	}

	/**
	 * Also a non-static inner class. The four snowfall counts start at -1 like the altitudes,
	 * while the three strings start as null; lastSnowfall is kept as text and is never parsed
	 * here.
	 */
	public class Snow {

		int snowfallTop = -1;
		int snowfallBase = -1;
		int snowfallTotalTop = -1;
		int snowfallTotalBase = -1;
		String snowQualityTop;
		String snowQualityBase;
		String lastSnowfall;

		public int getSnowfallTop() {
			return snowfallTop;
		}

		public void setSnowfallTop(int snowfallTop) {
			this.snowfallTop = snowfallTop;
		}

		public int getSnowfallTotalTop() {
			return snowfallTotalTop;
		}

		public void setSnowfallTotalTop(int snowfallTotalTop) {
			this.snowfallTotalTop = snowfallTotalTop;
		}

		public int getSnowfallTotalBase() {
			return snowfallTotalBase;
		}

		public void setSnowfallTotalBase(int snowfallTotalBase) {
			this.snowfallTotalBase = snowfallTotalBase;
		}

		public int getSnowfallBase() {
			return snowfallBase;
		}

		public void setSnowfallBase(int snowfallBase) {
			this.snowfallBase = snowfallBase;
		}

		public String getSnowQualityTop() {
			return snowQualityTop;
		}

		public void setSnowQualityTop(String snowQualityTop) {
			this.snowQualityTop = snowQualityTop;
		}

		public String getSnowQualityBase() {
			return snowQualityBase;
		}

		public void setSnowQualityBase(String snowQualityBase) {
			this.snowQualityBase = snowQualityBase;
		}

		public String getLastSnowfall() {
			return lastSnowfall;
		}

		public void setLastSnowfall(String lastSnowfall) {
			this.lastSnowfall = lastSnowfall;
		}

	}

}
