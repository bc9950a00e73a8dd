/*
 * Entry type for organisational units, named by ou with organizationalUnit as default objectClass,
 * holding the devices below it.
 */
package com.lanbelor.ldap.objectclass.core;

import com.lanbelor.ldap.objectclass.LdapBaseObject;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;

/**
 * An entry of objectClass organizationalUnit, named by ou, with its devices.
 */
public class OrganizationalUnit extends LdapBaseObject {
	private List<Device> devices = new ArrayList<>();

	public OrganizationalUnit(String dn, Attributes attrs) {
		super("ou", "organizationalUnit", dn, attrs);
	}

	public String[] getOU() {
		return getValues("ou");
	}

	public Device[] getDevices() {
		// A new array on each call, so changing it leaves the stored list unchanged.
		return devices.toArray(new Device[] {});
	}

	public void setDevices(List<Device> devices) {
		this.devices = devices;
	}
}
