/*
 * Holds the connection settings of one directory, read from a Properties object, where each getter
 * looks up its key behind this object's prefix. The main configuration has an empty prefix;
 * getRemoteNode returns a view sharing the same Properties with the prefix "remote.N.", so index 0
 * reads remote.1.host. Nothing is checked at construction: a missing key shows up later as null,
 * or as a NumberFormatException from getPort.
 */
package com.lanbelor.ldap.connection.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of one directory: host, port, baseDN, bindDN and password. The remote node N (1, 2,
 * ...) is configured by the same keys prefixed "remote.N.".
 */
public class LdapConfiguration implements Serializable {
	private static final long serialVersionUID = -1406517245623283125L;

	private final Properties properties;

	private final String prefix;

	/**
	 * Reads the settings from ldap.properties on the classpath.
	 */
	public LdapConfiguration() {
		this(load("ldap.properties"));
	}

	public LdapConfiguration(Properties properties) {
		this(properties, "");
	}

	private LdapConfiguration(Properties properties, String prefix) {
		this.properties = properties;
		this.prefix = prefix;
	}

	private static Properties load(String resource) {
		// getResourceAsStream gives null for an absent resource, which is turned into an
		// IOException so both that and a read failure end as UncheckedIOException.
		try (InputStream in = LdapConfiguration.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null)
				throw new IOException(resource + " not found on the classpath");
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String get(String key) {
		return properties.getProperty(prefix + key);
	}

	public String getHost() {
		return get("host");
	}

	public int getPort() {
		// A missing or non-numeric port throws NumberFormatException here.
		return Integer.parseInt(get("port"));
	}

	public String getBaseDN() {
		return get("baseDN");
	}

	/**
	 * Returns the DN to bind with, or null for an anonymous connection.
	 */
	public String getBindDN() {
		return get("bindDN");
	}

	public String getPassword() {
		return get("password");
	}

	public boolean hasRemoteNodes() {
		return getRemoteNodesLength() > 0;
	}

	/**
	 * Counts the remote nodes 1, 2, ... up to the first one that has no host.
	 */
	public int getRemoteNodesLength() {
		int length = 0;
		// E.g. with remote.1.host and remote.2.host set and remote.3.host missing, the count is 2;
		// a gap stops the count, so remote.4 would not be seen.
		while (get("remote." + (length + 1) + ".host") != null)
			length++;
		return length;
	}

	/**
	 * Returns the settings of the remote node at the index i, counted from 0; it is configured as
	 * remote node i + 1.
	 */
	public LdapConfiguration getRemoteNode(int i) {
		// The prefix is appended to the current one, so a node's own remote node would read keys
		// like remote.1.remote.1.host.
		return new LdapConfiguration(properties, prefix + "remote." + (i + 1) + ".");
	}
}
