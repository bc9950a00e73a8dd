/*
 * Base of the entry types: it keeps the entry's DN and a case-insensitive copy of its attributes,
 * and reads every value back as text. Subclasses pass their naming attribute and default
 * objectClass; createDN builds the DN once the naming value is set. getLdapAttributes hands a copy
 * to LdapActionHandler's write methods, and the modification values they return come back in
 * through setModification. Because modifyTimestamp and entryCSN travel with the attributes, a
 * later write can be checked against the stored entry.
 */
package com.lanbelor.ldap.objectclass;

import com.lanbelor.ldap.objectclass.core.Organization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.Rdn;

/**
 * One directory entry: its DN and its attributes, including the modifiersName, modifyTimestamp and
 * entryCSN it was read or last written with.
 */
public abstract class LdapBaseObject implements Serializable {
	private static final long serialVersionUID = 4812376459135826512L;

	private static final String MODIFIERS_NAME = "modifiersName";
	private static final String MODIFY_TIMESTAMP = "modifyTimestamp";
	private static final String ENTRY_CSN = "entryCSN";

	/**
	 * E.g. "o" for Organization; only createDN reads it.
	 */
	private final String namingAttribute;

	private final Attributes attributes;

	/**
	 * Not final because createDN and setDN set it after construction, once the parent is known.
	 */
	private String dn;

	private Organization parentOrganisation;

	/**
	 * @param naming_attribute
	 *            the attribute that names the entry in its DN
	 * @param object_class
	 *            the objectClass written when the attributes have none
	 * @param dn
	 *            null for an entry that is not yet written
	 * @param attrs
	 */
	protected LdapBaseObject(String naming_attribute, String object_class, String dn, Attributes attrs) {
		this.namingAttribute = naming_attribute;
		this.dn = dn;
		// The clone keeps the caller's Attributes unchanged when objectClass or the modification
		// values change here; null gives an empty case-insensitive set.
		this.attributes = attrs == null ? new BasicAttributes(true) : (Attributes) attrs.clone();
		// Added only when absent, so an entry read from the directory keeps its stored objectClass
		// values.
		if (attributes.get("objectClass") == null)
			attributes.put("objectClass", object_class);
	}

	public String getDN() {
		return dn;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	/**
	 * Sets the DN from the naming attribute's first value below the given parent.
	 * 
	 * @param parent_dn
	 */
	public void createDN(String parent_dn) {
		// E.g. o "Example Hospital" under "o=example,c=at" gives "o=Example
		// Hospital,o=example,c=at"; escapeValue escapes characters such as ',' or '+'. With no
		// naming value the [0] index throws ArrayIndexOutOfBoundsException.
		dn = namingAttribute + "=" + Rdn.escapeValue(getValues(namingAttribute)[0]) + "," + parent_dn;
	}

	/**
	 * Returns a copy of the attributes to be written, with the modification information they were
	 * read with.
	 */
	public Attributes getLdapAttributes() {
		// A copy, so the caller may put or remove values without changing this object.
		return (Attributes) attributes.clone();
	}

	/**
	 * Takes over the modification information that the directory set on writing.
	 * 
	 * @param modification
	 */
	public void setModification(Attributes modification) {
		// A value missing from the given attributes removes the stored one, so the object ends up
		// with exactly what the directory returned.
		setModifiersName(getValue(modification, MODIFIERS_NAME));
		setModifyTimestamp(getValue(modification, MODIFY_TIMESTAMP));
		setEntryCSN(getValue(modification, ENTRY_CSN));
	}

	public String getModifiersName() {
		return getValue(attributes, MODIFIERS_NAME);
	}

	public void setModifiersName(String modifiers_name) {
		setValue(MODIFIERS_NAME, modifiers_name);
	}

	public String getModifyTimestamp() {
		return getValue(attributes, MODIFY_TIMESTAMP);
	}

	public void setModifyTimestamp(String modify_timestamp) {
		setValue(MODIFY_TIMESTAMP, modify_timestamp);
	}

	public String getEntryCSN() {
		return getValue(attributes, ENTRY_CSN);
	}

	public void setEntryCSN(String entry_csn) {
		setValue(ENTRY_CSN, entry_csn);
	}

	public Organization getParentOrganisation() {
		return parentOrganisation;
	}

	public void setParentOrganisation(Organization parent_organisation) {
		this.parentOrganisation = parent_organisation;
	}

	/**
	 * Returns the first value of the attribute as text, or null when there is none.
	 */
	private static String getValue(Attributes attrs, String id) {
		List<String> values = getValues(attrs.get(id));
		// Only the first value is returned; an attribute with no values counts as absent.
		return values.isEmpty() ? null : values.get(0);
	}

	private void setValue(String id, String value) {
		// Null removes the attribute, so it is neither sent nor compared by a later concurrency
		// check.
		if (value == null)
			attributes.remove(id);
		else
			attributes.put(id, value);
	}

	/**
	 * Returns all values of the attribute as text; empty when there is none.
	 */
	protected String[] getValues(String id) {
		return getValues(attributes.get(id)).toArray(new String[] {});
	}

	private static List<String> getValues(Attribute attribute) {
		List<String> values = new ArrayList<>();
		try {
			if (attribute != null)
				for (Object value : Collections.list(attribute.getAll()))
					values.add(String.valueOf(value));
		} catch (NamingException e) {
			// values held in memory are read without a connection
			throw new IllegalStateException(e);
		}
		return values;
	}

	/**
	 * Shows the entry in LDIF form.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("dn: " + dn);
		// One "id: value" line per value, with attributes in the order getAll returns them.
		for (Attribute attribute : Collections.list(attributes.getAll()))
			for (String value : getValues(attribute))
				sb.append('\n').append(attribute.getID()).append(": ").append(value);
		return sb.toString();
	}
}
