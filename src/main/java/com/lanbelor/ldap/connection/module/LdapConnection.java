/*
 * Turns an LdapConfiguration into a JNDI environment and opens an LdapContext with it. Every
 * open() call makes a new connection and reads the settings again, so changed properties apply to
 * later calls.
 */
package com.lanbelor.ldap.connection.module;

import com.lanbelor.ldap.connection.config.LdapConfiguration;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Opens JNDI connections to the directory that its {@link LdapConfiguration} names.
 */
public class LdapConnection implements Serializable {
	private static final long serialVersionUID = 4520718432981613376L;

	private final LdapConfiguration ldapConfiguration;

	/**
	 * Uses the settings from ldap.properties.
	 */
	public LdapConnection() {
		this(new LdapConfiguration());
	}

	public LdapConnection(LdapConfiguration ldap_configuration) {
		this.ldapConfiguration = ldap_configuration;
	}

	public LdapConfiguration getLdapConfiguration() {
		return ldapConfiguration;
	}

	/**
	 * Opens a new context on ldap://host:port, bound with the configured bind DN and password, or
	 * anonymous when no bind DN is set. The caller closes it.
	 * 
	 * @return
	 * @throws NamingException
	 */
	public LdapContext open() throws NamingException {
		Hashtable<String, Object> env = new Hashtable<>();
		// The LDAP provider that ships with the JDK.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// The port is parsed here, so a bad port fails before any connection is tried.
		env.put(Context.PROVIDER_URL, "ldap://" + ldapConfiguration.getHost() + ":" + ldapConfiguration.getPort());
		// Without a bind DN no security keys are set and the connection binds anonymously; a
		// password set alone is ignored.
		if (ldapConfiguration.getBindDN() != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, ldapConfiguration.getBindDN());
			env.put(Context.SECURITY_CREDENTIALS, ldapConfiguration.getPassword());
		}
		// No request controls are passed; the constructor connects and binds, so an unreachable
		// host or wrong credentials fail here with a NamingException.
		return new InitialLdapContext(env, null);
	}
}
