/*
 * Integration tests for OrganisationManager that run its reads and writes against a real LDAP
 * listener. An UnboundID in-memory directory starts once on the port from ldap.properties, so a
 * manager built with the default constructor reaches it, and it is reloaded from
 * stubs/example.ldif before every test so each test sees the same entries. The constants are DNs
 * from that data below the base o=example,c=at. Most writes are verified through
 * directory.getEntry rather than through the manager, independently of the code under test. One
 * test starts a second server as a remote node and polls it until copies arrive.
 */
package com.lanbelor.organisation.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.objectclass.LdapBaseObject;
import com.lanbelor.ldap.objectclass.core.Device;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs OrganisationManager on the shipped ldap.properties against an in-memory directory that is
 * loaded from stubs/example.ldif before each test.
 */
class OrganisationManagerTest {
	private static final String BASE = "o=example,c=at";
	private static final String CLINIC = "o=Example Clinic," + BASE;
	private static final String RADIOLOGY = "ou=Radiology," + CLINIC;
	private static final String SCANNER = "cn=CT Scanner," + RADIOLOGY;
	private static final String LAB = "o=Example Lab," + BASE;
	private static final String LAB_NORTH = "o=Example Lab North," + LAB;
	private static final String ANNA = "cn=Anna Berger," + BASE;

	/**
	 * Read once from the classpath; the port, bind DN and password for the server come from it so
	 * they match what the default manager connects with.
	 */
	private static final LdapConfiguration SETTINGS = new LdapConfiguration();

	private static InMemoryDirectoryServer directory;

	/**
	 * JUnit makes a new test instance per test method, so each test gets a fresh manager.
	 */
	private final OrganisationManager manager = new OrganisationManager();

	@BeforeAll
	static void startDirectory() throws Exception {
		directory = startDirectory(SETTINGS.getPort());
	}

	/**
	 * Starts a directory below c=at without schema that accepts the configured bind DN.
	 */
	private static InMemoryDirectoryServer startDirectory(int port) throws Exception {
		// Every DN the tests use must lie below c=at; with no schema, entries such as locality or
		// device are accepted with any attributes.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=at");
		config.setSchema(null);
		// The bind DN need not exist as an entry; the server accepts these credentials directly.
		config.addAdditionalBindCredentials(SETTINGS.getBindDN(), SETTINGS.getPassword());
		// Port 0 lets the system pick a free port, which getListenPort reports afterwards.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		return server;
	}

	@BeforeEach
	void loadExampleEntries() throws Exception {
		// true clears all existing entries first, so writes from an earlier test do not carry
		// over.
		directory.importFromLDIF(true, "stubs/example.ldif");
	}

	@AfterAll
	static void stopDirectory() {
		// true also closes the open client connections.
		directory.shutDown(true);
	}

	private static Set<String> dns(LdapBaseObject[] objects) {
		// A set makes the checks independent of the order in which results come back.
		return Arrays.stream(objects).map(LdapBaseObject::getDN).collect(Collectors.toSet());
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 10 seconds and then fails with "timed out"; used where
		// remote copies arrive later than the call that causes them.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	@Test
	void mainPrintsTheClinic() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush so all printed text is in the buffer when main returns; the original stream is
		// restored in finally even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			OrganisationManager.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The first line is the LDIF "dn:" line of toString, so the clinic must be printed first.
		assertTrue(printed.toString().startsWith("dn: " + CLINIC + "\n"));
		assertTrue(printed.toString().contains("description: OID=1.2.40.0.34.99.1\n"));
	}

	@Test
	void listsOrganisationsWithoutPwpEntries() throws Exception {
		// The default list leaves out the base entry; passing true includes it.
		assertEquals(Set.of(CLINIC, LAB, LAB_NORTH), dns(manager.getOrganisationList()));
		assertEquals(Set.of(BASE, CLINIC, LAB, LAB_NORTH), dns(manager.getOrganisationList(true)));
		// A filter and a one-attribute list pick out the lab alone; o must be among the returned
		// attributes for getO to work.
		Organization[] lab = manager.getOrganisationList(false, "(description=OID=1.2.40.0.34.99.2)",
				new String[] { "o" });
		assertEquals(1, lab.length);
		assertEquals("Example Lab", lab[0].getO()[0]);
		// Only the base's direct children, so the lab's sub-organisation is missing.
		assertEquals(Set.of(CLINIC, LAB), dns(manager.getOrganisationChildList()));
	}

