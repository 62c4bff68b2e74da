package sos.util;

/**
 * Keeps the maximum of the values it is shown.
 */
public class MinMaxDouble {
	private double value;

	/**
	 * Starts the maximum at the given value.
	 */
	public void setInit(double value) {
		this.value = value;
	}

	/**
	 * Takes a value.
	 * @return true only when the value is greater than the maximum so far
	 */
	public boolean compareMax(double value) {
		if (this.value < value) {
			this.value = value;
			return true;
		}
		return false;
	}

	public double getValue() {
		return value;
	}
}
