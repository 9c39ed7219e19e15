/*
 * A serializable hospital: an id, a name and an optional nested Location.
 */
package com.melraro.base.model;

import java.io.Serializable;

/**
 * 医院
 */
public class Hospital implements Serializable {

	/**
	 * hospital_id and title are public and can also be reached through the accessors.
	 */
	public String hospital_id;
	public String title;
	private Location location;

	public String getHospitalId() {
		return hospital_id;
	}

	public void setHospitalId(String hospitalId) {
		this.hospital_id = hospitalId;
	}

	/**
	 * getHospital and setHospital read and write title, the hospital's name, not another Hospital.
	 */
	public String getHospital() {
		return title;
	}

	public void setHospital(String hospital) {
		this.title = hospital;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

}
