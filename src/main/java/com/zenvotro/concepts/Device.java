package com.zenvotro.concepts;

/** Device identifies a physical device (usually the reader for a clock)
  * Making a seperate type allows connection to the Java Info Bus
  */
public interface Device {

	/** true if this is the same device */
	public boolean equals(Device d);

	/** is device i.d. */
	public String toString();

}
