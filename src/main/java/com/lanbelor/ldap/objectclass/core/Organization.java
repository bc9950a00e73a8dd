/*
 * Entry type for organisations, named by o with organization as default objectClass. Besides its
 * attributes it holds the units and devices placed below it, which callers fill through the
 * setters and read back as arrays.
 */
package com.lanbelor.ldap.objectclass.core;

import com.lanbelor.ldap.objectclass.LdapBaseObject;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;

/**
 * An entry of objectClass organization, named by o, with its units and devices.
 */
public class Organization extends LdapBaseObject {
	/**
	 * Starts empty so the getters return empty arrays when nothing was set; the setters keep the
	 * given list itself, so later changes to that list show here.
	 */
	private List<OrganizationalUnit> organisationalUnits = new ArrayList<>();

	private List<Device> devices = new ArrayList<>();

	public Organization(String dn, Attributes attrs) {
		super("o", "organization", dn, attrs);
	}

	public String[] getO() {
		// All o values; getO()[0] is the first name.
		return getValues("o");
	}

	public OrganizationalUnit[] getOrganisationalUnits() {
		return organisationalUnits.toArray(new OrganizationalUnit[] {});
	}

	public void setOrganisationalUnits(List<OrganizationalUnit> organisational_units) {
		this.organisationalUnits = organisational_units;
	}

	public Device[] getDevices() {
		return devices.toArray(new Device[] {});
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}
}
