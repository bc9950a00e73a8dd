/*
 * Checked exception that LdapActionHandler.modifyLdapEntry throws when the given modifyTimestamp
 * or entryCSN differs from the stored one. It holds the stored attributes read for that check, so
 * a caller can rebuild the current entry and attach it through setLdapObject.
 */
package com.lanbelor.ldap.exception;

import com.lanbelor.ldap.objectclass.LdapBaseObject;

import javax.naming.directory.Attributes;

/**
 * Thrown when an entry is written from a copy that is older than the stored entry. It carries the
 * stored attributes, and the caller may attach the stored entry as an object.
 */
public class ConcurrentModificationException extends Exception {
	private static final long serialVersionUID = -8315617467424906210L;

	private final Attributes attributes;

	/**
	 * Null until a caller sets it; it is not final because it is attached after the exception is
	 * created.
	 */
	private LdapBaseObject ldapObject;

	public ConcurrentModificationException(String dn, Attributes attributes) {
		super("The entry " + dn + " was modified since it was read");
		// The attributes are kept as given, including the stored modification values.
		this.attributes = attributes;
	}

	/**
	 * Returns the attributes of the stored, newer entry.
	 */
	public Attributes getAttributes() {
		return attributes;
	}

	public LdapBaseObject getLdapObject() {
		return ldapObject;
	}

	public void setLdapObject(LdapBaseObject ldap_object) {
		this.ldapObject = ldap_object;
	}
}
