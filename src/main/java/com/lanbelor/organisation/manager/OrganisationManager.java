package com.lanbelor.organisation.manager;

import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.objectclass.LdapBaseObject;
import com.lanbelor.ldap.objectclass.core.Device;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;
import com.lanbelor.organisation.dataobject.ExtendedOrganisation;
import com.lanbelor.organisation.dataobject.ExtendedOrganisationalUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Reads and writes organisations, their units and their devices in the directory, and copies
 * results to any configured remote nodes. Public methods open their own connection and close it in
 * finally; the overloads that take an LdapContext use the caller's connection.
 */
public class OrganisationManager extends LdapActionHandler {
	private static final long serialVersionUID = 3752577823289062842L;

	/**
	 * Looks up one organisation; this also starts a background copy to the remote nodes.
	 */
	public static void main(String[] args) throws Exception {		
		OrganisationManager om = new OrganisationManager();
		Organization o = om.getOrganisationForDN("o=Example Clinic,o=example,c=at");
		System.out.println(o);
	}

	public OrganisationManager() {
		super();

	}

	public OrganisationManager(LdapConnection connection) {
		super(connection);
	}

	// **************************************************************************
	// --- Organisation---
	// **************************************************************************
	public Organization[] getOrganisationList() throws NamingException, IOException {
		return getOrganisationList(false);
	}

