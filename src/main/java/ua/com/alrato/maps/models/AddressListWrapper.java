package ua.com.alrato.maps.models;

import android.location.Address;

import java.util.List;

/**
 * A list of addresses found by the device's geocoder.
 */
public class AddressListWrapper {
	private List<Address> addresses;

	public List<Address> getAddresses() {
		return addresses;
	}
}
