/*
 * Organizational unit that also reports, from its description values, whether its name may be
 * displayed.
 */
package com.lanbelor.organisation.dataobject;

import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;

import java.util.Arrays;

import javax.naming.directory.Attributes;

/**
 * An organisational unit that tells whether its name may be shown.
 */
public class ExtendedOrganisationalUnit extends OrganizationalUnit {
	public ExtendedOrganisationalUnit(String dn, Attributes attrs) {
		super(dn, attrs);
	}

	/**
	 * Returns whether a description value reads DISPLAYABLE=true.
	 */
	public boolean isDisplayable() {
		// Needs an exact, case-sensitive whole value, so "DISPLAYABLE=TRUE" or a value with extra
		// text does not count.
		return Arrays.asList(getValues("description")).contains("DISPLAYABLE=true");
	}
}