	/**
	 * Returns a list of all organisations.
	 * 
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Organization[] getOrganisationList(boolean including_base) throws NamingException, IOException {
		return getOrganisationList(including_base, null, null);
	}

	/**
	 * Returns a list of all organisations.
	 * 
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Organization[] getOrganisationList(boolean including_base, String filter, String[] returnAttributes)
			throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			List<Organization> organizationList = new ArrayList<>();
			Hashtable<String, Attributes> entries = null;
			if (filter == null) {
				entries = getLdapEntries(dctx, getBaseDN(), "(&(objectClass=organization)(!(objectClass=pwdPolicy)))",
						returnAttributes);
			} else {
				// The caller's filter is inserted unescaped and must be complete parenthesised
				// items. Example: "(st=W)" gives
				// "(&(objectClass=organization)(!(objectClass=pwdPolicy))(st=W))".
				entries = getLdapEntries(dctx, getBaseDN(),
						"(&(objectClass=organization)(!(objectClass=pwdPolicy))" + filter + ")", returnAttributes);
			}
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String dn = e.nextElement();
				// the base organisation is only included on request;
				// IHE-ITI-PWP entries are always skipped
				if ((!including_base && dn.equals(getBaseDN())) || dn.toUpperCase().contains("IHE-ITI-PWP"))
					continue;
				Attributes attrs = entries.get(dn);
				organizationList.add(createOrganisation(dctx, dn, attrs));
			}
			return organizationList.toArray(new Organization[] {});
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Uses the same filter and skip rules as getOrganisationList(false), but reads only the direct
	 * children of the base DN.
	 */
	public Organization[] getOrganisationChildList() throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			List<Organization> organizationList = new ArrayList<>();
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getBaseDN(),
					"(&(objectClass=organization)(!(objectClass=pwdPolicy)))", SearchControls.ONELEVEL_SCOPE);
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String dn = e.nextElement();
				if (dn.equals(getBaseDN()) || dn.toUpperCase().contains("IHE-ITI-PWP"))
					continue;
				Attributes attrs = entries.get(dn);
				organizationList.add(createOrganisation(dctx, dn, attrs));
			}
			return organizationList.toArray(new Organization[] {});
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the organisation specified by the dn.
	 * 
	 * @param organisation_dn
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Organization getOrganisationForDN(String organisation_dn) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			return getOrganisationForDN(dctx, organisation_dn);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the organisation specified by the distinguished name.
	 * 
	 * @param dctx
	 * @param organisation_dn
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	private Organization getOrganisationForDN(LdapContext dctx, String organisation_dn) throws NamingException,
			IOException {
		Attributes attrs = getLdapEntry(dctx, organisation_dn);
		if (attrs.size() == 0)
			return null;
		// Get all unit and device information in this organisation
		Organization organisation = createOrganisation(dctx, organisation_dn, attrs);
		// Every read by DN also starts a background copy of the result to the remote nodes. The
		// caller gets the object at once, without waiting for the copy.
		return writeToRemoteNode(organisation);
	}

	/**
	 * Returns the organisation specified by the o-parameter.
	 * 
	 * @param o
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Organization getOrganisationForName(String o) throws NamingException, IOException {
		return getOrganisationForName(getBaseDN(), o);
	}

	/**
	 * Returns the organisation specified by the o-parameter.
	 * 
	 * @param search_base
	 * @param o
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Organization getOrganisationForName(String search_base, String o) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			return getOrganisationForName(dctx, search_base, o);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the organisation specified by the o-parameter.
	 * 
	 * @param dctx
	 * @param search_base
	 * @param o
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Organization getOrganisationForName(LdapContext dctx, String search_base, String o) throws NamingException,
			IOException {
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, search_base,
				"(&(objectclass=organization)(o=" + escapeFilterValue(o, false) + "))");
		if (entries.size() == 0)
			return null;
		Enumeration<String> e = entries.keys();
		while (e.hasMoreElements()) {
			// Returns the first match that is not an IHE-ITI-PWP entry; null when there is none.
			// Which match comes first is not defined.
			String dn = e.nextElement();
			if (dn.toUpperCase().contains("IHE-ITI-PWP"))
				continue;
			Attributes attrs = entries.get(dn);
			Organization organisation = createOrganisation(dctx, dn, attrs);
			return writeToRemoteNode(organisation);
		}
		return null;
	}

	/**
	 * Returns the Organisation which has another oid. So this organisation has
	 * an oid which is different from its parent.
	 * 
	 * @param oid
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Organization getOrganisationForOID(String oid) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			return getOrganisationForOID(dctx, oid);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the Organisation which has another oid. So this organisation has
	 * an oid which is different from its parent.
	 * 
	 * @param dctx
	 * @param oid
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	private Organization getOrganisationForOID(LdapContext dctx, String oid) throws NamingException, IOException {
		Hashtable<String, Attributes> org = getLdapEntries(dctx, getBaseDN(),
				"(&(objectclass=organization)(description=OID=" + escapeFilterValue(oid, false) + "))");
		if (org.size() == 0)
			return null;
		// When several entries match, which one is taken is not defined, because Hashtable
		// enumeration order is unspecified.
		String dn = org.keys().nextElement();
		Attributes attrs = org.get(dn);
		Organization organisation = createOrganisation(dctx, dn, attrs);
		return writeToRemoteNode(organisation);
	}

	/**
	 * Search organisations with attribute o matching the given parameter.
	 * Attribute o beginning with the given search pattern will match.
	 * 
	 * @param o
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Organization[] searchOrganisation(String o) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			// '*' is kept as a wildcard and one is appended, so "Cli" matches every o starting
			// with Cli.
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getBaseDN(),
					"(&(objectclass=organization)(o=" + escapeFilterValue(o, true) + "*))");
			List<Organization> organizationList = new ArrayList<>();
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String dn = e.nextElement();
				if (dn.toUpperCase().contains("IHE-ITI-PWP"))
					continue;
				Attributes attrs = entries.get(dn);
				organizationList.add(createOrganisation(dctx, dn, attrs));
			}
			return organizationList.toArray(new Organization[] {});
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Creates an {@link Organization} object from the attributes and dn
	 * available.
	 * 
	 * @param dctx
	 * @param dn
	 * @param attrs
	 * @return
	 * @throws NamingException
	 */
	private Organization createOrganisation(LdapContext dctx, String dn, Attributes attrs) throws NamingException {
		// Units are loaded before the devices. Only devices directly below the organisation are
		// attached here; devices below units hang off the units.
		Organization organisation = new Organization(dn, attrs);
		// add sub-entries especially organisational units to the current
		// organisation
		organisation = setOrganisationalUnits(dctx, organisation);
		// add sub-entries especially devices of the current organisation
		return setOrganisationalDevices(dctx, organisation);
	}

	/**
	 * Adds and updates an Organisation and its child entries in the ldap
	 * directory.
	 * 
	 * @param organisation
	 * @param check_concurrency
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public Organization addOrganisation(Organization organisation, boolean check_concurrency) throws NamingException,
			IOException, ConcurrentModificationException {
		String parent_dn = getBaseDN();
		if (organisation.getParentOrganisation() != null) {
			parent_dn = organisation.getParentOrganisation().getDN();
		}
		return addOrganisation(parent_dn, organisation, check_concurrency);
	}

	/**
	 * Adds and updates an Organisation and its child entries in the ldap
	 * directory.
	 * 
	 * @param parent_dn
	 * @param organisation
	 * @param check_concurrency
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public Organization addOrganisation(String parent_dn, Organization organisation, boolean check_concurrency)
			throws NamingException, IOException, ConcurrentModificationException {
		LdapContext dctx = null;
		try {
			if (parent_dn == null)
				parent_dn = getBaseDN();
			dctx = openConnection();

			// write the organisation and its modification information to the
			// ldap-database
			if (organisation.getDN() == null) {
				organisation.createDN(parent_dn);
				// check organisation entry for existance
				if (!isEntryExisting(dctx, organisation)) {
					Attributes modification = addLdapEntry(dctx, organisation.getDN(), organisation
							.getLdapAttributes());
					organisation.setModification(modification);
				} else {
					Attributes modification = modifyLdapEntry(dctx, organisation.getDN(), organisation
							.getLdapAttributes(), check_concurrency);
					organisation.setModification(modification);
				}
			} else {
				Attributes modification = modifyLdapEntry(dctx, organisation.getDN(), organisation.getLdapAttributes(),
						check_concurrency);
				organisation.setModification(modification);
			}

			// Children are written after the organisation, because their DNs are built from the
			// organisation's DN. Each unit written here also starts its own replication thread.
			addOrganisationalUnits(dctx, organisation, check_concurrency);
			addDevices(dctx, organisation, check_concurrency);

			return provideChangesToRemoteNode(organisation);
		} catch (ConcurrentModificationException e) {
			// if a concurrent modification was thrown, create a new
			// Organization from the given thrown exception to be able to
			// react upon the concurrent modification in the application

			// create a new Organization from the out-of-date
			// attributes previously thrown as ConcurrentModificationException
			e.setLdapObject(new Organization(organisation.getDN(), e.getAttributes()));
			throw e;
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Checks for existance of this organisation.
	 * 
	 * @param organisation
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public boolean isOrganisationExisting(String parent_dn, Organization organisation) throws NamingException,
			IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			if (parent_dn == null) {
				parent_dn = getBaseDN();
			}
			return isEntryExisting(dctx, organisation);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Is called on operation write-success to send the written organiastion to
	 * remote nodes.
	 * 
	 * @param organisation
	 * @return
	 */
	private Organization writeToRemoteNode(final Organization organisation) {
		// Replication runs on a separate, unjoined thread. Errors there are only printed and never
		// reach the caller. The thread works on a copy, so the caller's object is left as it is.
		final Organization remote_organisation = copy(organisation);
		Thread providing_thread = new Thread() {
			public void run() {
				provideWrite(remote_organisation);
			}
		};
		providing_thread.start();
		return organisation;
	}

	/**
	 * This method is called indirectly by {@link #writeToRemoteNode(Organization)}. The <code>organisation</code>
	 * is added to each remote node where it is not already existing.
	 *  
	 * @param organisation
	 */
	private void provideWrite(Organization organisation) {		
		// Provide Write to each And every remote node hashed in this object
		if (getLdapConnection().getLdapConfiguration().hasRemoteNodes()) {
			for (int i = 0; i < getLdapConnection().getLdapConfiguration().getRemoteNodesLength(); i++) {
				try {
					LdapConfiguration ldap_configuration = getLdapConnection().getLdapConfiguration().getRemoteNode(i);
					// Provide change to each remote ldap-node
					OrganisationManager manager = new OrganisationManager(getRemoteLdapConnection(ldap_configuration));					
					
					// check for existance of a parent organisation of the given organisation
					String parent_dn = null;
					if (organisation.getParentOrganisation() != null) {
						parent_dn = organisation.getParentOrganisation().getDN();
					}
					Organization parent_organisation = null;
					if (parent_dn != null) {
						// This lookup runs on the local manager, and getOrganisationForDN itself
						// starts another writeToRemoteNode thread. So every ancestor of the
						// organisation is also pushed to the remote nodes, each on its own thread.
						parent_organisation = getOrganisationForDN(parent_dn);
					}					
					// if an organisation has a parent organisation configured (same o) then
					// enshure that this parent organisation is existing in the current node
					if (parent_organisation != null) {
						//if the parent organisation is not existing in the given remote node, then add this organisation to the remote node
						if (!manager.isOrganisationExisting(null, parent_organisation)) {
							System.out.println("Provide ParentOrganisation " + parent_organisation.getDN() + " to remote ldap\n");
							System.out.println("ldap://" + ldap_configuration.getHost() + ":" + ldap_configuration.getPort() + "\n");
							System.out.println("baseDN " + ldap_configuration.getBaseDN());
							// Set the dn of this organisation to null so
							// that the target
							// organisation can be created by remote
							// provide
							parent_organisation.setDN(null);
							parent_organisation.setModifiersName(null);
							parent_organisation.setModifyTimestamp(null);
							parent_organisation.setEntryCSN(null);
							// ignore concurrency cause this provide is not a
							// strict 2-phase-commit
							parent_organisation = manager.addOrganisation(parent_organisation, false);
	
						} else {
							// overtake the needed attributes for the critical transfer
							// topology of the given organisation from the existing
							// organisation in the remote node
							parent_organisation = manager.getOrganisationForName(parent_organisation.getO()[0]);
						}
					}					
					// When there is no parent, or the remote lookup finds none, the entry goes
					// directly under the remote base DN.
					if (parent_organisation != null) {
						parent_dn = parent_organisation.getDN();
					} else {
						parent_dn = manager.getBaseDN();
					}
					
					if (!manager.isOrganisationExisting(parent_dn, organisation)) {
						System.out.println("Provide Organisation " + organisation.getDN() + " to remote ldap\n");
						System.out.println("ldap://" + ldap_configuration.getHost() + ":" + ldap_configuration.getPort() + "\n");
						System.out.println("baseDN " + ldap_configuration.getBaseDN());
						// Set the dn of this organisation to null so that the
						// target organisation can be created by remote provide
						// and therefore also the parent_dn will mappen in
						// remote ldap
						organisation.setDN(null);
						organisation.setModifiersName(null);
						organisation.setModifyTimestamp(null);
						organisation.setEntryCSN(null);
						// ignore concurrency cause this provide is not a strict 2-phase-commit
						manager.addOrganisation(parent_dn, organisation, false);						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Is called on operation modify-success to send the written organiastion to
	 * remote nodes.
	 * 
	 * @param organisation
	 * @return
	 */
	private Organization provideChangesToRemoteNode(final Organization organisation) {
		final Organization remote_organisation = copy(organisation);
		Thread providing_thread = new Thread() {
			public void run() {
				provideChange(remote_organisation);
			}
		};
		providing_thread.start();
		return organisation;
	}

	/**
	 * Is called on operation modify-success to send the written organiastion to
	 * remote nodes.
	 * 
	 * @param organisation
	 */
	private void provideChange(Organization organisation) {
		// Provide Write to each And every remote node hashed in this object
		if (getLdapConnection().getLdapConfiguration().hasRemoteNodes()) {
			for (int i = 0; i < getLdapConnection().getLdapConfiguration().getRemoteNodesLength(); i++) {
				try {
					LdapConfiguration ldap_configuration = getLdapConnection().getLdapConfiguration().getRemoteNode(i);
					// Provide change to each remote ldap-node
					OrganisationManager manager = new OrganisationManager(getRemoteLdapConnection(ldap_configuration));					
					
					// check for existance of a parent organisation of the given organisation
					String parent_dn = null;
					if (organisation.getParentOrganisation() != null) {
						parent_dn = organisation.getParentOrganisation().getDN();
					}
					Organization parent_organisation = null;
					if (parent_dn != null) {
						// The local parent lookup starts its own replication thread for the
						// parent, as in provideWrite.
						parent_organisation = getOrganisationForDN(parent_dn);
					}					
					// if an organisation has a parent organisation configured (same o) then
					// enshure that this parent organisation is existing in the current node
					if (parent_organisation != null) {
						//if the parent organisation is not existing in the given remote node, then add this organisation to the remote node
						if (!manager.isOrganisationExisting(null, parent_organisation)) {
							System.out.println("Provide ParentOrganisation " + parent_organisation.getDN() + " to remote ldap\n");
							System.out.println("ldap://" + ldap_configuration.getHost() + ":" + ldap_configuration.getPort() + "\n");
							System.out.println("baseDN " + ldap_configuration.getBaseDN());
							// Set the dn of this organisation to null so
							// that the target
							// organisation can be created by remote
							// provide
							parent_organisation.setDN(null);
							parent_organisation.setModifiersName(null);
							parent_organisation.setModifyTimestamp(null);
							parent_organisation.setEntryCSN(null);
							// ignore concurrency cause this provide is not a
							// strict 2-phase-commit
							parent_organisation = manager.addOrganisation(parent_organisation, false);
	
						} else {
							// overtake the needed attributes for the critical transfer
							// topology of the given organisation from the existing
							// organisation in the remote node
							parent_organisation = manager.getOrganisationForName(parent_organisation.getO()[0]);
						}
					}					
					if (parent_organisation != null) {
						parent_dn = parent_organisation.getDN();
					} else {
						parent_dn = manager.getBaseDN();
					}					
					
					/*
					 * 
					 * ignore concurrency cause this provide is not a strict 2-phase-commit
					 * if the children does not exist it also is added by the remote manager.
					 * Else it is modified.									 
					 */
					// The dn is set to null so that the remote manager creates it below the remote
					// parent_dn and checks there whether the organisation exists.
					organisation.setDN(null);
					manager.addOrganisation(parent_dn, organisation, false);					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
	}

	/**
	 * Removes this organisation from the ldap directory.<br />
	 * NOTE: It does not return any ldap error code.
	 * 
	 * @param organisation
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public boolean removeOrganisation(Organization organisation) throws NamingException, IOException {
		boolean success = remove(organisation);
		if (success) {
			// remove the reference of the user domicile 'o'
			// to the removed organisation in all user entries
			try {
				// Only the first o value of the organisation is removed from the user entries.
				removeReferencedOrganisationFromUser(organisation.getO()[0]);
			} catch (NamingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Removes this organisation from the ldap directory.<br />
	 * NOTE: It does not return any ldap error code.
	 * 
	 * @param o_dn
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public boolean removeOrganisation(String o_dn) throws NamingException, IOException {
		boolean success = removeObject(o_dn);
		
		// User references are cleaned only after the directory removal succeeded. Errors in that
		// cleanup are printed and do not change the returned result.
		if (success) {
			// Takes the text between the first "o=" and the first comma. Example:
			// "o=Clinic,o=example,c=at" gives "Clinic". The DN is expected to start with its o
			// RDN.
			String o = o_dn.substring(o_dn.indexOf("o=") + 2, o_dn.indexOf(","));
			// remove the reference of the user domicile 'o'
			// to the removed organisation in all user entries
			try {
				removeReferencedOrganisationFromUser(o);
			} catch (NamingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	private void removeReferencedOrganisationFromUser(String o) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			
			// get user entries with the given o attribute
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getBaseDN(),
					"(&(objectClass=person)(o=" + escapeFilterValue(o, false) + "))");
			String dn = null;
			ModificationItem modification = null;
			
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				dn = e.nextElement();
				// get the 'o' attribute and remove the organisation related to the given 'o' parameter
				Attribute attribute = entries.get(dn).get("o");
				// The attribute from the search result is edited in place and then sent back whole
				// as the new value set.
				for (int i = 0; i < attribute.size(); i++) {
					if (attribute.get(i).equals(o)) {
						attribute.remove(i);
					}
				}
				// If no value is left, the whole attribute is removed; otherwise the remaining
				// values replace the stored ones.
				if (attribute.size() == 0) {
					modification = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attribute);						
				} else {
					modification = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);
				}
				// update the reference
				modifyLdapEntry(dctx, dn, new ModificationItem[] {modification});
			}
		} finally {
			if (dctx != null)
				dctx.close();
		}		
	}

	// **************************************************************************
	// --- OrganisationalUnit ---
	// **************************************************************************

	/**
	 * Returns the organisational unit specified by the dn.
	 * 
	 * @param organisational_unit_dn
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public OrganizationalUnit getOrganisationalUnitForDN(String organisational_unit_dn) throws NamingException,
			IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			return getOrganisationalUnitForDN(dctx, organisational_unit_dn);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the organisational unit specified by the distinguished name.
	 * 
	 * @param dctx
	 * @param organisational_unit_dn
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	private OrganizationalUnit getOrganisationalUnitForDN(LdapContext dctx, String organisational_unit_dn)
			throws NamingException, IOException {
		Attributes attrs = getLdapEntry(dctx, organisational_unit_dn);
		if (attrs.size() == 0)
			return null;

		OrganizationalUnit organisational_unit = createOrganisationalUnit(dctx, organisational_unit_dn, attrs);
		return writeToRemoteNode(organisational_unit);
	}

	/**
	 * Retuns an organisational unit specified by the ou name in the given
	 * parent dn.
	 * 
	 * @param parent_dn
	 * @param ou
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public OrganizationalUnit getOrganisationalUnitForName(String parent_dn, String ou) throws NamingException,
			IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			// The filter has no objectClass, so any entry below parent_dn with this ou matches and
			// is wrapped as a unit.
			Hashtable<String, Attributes> unit = getLdapEntries(dctx, parent_dn, "(ou=" + escapeFilterValue(ou, false) + ")");
			if (unit.size() == 0)
				return null;
			String dn = unit.keys().nextElement();
			Attributes attrs = unit.get(dn);
			OrganizationalUnit organisational_unit = createOrganisationalUnit(dctx, dn, attrs);
			return writeToRemoteNode(organisational_unit);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns all organisational units specified by the ou name available under
	 * the base dn.
	 * 
	 * @param ou
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public OrganizationalUnit[] getOrganisationalUnitsForName(String ou) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getBaseDN(),
					"(&(objectclass=organizationalUnit)(ou=" + escapeFilterValue(ou, false) + "))");
			List<OrganizationalUnit> unitList = new ArrayList<>();
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String dn = e.nextElement();
				Attributes attrs = entries.get(dn);
				unitList.add(createOrganisationalUnit(dctx, dn, attrs));
			}
			return unitList.toArray(new OrganizationalUnit[] {});
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the organisational unit which has another oid.
	 * 
	 * @param oid
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public OrganizationalUnit getOrganisationalUnitForOID(String oid) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			return getOrganisationalUnitForOID(dctx, oid);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the organisational unit which has another oid.
	 * 
	 * @param dctx
	 * @param oid
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	private OrganizationalUnit getOrganisationalUnitForOID(LdapContext dctx, String oid) throws NamingException,
			IOException {
		Hashtable<String, Attributes> unit = getLdapEntries(dctx, getBaseDN(),
				"(&(objectclass=organizationalUnit)(description=OID=" + escapeFilterValue(oid, false) + "))");
		if (unit.size() == 0)
			return null;
		String dn = unit.keys().nextElement();
		Attributes attrs = unit.get(dn);
		OrganizationalUnit organisational_unit = createOrganisationalUnit(dctx, dn, attrs);
		return writeToRemoteNode(organisational_unit);
	}

	/**
	 * Creates and returns an {@link OrganizationalUnit} object from the
	 * available attributes and dn.
	 * 
	 * @param dctx
	 * @param dn
	 * @param attrs
	 * @return
	 * @throws NamingException
	 */
	private OrganizationalUnit createOrganisationalUnit(LdapContext dctx, String dn, Attributes attrs)
			throws NamingException {
		// Units built here have no parent organisation set, so their devices get a null parent
		// organisation.
		OrganizationalUnit unit = new OrganizationalUnit(dn, attrs);
		return setOrganisationalUnitDevices(dctx, unit);
	}

	/**
	 * Sets the direct child organisational units of the given organisation.
	 * 
	 * @param dctx
	 * @param organisation
	 * @return
	 * @throws NamingException
	 */
	private Organization setOrganisationalUnits(LdapContext dctx, Organization organisation) throws NamingException {
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, organisation.getDN(),
				"(objectclass=organizationalUnit)", SearchControls.ONELEVEL_SCOPE, null);
		// With no units found, the organisation's unit list is left as it was and is not reset to
		// empty.
		if (entries == null || entries.size() == 0)
			return organisation;
		List<OrganizationalUnit> l = new ArrayList<>();
		Enumeration<String> e = entries.keys();
		OrganizationalUnit unit = null;
		while (e.hasMoreElements()) {
			String dn = e.nextElement();
			Attributes attrs = entries.get(dn);
			unit = new OrganizationalUnit(dn, attrs);
			// The parent must be set before loading devices, because setOrganisationalUnitDevices
			// copies the unit's parent organisation onto each device.
			unit.setParentOrganisation(organisation);
			// Set organisational unit devices here
			unit = setOrganisationalUnitDevices(dctx, unit);
			l.add(unit);
		}
		organisation.setOrganisationalUnits(l);
		return organisation;
	}

	/**
	 * Adds and updates all available ou's in the given organisation.
	 * 
	 * @param dctx
	 * @param organisation
	 * @param check_concurrency
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	private void addOrganisationalUnits(LdapContext dctx, Organization organisation, boolean check_concurrency)
			throws NamingException, IOException, ConcurrentModificationException {
		if (organisation.getOrganisationalUnits().length == 0)
			return;
		OrganizationalUnit[] units = organisation.getOrganisationalUnits();
		// The organisation's DN must already be set, because unit DNs are built from it.
		for (int i = 0; i < units.length; i++) {
			if (units[i].getDN() == null)
				units[i].createDN(organisation.getDN());
			addOrganisationalUnit(dctx, organisation.getDN(), units[i], check_concurrency);
		}
	}

	/**
	 * Adds and updates an OrganisationalUnit in the ldap directory.
	 * 
	 * @param organisation_unit
	 * @param check_concurrency
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public void addOrganisationalUnit(OrganizationalUnit organisation_unit, boolean check_concurrency)
			throws NamingException, IOException, ConcurrentModificationException {
		String parent_dn = getBaseDN();
		if (organisation_unit.getParentOrganisation() != null) {
			parent_dn = organisation_unit.getParentOrganisation().getDN();
		}
		addOrganisationalUnit(parent_dn, organisation_unit, check_concurrency);
	}


	/**
	 * Adds and updates an OrganisationalUnit in the ldap directory.
	 * 
	 * @param organisation_dn
	 * @param organisation_unit
	 * @param check_concurrency
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public OrganizationalUnit addOrganisationalUnit(String organisation_dn, OrganizationalUnit organisation_unit,
			boolean check_concurrency) throws NamingException, IOException, ConcurrentModificationException {
		LdapContext dctx = null;
		try {
			if (organisation_dn == null)
				organisation_dn = getBaseDN();

			dctx = openConnection();
			return addOrganisationalUnit(dctx, organisation_dn, organisation_unit, check_concurrency);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Adds and updates an organisational unit in the ldap directory.
	 * 
	 * @param dctx
	 * @param organisation_dn
	 * @param organisational_unit
	 * @param check_concurrency
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	private OrganizationalUnit addOrganisationalUnit(LdapContext dctx, String organisation_dn,
			OrganizationalUnit organisational_unit, boolean check_concurrency) throws NamingException, IOException,
			ConcurrentModificationException {
		if (organisational_unit.getDN() == null)
			organisational_unit.createDN(organisation_dn);
		// Check entry for existance
		if (!isEntryExisting(dctx, organisational_unit)) {
			Attributes modification = addLdapEntry(dctx, organisational_unit.getDN(), organisational_unit
					.getLdapAttributes());
			organisational_unit.setModification(modification);
			addDevices(dctx, organisational_unit, check_concurrency);
			// Every unit write, new or modified, is copied to the remote nodes in the background.
			return provideChangesToRemoteNode(organisational_unit);
		}
		try {
			Attributes modification = modifyLdapEntry(dctx, organisational_unit.getDN(), organisational_unit
					.getLdapAttributes(), check_concurrency);
			organisational_unit.setModification(modification);
			addDevices(dctx, organisational_unit, check_concurrency);
			return provideChangesToRemoteNode(organisational_unit);
		} catch (ConcurrentModificationException e) {
			// if a concurrent modification was thrown, create a new
			// OrganizationalUnit from the given thrown exception to be able to
			// react upon the concurrent modification in the application

			// create a new OrganizationalUnit from the out-of-date
			// attributes previously thrown as ConcurrentModificationException
			e.setLdapObject(new OrganizationalUnit(organisational_unit.getDN(), e.getAttributes()));
			throw e;
		}
	}

	/**
	 * Checks for the existance of a ou in the ldap database.
	 * 
	 * @param organisation_dn
	 * @param organisational_unit
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public boolean isOrganisationalUnitExisting(String organisation_dn, OrganizationalUnit organisational_unit)
			throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			if (organisation_dn == null) {
				organisation_dn = getBaseDN();
			}
			return isEntryExisting(dctx, organisational_unit);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Is called on operation write-success to send the written organisational
	 * unit to remote nodes.
	 * 
	 * @param organisational_unit
	 * @return
	 */
	private OrganizationalUnit writeToRemoteNode(final OrganizationalUnit organisational_unit) {
		final OrganizationalUnit remote_organisational_unit = copy(organisational_unit);
		Thread providing_thread = new Thread() {
			public void run() {
				provideWrite(remote_organisational_unit);
			}
		};
		providing_thread.start();
		return organisational_unit;
	}

	/**
	 * This method is called indirectly by
	 * {@link #writeToRemoteNode(OrganizationalUnit)}. The
	 * <code>organisational_unit</code> is added to each remote node where it
	 * is not already existing.
	 * 
	 * @param organisational_unit
	 */
	private void provideWrite(OrganizationalUnit organisational_unit) {		
		// Provide Write to each And every remote node hashed in this object
		if (getLdapConnection().getLdapConfiguration().hasRemoteNodes()) {
			for (int i = 0; i < getLdapConnection().getLdapConfiguration().getRemoteNodesLength(); i++) {
				try {
					LdapConfiguration ldap_configuration = getLdapConnection().getLdapConfiguration().getRemoteNode(i);
					// Provide change to each remote ldap-node
					OrganisationManager manager = new OrganisationManager(getRemoteLdapConnection(ldap_configuration));					
					
					// check for existance of a parent organisation of the given organisation
					String parent_dn = null;
					if (organisational_unit.getParentOrganisation() != null) {
						parent_dn = organisational_unit.getParentOrganisation().getDN();
					}
					Organization parent_organisation = null;
					if (parent_dn != null) {
						// The local parent lookup starts its own replication thread for that
						// organisation as well.
						parent_organisation = getOrganisationForDN(parent_dn);
					}					
					// if an organisation has a parent organisation configured (same o) then
					// enshure that this parent organisation is existing in the current node
					if (parent_organisation != null) {						
						//if the parent organisation is not existing in the given remote node, then add this organisation to the remote node
						if (!manager.isOrganisationExisting(null, parent_organisation)) {
							System.out.println("Provide ParentOrganisation " + parent_organisation.getDN() + " to remote ldap\n");
							System.out.println("ldap://" + ldap_configuration.getHost() + ":" + ldap_configuration.getPort() + "\n");
							System.out.println("baseDN " + ldap_configuration.getBaseDN());
							// Set the dn of this organisation to null so
							// that the target
							// organisation can be created by remote
							// provide
							parent_organisation.setDN(null);
							parent_organisation.setModifiersName(null);
							parent_organisation.setModifyTimestamp(null);
							parent_organisation.setEntryCSN(null);
							// ignore concurrency cause this provide is not a
							// strict 2-phase-commit
							parent_organisation = manager.addOrganisation(parent_organisation, false);
	
						} else {
							// overtake the needed attributes for the critical transfer
							// topology of the given organisation from the existing
							// organisation in the remote node
							parent_organisation = manager.getOrganisationForName(parent_organisation.getO()[0]);
						}
					}					
					if (parent_organisation != null) {
						parent_dn = parent_organisation.getDN();
					} else {
						parent_dn = manager.getBaseDN();
					}
					
					if (!manager.isOrganisationalUnitExisting(parent_dn, organisational_unit)) {
						System.out.println("Provide Organisation " + organisational_unit.getDN() + " to remote ldap\n");
						System.out.println("ldap://" + ldap_configuration.getHost() + ":" + ldap_configuration.getPort()
								+ "\n");
						System.out.println("baseDN " + ldap_configuration.getBaseDN());
						// Set the dn of this organisational unit to null so that the
						// target organisational unit can be created by remote provide
						// and therefore also the parent_dn will mappen in
						// remote ldap
						organisational_unit.setDN(null);
						organisational_unit.setModifiersName(null);
						organisational_unit.setModifyTimestamp(null);
						organisational_unit.setEntryCSN(null);
						// ignore concurrency cause this provide is not a strict 2-phase-commit
						manager.addOrganisationalUnit(parent_dn, organisational_unit, false);						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Is called on operation modify-success to send the written organisational
	 * unit to remote nodes.
	 * 
	 * @param organisational_unit
	 * @return
	 */
	private OrganizationalUnit provideChangesToRemoteNode(final OrganizationalUnit organisational_unit) {
		final OrganizationalUnit remote_organisational_unit = copy(organisational_unit);
		Thread providing_thread = new Thread() {
			public void run() {
				provideChange(remote_organisational_unit);
			}
		};
		providing_thread.start();

		return organisational_unit;
	}

	/**
	 * Is called on operation modify-success to send the written organisational
	 * unit to remote nodes.
	 * 
	 * @param organisational_unit
	 */
	private void provideChange(OrganizationalUnit organisational_unit) {
		// The remote addOrganisationalUnit calls below run on this same object. The DN and the
		// modification fields are saved here so the object can be put back to its values on entry
		// once all remote nodes are done.
		String tmp_dn = organisational_unit.getDN(); // Save dn 
		String tmp_mn = organisational_unit.getModifiersName(); // Save modifiers name
		String tmp_mt = organisational_unit.getModifyTimestamp(); // Save modify timestamp
		String tmp_es = organisational_unit.getEntryCSN(); // Save entry entryCSN
		
		// Provide Write to each And every remote node hashed in this object
		if (getLdapConnection().getLdapConfiguration().hasRemoteNodes()) {
			for (int i = 0; i < getLdapConnection().getLdapConfiguration().getRemoteNodesLength(); i++) {
				try {
					LdapConfiguration ldap_configuration = getLdapConnection().getLdapConfiguration().getRemoteNode(i);
					// Provide change to each remote ldap-node
					OrganisationManager manager = new OrganisationManager(getRemoteLdapConnection(ldap_configuration));					
					
					// check for existance of a parent organisation of the given organisation
					String parent_dn = null;
					if (organisational_unit.getParentOrganisation() != null) {
						parent_dn = organisational_unit.getParentOrganisation().getDN();
					}
					Organization parent_organisation = null;
					if (parent_dn != null) {
						// The local parent lookup starts its own replication thread for that
						// organisation as well.
						parent_organisation = getOrganisationForDN(parent_dn);
					}					
					// if an organisation has a parent organisation configured (same o) then
					// enshure that this parent organisation is existing in the current node
					if (parent_organisation != null) {
						//if the parent organisation is not existing in the given remote node, then add this organisation to the remote node
						if (!manager.isOrganisationExisting(null, parent_organisation)) {
							System.out.println("Provide ParentOrganisation " + parent_organisation.getDN() + " to remote ldap\n");
							System.out.println("ldap://" + ldap_configuration.getHost() + ":" + ldap_configuration.getPort() + "\n");
							System.out.println("baseDN " + ldap_configuration.getBaseDN());
							// Set the dn of this organisation to null so
							// that the target
							// organisation can be created by remote
							// provide
							parent_organisation.setDN(null);
							parent_organisation.setModifiersName(null);
							parent_organisation.setModifyTimestamp(null);
							parent_organisation.setEntryCSN(null);
							// ignore concurrency cause this provide is not a
							// strict 2-phase-commit
							parent_organisation = manager.addOrganisation(parent_organisation, false);
	
						} else {
							// overtake the needed attributes for the critical transfer
							// topology of the given organisation from the existing
							// organisation in the remote node
							parent_organisation = manager.getOrganisationForName(parent_organisation.getO()[0]);
						}
					}					
					if (parent_organisation != null) {
						parent_dn = parent_organisation.getDN();
					} else {
						parent_dn = manager.getBaseDN();
					}					
					
					/*
					 * 
					 * ignore concurrency cause this provide is not a strict 2-phase-commit
					 * if the children does not exist it also is added by the remote manager.
					 * Else it is modified.									 
					 */
					manager.addOrganisationalUnit(parent_dn, organisational_unit, false);					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		
		// The restore runs after every node has been tried, whether or not it failed, because each
		// node's exception is caught inside the loop.
		organisational_unit.setDN(tmp_dn); // Reset dn 
		organisational_unit.setModifiersName(tmp_mn); // Reset modifiers name
		organisational_unit.setModifyTimestamp(tmp_mt); // Reset modify timestamp
		organisational_unit.setEntryCSN(tmp_es); // Reset entry entryCSN		
	}

	/**
	 * Removes this organisational unit from the ldap directory.<br />
	 * NOTE: It does not return any ldap error code.
	 * 
	 * @param organisational_unit
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public boolean removeOrganisationalUnit(OrganizationalUnit organisational_unit) throws NamingException, IOException {
		return remove(organisational_unit);
	}

	/**
	 * Removes this organisational unit from the ldap directory.<br />
	 * NOTE: It does not return any ldap error code.
	 * 
	 * @param ou_dn
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public boolean removeOrganisationalUnit(String ou_dn) throws NamingException, IOException {
		return removeObject(ou_dn);
	}

	// **************************************************************************
	// --- Device ---
	// **************************************************************************

	/**
	 * Returns the device specified by the dn.
	 * 
	 * @param device_dn
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Device getDeviceForDN(String device_dn) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			return getDeviceForDN(dctx, device_dn);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the device specified by the distinguished name.
	 * 
	 * @param dctx
	 * @param device_dn
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	private Device getDeviceForDN(LdapContext dctx, String device_dn) throws NamingException, IOException {
		Attributes attrs = getLdapEntry(dctx, device_dn);
		if (attrs.size() == 0)
			return null;

		return new Device(device_dn, attrs);
	}

	/**
	 * Returns the device specified by the device cn in the given parent dn.
	 * 
	 * @param parent_dn
	 * @param device_name
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Device getDeviceForName(String parent_dn, String device_name) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			// The filter has no objectClass, so any entry with this cn matches and is wrapped as a
			// Device.
			Hashtable<String, Attributes> device = getLdapEntries(dctx, parent_dn, "(cn=" + escapeFilterValue(device_name, false) + ")");
			if (device.size() == 0)
				return null;
			String dn = device.keys().nextElement();
			Attributes attrs = device.get(dn);
			return new Device(dn, attrs);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns all devices specified by the cn name available under the base dn.
	 * 
	 * @param device_name
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Device[] getDevicesForName(String device_name) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getBaseDN(), "(cn=" + escapeFilterValue(device_name, false) + ")");
			List<Device> deviceList = new ArrayList<>();
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String dn = e.nextElement();
				Attributes attrs = entries.get(dn);
				deviceList.add(new Device(dn, attrs));
			}
			return deviceList.toArray(new Device[] {});
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the device which has another oid.
	 * 
	 * @param oid
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public Device getDeviceForOID(String oid) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			return getDeviceForOID(dctx, oid);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns the device which has another oid.
	 * 
	 * @param dctx
	 * @param oid
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	private Device getDeviceForOID(LdapContext dctx, String oid) throws NamingException, IOException {
		// Devices carry their oid in serialNumber, not in description as organisations and units
		// do.
		Hashtable<String, Attributes> device = getLdapEntries(dctx, getBaseDN(),
				"(&(objectclass=device)(serialNumber=" + escapeFilterValue(oid, false) + "))");
		if (device.size() == 0)
			return null;
		String dn = device.keys().nextElement();
		Attributes attrs = device.get(dn);
		return new Device(dn, attrs);
	}

	/**
	 * Adds and updates all available devices in the given organisation.
	 * 
	 * @param dctx
	 * @param organisation
	 * @param check_concurrency
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public void addDevices(LdapContext dctx, Organization organisation, boolean check_concurrency)
			throws NamingException, IOException, ConcurrentModificationException {
		addDevices(dctx, organisation, organisation.getDevices(), check_concurrency);
	}

	/**
	 * Adds and updates all available devices in the given organisational unit.
	 * 
	 * @param dctx
	 * @param organisational_unit
	 * @param check_concurrency
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public void addDevices(LdapContext dctx, OrganizationalUnit organisational_unit, boolean check_concurrency)
			throws NamingException, IOException, ConcurrentModificationException {
		addDevices(dctx, organisational_unit, organisational_unit.getDevices(), check_concurrency);
	}

	/**
	 * Adds and updates a devices in the parent object.
	 * 
	 * @param dctx
	 * @param parent
	 * @param devices
	 * @param check_concurrency
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	private void addDevices(LdapContext dctx, LdapBaseObject parent, Device[] devices, boolean check_concurrency)
			throws NamingException, IOException, ConcurrentModificationException {
		if (devices.length == 0)
			return;
		// The parent's DN must already be set, because device DNs are built from it.
		for (int i = 0; i < devices.length; i++) {
			if (devices[i].getDN() == null)
				devices[i].createDN(parent.getDN());
			addDevice(dctx, parent.getDN(), devices[i], check_concurrency);

		}
	}

	/**
	 * Adds and updates a device in the ldap directory.
	 * 
	 * @param device
	 * @param check_concurrency
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public Device addDevice(Device device, boolean check_concurrency) throws NamingException, IOException,
			ConcurrentModificationException {
		String parent_dn = null;
		// A device without a parent organisation goes directly under the base DN.
		if (device.getParentOrganisation() == null)
			parent_dn = getBaseDN();
		else
			parent_dn = device.getParentOrganisation().getDN();
		return addDevice(parent_dn, device, check_concurrency);
	}

	/**
	 * Adds and updates a device in the ldap directory.
	 * 
	 * @param parent_dn
	 * @param device
	 * @param check_concurrency
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	public Device addDevice(String parent_dn, Device device, boolean check_concurrency) throws NamingException,
			IOException, ConcurrentModificationException {
		LdapContext dctx = null;
		try {
			if (parent_dn == null)
				parent_dn = getBaseDN();
			dctx = openConnection();
			return addDevice(dctx, parent_dn, device, check_concurrency);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Adds and updates a device in the ldap directory.
	 * 
	 * @param dctx
	 * @param parent_dn
	 * @param device
	 * @param check_concurrency
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 * @throws ConcurrentModificationException
	 */
	private Device addDevice(LdapContext dctx, String parent_dn, Device device, boolean check_concurrency)
			throws NamingException, IOException, ConcurrentModificationException {
		if (device.getDN() == null)
			device.createDN(parent_dn);

		// Check entry for existance
		if (!isEntryExisting(dctx, device)) {
			// Device writes are not replicated here; they reach remote nodes only as part of their
			// parent.
			Attributes modification = addLdapEntry(dctx, device.getDN(), device.getLdapAttributes());
			device.setModification(modification);
			return device;
		}

		try {
			Attributes modification = modifyLdapEntry(dctx, device.getDN(), device.getLdapAttributes(),
					check_concurrency);
			device.setModification(modification);
			return device;
		} catch (ConcurrentModificationException e) {
			// if a concurrent modification was thrown, create a new
			// Device from the given thrown exception to be able to
			// react upon the concurrent modification in the application

			// create a new Device from the out-of-date
			// attributes previously thrown as ConcurrentModificationException
			e.setLdapObject(new Device(device.getDN(), e.getAttributes()));
			throw e;
		}
	}

	/**
	 * This method removes this device and returns whether it succeeded.
	 * 
	 * @param device
	 * @throws NamingException
	 * @throws IOException
	 */
	public boolean removeDevice(Device device) throws NamingException, IOException {
		return remove(device);
	}

	/**
	 * This method removes the device specified by its dn and returns whether
	 * it succeeded.
	 * 
	 * @param device_dn
	 * @throws NamingException
	 * @throws IOException
	 */
	public boolean removeDevice(String device_dn) throws NamingException, IOException {
		return removeObject(device_dn);
	}

	/**
	 * Sets the direct child devices of the given organisational unit.
	 * 
	 * @param dctx
	 * @param organisational_unit
	 * @return
	 * @throws NamingException
	 */
	private OrganizationalUnit setOrganisationalUnitDevices(LdapContext dctx, OrganizationalUnit organisational_unit)
			throws NamingException {
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, organisational_unit.getDN(),
				"(objectclass=device)", SearchControls.ONELEVEL_SCOPE, null);
		// With no devices found, the unit's device list is left as it was.
		if (entries == null || entries.size() == 0)
			return organisational_unit;
		List<Device> l = new ArrayList<>();
		Enumeration<String> e = entries.keys();
		while (e.hasMoreElements()) {
			String dn = e.nextElement();
			Attributes attrs = entries.get(dn);
			Device device = new Device(dn, attrs);
			device.setParentOrganisationalUnit(organisational_unit);
			// Devices of a unit also point to the unit's organisation, which is null when the unit
			// was built without a parent.
			device.setParentOrganisation(organisational_unit.getParentOrganisation());
			l.add(device);
		}
		organisational_unit.setDevices(l);
		return organisational_unit;
	}

	/**
	 * Sets the direct child devices of the given organisation.
	 * 
	 * @param dctx
	 * @param organisation
	 * @return
	 * @throws NamingException
	 */
	private Organization setOrganisationalDevices(LdapContext dctx, Organization organisation) throws NamingException {
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, organisation.getDN(), "(objectclass=device)",
				SearchControls.ONELEVEL_SCOPE, null);
		// With no devices found, the organisation's device list is left as it was.
		if (entries == null || entries.size() == 0)
			return organisation;
		List<Device> l = new ArrayList<>();
		Enumeration<String> e = entries.keys();
		while (e.hasMoreElements()) {
			String dn = e.nextElement();
			Attributes attrs = entries.get(dn);
			Device device = new Device(dn, attrs);
			device.setParentOrganisation(organisation);
			l.add(device);
		}
		organisation.setDevices(l);
		return organisation;
	}

	/**
	 * Removes the object specified by the given dn.
	 * 
	 * @throws NamingException
	 * @throws IOException
	 */
	private boolean removeObject(String dn) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			return remove(dctx, dn);
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Removes the given object by its dn.
	 * 
	 * @throws NamingException
	 * @throws IOException
	 */
	private boolean remove(LdapBaseObject ldap_object) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			// A DN is required. Objects that were never written have none and cannot be removed.
			if (ldap_object.getDN() == null)
				throw new NamingException("DN not available");
			return remove(dctx, ldap_object.getDN());
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Removes the entry together with everything below it, so removing an organisation also
	 * removes its units and devices.
	 */
	private boolean remove(LdapContext dctx, String dn) throws NamingException, IOException {
		return removeLdapEntryAndSubtree(dctx, dn);
	}

	// **************************************************************************
	// --- Search ---
	// **************************************************************************

	/**
	 * Returns the first (trustworthy) displayable name for the OID given . A
	 * displayable entry could be a organisation entry with an O attribute or an
	 * organisationalunit entry with an OU attribute.
	 * 
	 * @param oid
	 * @return
	 * @throws NamingException
	 * @throws IOException
	 */
	public String getFirstDisplayableNameForOID(String oid) throws NamingException, IOException {
		LdapContext dctx = null;
		try {
			dctx = openConnection();
			String dn = null;
			// The oid is looked up first among devices, then units, then organisations. A device
			// is never a displayable name itself; the search starts at its parent.
			Device device = getDeviceForOID(dctx, oid);
			if (device == null) {
				OrganizationalUnit unit = getOrganisationalUnitForOID(dctx, oid);
				if (unit == null) {
					Organization organisation = getOrganisationForOID(dctx, oid);
					if (organisation == null) {
						return null;
					} else {
						// if no device and no organisational unit with the
						// given oid could be found, the organisation is the
						// starting point of the search

						ExtendedOrganisation no = new ExtendedOrganisation(organisation.getDN(), organisation
								.getLdapAttributes());
						if (no.isDisplayable())
							return no.getO()[0];
						else
							dn = organisation.getDN();
					}
				} else {
					ExtendedOrganisationalUnit nou = new ExtendedOrganisationalUnit(unit.getDN(), unit
							.getLdapAttributes());
					if (nou.isDisplayable())
						return nou.getOU()[0];
					else
						dn = unit.getDN();
				}
			} else
				dn = device.getDN();

			// here the search for organisation and organisational units are
			// started depending on a given device, a given organisational unit
			// or a given organisation dn
			dn = getParentDN(dn);
			// Walks up the DN until a displayable unit or organisation is found, or getParentDN
			// returns null at the top.
			while (dn != null) {
				if (dn.startsWith("ou=")) {
					OrganizationalUnit ou = getOrganisationalUnitForDN(dctx, dn);
					ExtendedOrganisationalUnit nou = new ExtendedOrganisationalUnit(ou.getDN(), ou.getLdapAttributes());
					if (nou.isDisplayable())
						return nou.getOU()[0];
					else
						dn = getParentDN(dn);
				} else if (dn.startsWith("o=")) {
					Organization o = getOrganisationForDN(dctx, dn);
					ExtendedOrganisation no = new ExtendedOrganisation(o.getDN(), o.getLdapAttributes());
					if (no.isDisplayable())
						return no.getO()[0];
					else
						dn = getParentDN(dn);
				}
			}
			return null;
		} finally {
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Returns a copy of the object together with its units, devices and parents, for a copy thread
	 * to work on.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends LdapBaseObject> T copy(T ldap_object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(ldap_object);
			}
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Escapes the filter special characters backslash, '*', '(', ')' and NUL as \5c, \2a, \28, \29
	 * and \00. Example: "a(b)*" becomes "a\28b\29\2a". With keep_wildcards set, '*' stays a
	 * wildcard and "a(b)*" becomes "a\28b\29*". A null value returns null.
	 */
	private static String escapeFilterValue(String value, boolean keep_wildcards) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append(keep_wildcards ? "*" : "\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Drops the first RDN, then moves to the nearest "ou=" or "o=" component. Example:
	 * "cn=dev1,ou=Lab,o=Clinic,c=at" gives "ou=Lab,o=Clinic,c=at", then "o=Clinic,c=at", then null
	 * once only "c=at" is left. The remainder is trimmed to whichever of "ou=" and "o=" comes
	 * first.
	 */
	private String getParentDN(String dn) {
		dn = dn.substring(dn.indexOf(",") + 1, dn.length());
		int ou_index = dn.indexOf("ou=");
		int o_index = dn.indexOf("o=");
		if ((ou_index == -1) && (o_index == -1))
			return null;
		if (ou_index == -1 || (o_index != -1 && o_index < ou_index))
			dn = dn.substring(o_index, dn.length());
		else
			dn = dn.substring(ou_index, dn.length());
		return dn;
	}
	
	/**
	 * Return a List of Strings with User Roles for the given policy module
	 * @param organizationDN the organization the roles are to look up
	 * @param policyModule the policy module
	 * @return
	 */
	public List<String> getOrganisationRoleList(String organizationDN, String policyModule) throws NamingException {
		List<String> roles = new ArrayList<String>();
		// A null or empty DN or policy module returns an empty list without opening a connection.
		if ((organizationDN == null) || (organizationDN.length() == 0) || (policyModule == null) || (policyModule.length() == 0)) {
			return roles;
		} else {
			Hashtable<String, Attributes> entries = new Hashtable<String, Attributes>();
			LdapContext dctx = null;
			try {
				dctx = openConnection();						
				// Walks a fixed chain: the IHE-ITI-PWP entry directly below the organisation, then
				// "authorization roles", then the policy module's ou, then its authorization
				// entries. At each level the first match is taken, and any missing level returns
				// an empty list.
				Hashtable<String, Attributes> entry = getLdapEntries(dctx, organizationDN, "(cn=IHE-ITI-PWP)", SearchControls.ONELEVEL_SCOPE, null);				
				if ((entry == null) || (entry.size() == 0)) {
					return roles;
				} else {
					entry = getLdapEntries(dctx, entry.keys().nextElement(), "(ou=authorization roles)");
					if ((entry == null) || (entry.size() == 0)) {
						return roles;
					} else {
						entry = getLdapEntries(dctx, entry.keys().nextElement(), "(ou=" + escapeFilterValue(policyModule, false) + ")");
						if ((entry == null) || (entry.size() == 0)) {
							return roles;
						} else {
							String dn = entry.keys().nextElement();
							entries = getLdapEntries(dctx, dn, "(objectclass=tianiAuthorization)");
							if ((entries == null) || (entries.size() == 0)) {
								return roles;
							}
						}
					}
				}												
			} finally {
				if (dctx != null) dctx.close();
			}			
			// One role per entry: its first cn value.
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				String dn = e.nextElement();
				Attributes attrs = entries.get(dn);
				roles.add((String)attrs.get("cn").get());
			}
		}		
		return roles;		
	}
}
