/*
 * Gives subclasses the basic directory operations: each method works on an LdapContext from
 * openConnection, which the caller closes, and reads, searches, creates, replaces or removes
 * entries through it. Reads ask for the user attributes and also modifiersName, modifyTimestamp
 * and entryCSN, so an object that was read carries what it needs for a later concurrency check in
 * modifyLdapEntry. Writes remove those three attributes before sending, then read them back on the
 * same connection, so the caller can store the values the directory just assigned.
 * getRemoteLdapConnection builds a separate connection from another configuration, such as one of
 * its remote nodes.
 */
package com.lanbelor.ldap.action;

import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.objectclass.LdapBaseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Reads and writes directory entries over connections it opens from its {@link LdapConnection}.
 * Entries are read with their modifiersName, modifyTimestamp and entryCSN, which the directory
 * sets on every write and which serve to detect concurrent modifications.
 */
public class LdapActionHandler implements Serializable {
	private static final long serialVersionUID = -2291385404167930409L;

	/**
	 * The attributes the directory sets on every write; they are never written themselves.
	 */
	private static final String[] MODIFICATION = { "modifiersName", "modifyTimestamp", "entryCSN" };

	/**
	 * All user attributes together with the modification information.
	 */
	private static final String[] ALL_ATTRIBUTES = { "*", "modifiersName", "modifyTimestamp", "entryCSN" };

	private final LdapConnection ldapConnection;

	/**
	 * Uses the directory configured in ldap.properties.
	 */
	public LdapActionHandler() {
		this(new LdapConnection());
	}

	public LdapActionHandler(LdapConnection connection) {
		this.ldapConnection = connection;
	}

	public LdapConnection getLdapConnection() {
		return ldapConnection;
	}

	public String getBaseDN() {
		return ldapConnection.getLdapConfiguration().getBaseDN();
	}

	/**
	 * Opens a new connection, which the caller closes.
	 */
	protected LdapContext openConnection() throws NamingException {
		return ldapConnection.open();
	}

	/**
	 * Only builds the connection object, for example from getLdapConfiguration().getRemoteNode(0);
	 * nothing is contacted until open() is called on it.
	 */
	protected LdapConnection getRemoteLdapConnection(LdapConfiguration ldap_configuration) {
		return new LdapConnection(ldap_configuration);
	}

	/**
	 * Returns the attributes of the entry, or empty attributes when there is no such entry.
	 */
	protected Attributes getLdapEntry(LdapContext dctx, String dn) throws NamingException {
		try {
			// The "*" returns all user attributes; operational attributes such as modifyTimestamp
			// come back only because they are named explicitly.
			return dctx.getAttributes(dn, ALL_ATTRIBUTES);
		} catch (NameNotFoundException e) {
			// A missing entry becomes an empty, case-insensitive set rather than null, so callers
			// test size(); isEntryExisting depends on this.
			return new BasicAttributes(true);
		}
	}

	protected Hashtable<String, Attributes> getLdapEntries(LdapContext dctx, String base, String filter)
			throws NamingException {
		// Subtree scope includes the base entry itself, so searching on an entry's DN also returns
		// that entry.
		return getLdapEntries(dctx, base, filter, SearchControls.SUBTREE_SCOPE, null);
	}

	protected Hashtable<String, Attributes> getLdapEntries(LdapContext dctx, String base, String filter,
			String[] returnAttributes) throws NamingException {
		return getLdapEntries(dctx, base, filter, SearchControls.SUBTREE_SCOPE, returnAttributes);
	}

	protected Hashtable<String, Attributes> getLdapEntries(LdapContext dctx, String base, String filter, int scope)
			throws NamingException {
		return getLdapEntries(dctx, base, filter, scope, null);
	}

