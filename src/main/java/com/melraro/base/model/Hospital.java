package com.melraro.base.model;

import java.io.Serializable;

/**
 * 医院
 */
public class Hospital implements Serializable {

	private String hospitalId;
	private String hospital;
	private Location location;

	public String getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(String hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

}
