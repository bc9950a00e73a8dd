/*
 * Entry type for devices: cn is its naming attribute and device its default objectClass. Besides
 * the parent organisation inherited from LdapBaseObject it can hold the unit it belongs to.
 */
package com.lanbelor.ldap.objectclass.core;

import com.lanbelor.ldap.objectclass.LdapBaseObject;

import javax.naming.directory.Attributes;

/**
 * An entry of objectClass device, named by cn.
 */
public class Device extends LdapBaseObject {
	private OrganizationalUnit parentOrganisationalUnit;

	public Device(String dn, Attributes attrs) {
		super("cn", "device", dn, attrs);
	}

	public void setParentOrganisationalUnit(OrganizationalUnit parent_organisational_unit) {
		this.parentOrganisationalUnit = parent_organisational_unit;
	}
}
