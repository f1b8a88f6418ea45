package com.mellalin.ldmsagent.callback;

/**
 * Coordinates and address accompany isSuccess, which tells whether the lookup succeeded.
 */
public interface ISuccessFindLocationListener
{
	//notifies that the location lookup has finished with latitude & longitude
	public void onSuccessFindLocation(boolean isSuccess, String address, double gpslatitude,
                                      double gpslongitude);
}