	@Test
	void looksUpOrganisations() throws Exception {
		// Loading an organisation by DN also fills in its units and devices, and each unit's
		// devices.
		Organization clinic = manager.getOrganisationForDN(CLINIC);
		assertEquals(Set.of(RADIOLOGY, "ou=Laboratory," + CLINIC), dns(clinic.getOrganisationalUnits()));
		assertEquals(Set.of("cn=Reception PC," + CLINIC), dns(clinic.getDevices()));
		OrganizationalUnit radiology = Arrays.stream(clinic.getOrganisationalUnits())
				.filter(unit -> unit.getDN().equals(RADIOLOGY)).findFirst().get();
		assertEquals(Set.of(SCANNER), dns(radiology.getDevices()));
		assertEquals(LAB, manager.getOrganisationForName("Example Lab").getDN());
		// Lookup by OID also finds the sub-organisation nested below the lab.
		assertEquals(LAB_NORTH, manager.getOrganisationForOID("1.2.40.0.34.99.2.1").getDN());
		// o beginning with the pattern matches, "example" itself too
		assertEquals(Set.of(BASE, CLINIC, LAB, LAB_NORTH), dns(manager.searchOrganisation("Example")));
	}

	@Test
	void addsUpdatesAndRefusesStaleOrganisations() throws Exception {
		// New objects start with a null DN; the assertions below show they end up below the base.
		Organization hospital = new Organization(null, new BasicAttributes("o", "Example Hospital", true));
		OrganizationalUnit ward = new OrganizationalUnit(null, new BasicAttributes("ou", "Ward", true));
		ward.setDevices(List.of(new Device(null, new BasicAttributes("cn", "Monitor", true))));
		hospital.setOrganisationalUnits(List.of(ward));
		hospital.setDevices(List.of(new Device(null, new BasicAttributes("cn", "Printer", true))));
		// Afterwards the unit, its device and the organisation's own device all exist, so the
		// whole tree is written.
		manager.addOrganisation(hospital, true);
		assertNotNull(directory.getEntry("cn=Monitor,ou=Ward,o=Example Hospital," + BASE));
		assertNotNull(directory.getEntry("cn=Printer,o=Example Hospital," + BASE));
		// The objects now carry DNs, so the existence checks can find them; null is passed as the
		// context.
		assertTrue(manager.isOrganisationExisting(null, hospital));
		assertTrue(manager.isOrganisationalUnitExisting(null, ward));

		// Read before the change below, so it keeps the older modifyTimestamp and entryCSN.
		Organization stale = manager.getOrganisationForDN(CLINIC);
		Attributes changed = manager.getOrganisationForDN(CLINIC).getLdapAttributes();
		changed.put("l", "Vienna");
		// A freshly read copy passes the check, and l is stored.
		manager.addOrganisation(new Organization(CLINIC, changed), true);
		assertEquals("Vienna", directory.getEntry(CLINIC).getAttributeValue("l"));
		// The stale object still holds the older timestamp, so the write is refused and the
		// exception carries the stored entry with l set to Vienna.
		ConcurrentModificationException e = assertThrows(ConcurrentModificationException.class,
				() -> manager.addOrganisation(stale, true));
		assertEquals("Vienna", e.getLdapObject().getLdapAttributes().get("l").get());
	}

	@Test
	void removesOrganisationSubtreesAndUserReferences() throws Exception {
		// Removing the clinic removes its units and devices and drops the clinic from the o values
		// of the user entry ANNA, leaving only the lab.
		assertTrue(manager.removeOrganisation(manager.getOrganisationForDN(CLINIC)));
		assertNull(directory.getEntry(SCANNER));
		assertNull(directory.getEntry(CLINIC));
		assertEquals(List.of("Example Lab"), List.of(directory.getEntry(ANNA).getAttributeValues("o")));
		assertTrue(manager.removeOrganisation(LAB));
		assertNull(directory.getEntry(LAB_NORTH));
		assertFalse(directory.getEntry(ANNA).hasAttribute("o"));
		// A second removal finds nothing and returns false.
		assertFalse(manager.removeOrganisation(LAB));
	}

	@Test
	void findsAddsAndRemovesUnits() throws Exception {
		assertEquals(Set.of(SCANNER), dns(manager.getOrganisationalUnitForDN(RADIOLOGY).getDevices()));
		assertEquals(RADIOLOGY, manager.getOrganisationalUnitForName(CLINIC, "Radiology").getDN());
		assertEquals(Set.of(RADIOLOGY), dns(manager.getOrganisationalUnitsForName("Radiology")));
		assertEquals("ou=Laboratory," + CLINIC, manager.getOrganisationalUnitForOID("1.2.40.0.34.99.1.2").getDN());
		OrganizationalUnit pharmacy = new OrganizationalUnit(null, new BasicAttributes("ou", "Pharmacy", true));
		pharmacy.setParentOrganisation(manager.getOrganisationForDN(LAB));
		manager.addOrganisationalUnit(pharmacy, true);
		assertNotNull(directory.getEntry("ou=Pharmacy," + LAB));
		assertTrue(manager.removeOrganisationalUnit(manager.getOrganisationalUnitForDN(RADIOLOGY)));
		assertNull(directory.getEntry(SCANNER));
	}