	/**
	 * Searches below the base and returns the attributes of each entry found by its full DN.
	 * 
	 * @param scope
	 *            {@link SearchControls#ONELEVEL_SCOPE} for the direct children, SUBTREE_SCOPE for the whole subtree
	 * @param returnAttributes
	 *            null for all user attributes with the modification information
	 */
	protected Hashtable<String, Attributes> getLdapEntries(LdapContext dctx, String base, String filter, int scope,
			String[] returnAttributes) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(scope);
		// "1.1" or any other explicit list replaces ALL_ATTRIBUTES completely, so the modification
		// attributes are then absent unless listed.
		controls.setReturningAttributes(returnAttributes == null ? ALL_ATTRIBUTES : returnAttributes);
		Hashtable<String, Attributes> entries = new Hashtable<>();
		NamingEnumeration<SearchResult> results = dctx.search(base, filter, controls);
		while (results.hasMore()) {
			SearchResult result = results.next();
			// Keyed by the full DN because a SearchResult's own name is relative to the base; no
			// match gives an empty table, and a duplicate DN would overwrite.
			entries.put(result.getNameInNamespace(), result.getAttributes());
		}
		return entries;
	}

	protected boolean isEntryExisting(LdapContext dctx, LdapBaseObject ldap_object) throws NamingException {
		return getLdapEntry(dctx, ldap_object.getDN()).size() > 0;
	}

	/**
	 * Creates the entry and returns the modification information the directory set.
	 */
	protected Attributes addLdapEntry(LdapContext dctx, String dn, Attributes attrs) throws NamingException {
		// The context returned for the new entry is closed at once; the modification attributes
		// are left out because only the directory may set them.
		dctx.createSubcontext(dn, withoutModification(attrs)).close();
		// Read back immediately so the result matches this write; callers can pass it to
		// setModification.
		return dctx.getAttributes(dn, MODIFICATION);
	}

	/**
	 * Replaces each given attribute of the entry and returns the modification information the
	 * directory set. With check_concurrency, nothing is written when the given modifyTimestamp or
	 * entryCSN differs from the stored one.
	 * 
	 * @throws ConcurrentModificationException
	 *             with the stored attributes, when the check finds the entry modified
	 */
	protected Attributes modifyLdapEntry(LdapContext dctx, String dn, Attributes attrs, boolean check_concurrency)
			throws NamingException, ConcurrentModificationException {
		if (check_concurrency) {
			// A missing entry gives empty stored attributes, so any timestamp or CSN the caller
			// sends differs and the write is refused.
			Attributes stored = getLdapEntry(dctx, dn);
			for (String id : new String[] { "modifyTimestamp", "entryCSN" }) {
				// Attribute equality compares ID and values; e.g. an object read before another
				// write holds modifyTimestamp T1 while the store holds T2, so it throws and
				// nothing is written. An attribute absent from attrs is not checked at all.
				if (attrs.get(id) != null && !attrs.get(id).equals(stored.get(id)))
					throw new ConcurrentModificationException(dn, stored);
			}
		}
		List<ModificationItem> items = new ArrayList<>();
		// REPLACE_ATTRIBUTE sets each given attribute to exactly its values; attributes not in
		// attrs keep their stored values, so leaving one out does not delete it.
		NamingEnumeration<? extends Attribute> attributes = withoutModification(attrs).getAll();
		while (attributes.hasMore())
			items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attributes.next()));
		// Goes through the overload so a subclass that overrides it changes every write path.
		modifyLdapEntry(dctx, dn, items.toArray(new ModificationItem[] {}));
		return dctx.getAttributes(dn, MODIFICATION);
	}

	private static Attributes withoutModification(Attributes attrs) {
		// Cloned so the caller's attributes, often an object's own copy with its timestamp, stay
		// unchanged.
		Attributes entry = (Attributes) attrs.clone();
		for (String id : MODIFICATION)
			entry.remove(id);
		return entry;
	}

	protected void modifyLdapEntry(LdapContext dctx, String dn, ModificationItem[] modifications)
			throws NamingException {
		dctx.modifyAttributes(dn, modifications);
	}

	/**
	 * Removes the entry and all entries below it.
	 * 
	 * @return false when there is no such entry
	 */
	protected boolean removeLdapEntryAndSubtree(LdapContext dctx, String dn) throws NamingException {
		List<String> dns;
		try {
			// "1.1" asks for no attributes since only the DNs are needed; a missing base raises
			// NameNotFoundException, which here means there is nothing to remove.
			dns = new ArrayList<>(getLdapEntries(dctx, dn, "(objectClass=*)", new String[] { "1.1" }).keySet());
		} catch (NameNotFoundException e) {
			return false;
		}
		// a child's DN is longer than its parent's, so children are removed first
		dns.sort(Comparator.comparingInt(String::length).reversed());
		// Each removal is separate, so a failure part way leaves the entries already removed gone.
		for (String entry : dns)
			dctx.destroySubcontext(entry);
		return true;
	}
}
