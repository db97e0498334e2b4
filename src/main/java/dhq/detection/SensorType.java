package dhq.detection;

/**
 * Appending constants keeps existing ordinal values, but reordering them changes those values.
 */
public enum SensorType {
	/** Gravity Sensor Type **/
	Gravity, 
	/** Magnetic Sensor Type **/
	Magnetic 
}