	@Test
	void findsAddsAndRemovesDevices() throws Exception {
		assertEquals(SCANNER, manager.getDeviceForDN(SCANNER).getDN());
		// A DN with no entry gives null rather than an exception.
		assertNull(manager.getDeviceForDN("cn=Fax," + CLINIC));
		assertEquals(SCANNER, manager.getDeviceForName(CLINIC, "CT Scanner").getDN());
		assertEquals(Set.of("cn=Reception PC," + CLINIC), dns(manager.getDevicesForName("Reception PC")));
		assertEquals(SCANNER, manager.getDeviceForOID("1.2.40.0.34.99.1.1.1").getDN());
		Device printer = new Device(null, new BasicAttributes("cn", "Printer", true));
		printer.setParentOrganisation(manager.getOrganisationForDN(LAB));
		manager.addDevice(printer, true);
		Organization lab = manager.getOrganisationForDN(LAB);
		lab.setDevices(List.of(new Device(null, new BasicAttributes("cn", "Label Printer", true))));
		// The test opens the context to pass it in, so it also closes it in finally.
		LdapContext dctx = manager.getLdapConnection().open();
		try {
			manager.addDevices(dctx, lab, true);
		} finally {
			dctx.close();
		}
		assertNotNull(directory.getEntry("cn=Label Printer," + LAB));
		assertTrue(manager.removeDevice(printer));
		assertNull(directory.getEntry("cn=Printer," + LAB));
	}

	@Test
	void readsAndWritesReachTheRemoteNode() throws Exception {
		// Another free port; this server gets c=at and the base but none of the example data.
		InMemoryDirectoryServer remote = startDirectory(0);
		try {
			remote.add("dn: c=at", "objectClass: country", "c: at");
			remote.add("dn: " + BASE, "objectClass: organization", "o: example");
			Properties settings = new Properties();
			settings.load(getClass().getResourceAsStream("/ldap.properties"));
			for (String key : List.of("host", "baseDN", "bindDN", "password"))
				settings.setProperty("remote.1." + key, settings.getProperty(key));
			settings.setProperty("remote.1.port", String.valueOf(remote.getListenPort()));
			OrganisationManager replicating = new OrganisationManager(new LdapConnection(new LdapConfiguration(
					settings)));

			// A plain read is enough to start the copy: the clinic subtree, devices included,
			// appears on the remote node.
			Organization clinic = replicating.getOrganisationForDN(CLINIC);
			await(() -> remote.getEntry("cn=Reception PC," + CLINIC) != null);
			assertNotNull(remote.getEntry(SCANNER));
			// the copy leaves the object read untouched
			assertEquals(directory.getEntry(CLINIC).getAttributeValue("modifyTimestamp"), clinic.getModifyTimestamp());

			Attributes changed = replicating.getOrganisationForDN(CLINIC).getLdapAttributes();
			changed.put("l", "Vienna");
			// Written locally without the concurrency flag; the change still reaches the remote
			// copy.
			replicating.addOrganisation(new Organization(CLINIC, changed), false);
			await(() -> "Vienna".equals(remote.getEntry(CLINIC).getAttributeValue("l")));
			// a new organisation is created on the remote node too
			replicating.addOrganisation(new Organization(null, new BasicAttributes("o", "Example Hospital", true)), false);
			await(() -> remote.getEntry("o=Example Hospital," + BASE) != null);
		} finally {
			// In finally so the second server stops even when an assertion fails.
			remote.shutDown(true);
		}
	}

	@Test
	void walksUpToTheFirstDisplayableName() throws Exception {
		// Starting from the scanner's OID, the first displayable name above it is the clinic's.
		assertEquals("Example Clinic", manager.getFirstDisplayableNameForOID("1.2.40.0.34.99.1.1.1"));
		// a parent in which o= comes before ou=
		directory.add("dn: ou=Region," + BASE, "objectClass: organizationalUnit", "ou: Region");
		// Only Branch is displayable; the walk has to pass l=Vienna, which is neither o nor ou.
		directory.add("dn: o=Branch,ou=Region," + BASE, "objectClass: organization", "o: Branch",
				"description: DISPLAYABLE=true");
		directory.add("dn: l=Vienna,o=Branch,ou=Region," + BASE, "objectClass: locality", "l: Vienna");
		directory.add("dn: cn=Probe,l=Vienna,o=Branch,ou=Region," + BASE, "objectClass: device", "cn: Probe",
				"serialNumber: 1.2.40.0.34.99.3");
		// A preemptive 10 second limit makes a walk that never ends on this DN fail instead of
		// hanging the run.
		assertEquals("Branch", assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> manager.getFirstDisplayableNameForOID("1.2.40.0.34.99.3")));
	}

	@Test
	void listsTheRolesOfAPolicyModule() throws Exception {
		// Roles are compared as a set; an empty module name, or an organisation without roles for
		// the module, gives an empty list.
		assertEquals(Set.of("physician", "nurse"), new HashSet<>(manager.getOrganisationRoleList(CLINIC, "XDS")));
		assertTrue(manager.getOrganisationRoleList(CLINIC, "").isEmpty());
		assertTrue(manager.getOrganisationRoleList(LAB, "XDS").isEmpty());
	}
}
