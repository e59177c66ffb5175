package com.norsarix.bluetooth;

/**
 * One row of the device picker list: a bonded or discovered device, or a heading row.
 */
public class BluetoothDevice2
{
	private String name;
	private final String address;
	private final int type;
	private int rssi;
	private final String stateText;
	private final int category;

	/**
	 * type is the bond state (BluetoothDevice.BOND_*) and category the device type (classic, LE,
	 * dual), as the picker passes them.
	 */
	public BluetoothDevice2(String name, String address, int type, int rssi, String stateText, int category)
	{
		this.name = name;
		this.address = address;
		this.type = type;
		this.rssi = rssi;
		this.stateText = stateText;
		this.category = category;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAddress()
	{
		return address;
	}

	public int getType()
	{
		return type;
	}

	public int getBondState()
	{
		return type;
	}

	public int getRssi()
	{
		return rssi;
	}

	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}

	public String getStateText()
	{
		return stateText;
	}

	public int getCategory()
	{
		return category;
	}

	public int getDeviceType()
	{
		return category;
	}
}
