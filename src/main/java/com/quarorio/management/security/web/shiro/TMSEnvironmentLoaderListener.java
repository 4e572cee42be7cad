/*
 * Builds and registers the application's services at servlet-context startup, choosing either a
 * secured or an unsecured set. contextInitialized first resolves the license into static flags. It
 * initialises the Shiro web environment and loads the licensed services (ticket monitor, keychain,
 * HMAC-signing client filter, realm-backed security context) only when a license is present and
 * the system config enables authentication; otherwise it loads a no-security set. Both paths end
 * by publishing a ServiceLocator through the static ServiceLocator.load, and the static flags are
 * also read by TMSSecurityFilter. contextDestroyed tears down the environment, unloads the locator
 * and cancels the optional weekly update timer.
 */
package com.quarorio.management.security.web.shiro;

import com.sun.jersey.api.client.filter.ClientFilter;
import com.quarorio.license.LicenseManager;
import com.quarorio.management.UpdateChecker;
import com.quarorio.management.dao.DataAccessException;
import com.quarorio.management.resource.services.validator.impl.AggregateEhcacheRequestValidator;
import com.quarorio.management.security.Authorizer;
import com.quarorio.management.security.KeyChainAccessor;
import com.quarorio.management.security.KeychainInitializationException;
import com.quarorio.management.security.RequestIdentityAsserter;
import com.quarorio.management.security.RequestTicketMonitor;
import com.quarorio.management.security.SSLContextFactory;
import com.quarorio.management.security.SecurityContextManager;
import com.quarorio.management.security.impl.DefaultSSLContextFactory;
import com.quarorio.management.security.impl.DfltRequestTicketMonitor;
import com.quarorio.management.security.impl.NoSecurityContextAuthorizer;
import com.quarorio.management.security.impl.SecretFileStoreKeyChainAccessor;
import com.quarorio.management.security.impl.TMCStoresSSLContextFactory;
import com.quarorio.management.security.services.SecurityContextSetupService;
import com.quarorio.management.security.services.impl.IniFileSetupService;
import com.quarorio.management.security.shiro.ShiroAuthorizer;
import com.quarorio.management.security.shiro.ShiroSecurityContextManager;
import com.quarorio.management.security.shiro.realm.TCIniRealm;
import com.quarorio.management.security.web.impl.LicensedIdentityAsserter;
import com.quarorio.management.security.web.impl.NoOpIdentityAsserter;
import com.quarorio.management.security.web.jersey.TMSRequestClientFilter;
import com.quarorio.management.security.web.jersey.TMSRequestSecurityClientFilter;
import com.quarorio.management.services.ConfigService;
import com.quarorio.management.services.JerseyClientFactory;
import com.quarorio.management.services.ResourceServiceClientService;
import com.quarorio.management.services.SystemConfigService;
import com.quarorio.management.services.impl.DfltJerseyClientFactory;
import com.quarorio.management.services.impl.FileConfigService;
import com.quarorio.management.services.impl.FileSystemConfigService;
import com.quarorio.management.services.impl.JerseyResourceServiceClientService;
import com.quarorio.management.user.UserInfoFactory;
import com.quarorio.management.user.dao.impl.IniFileUserInfoDao;
import com.quarorio.management.user.impl.DfltUserInfoFactory;
import com.quarorio.management.userprofile.dao.UserProfileDao;
import com.quarorio.management.userprofile.dao.impl.XMLFileUserProfileDao;

import java.util.Collection;
import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.realm.ldap.JndiLdapRealm;
import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.env.WebEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.quarorio.license.LicenseException;
import org.quarorio.management.ServiceLocator;
import org.quarorio.management.resource.services.validator.RequestValidator;

/**
 * This class is responsible for registering, or not, all security related services.
 */
public final class TMSEnvironmentLoaderListener extends EnvironmentLoaderListener {

  /**
   * Timer period in milliseconds: 7 × 24 × 3600 × 1000 = 604800000, so the update check repeats
   * weekly after a first delay of DELAY_UPDATE_CHECK (1000 ms).
   */
  private static final long EVERY_WEEK = 604800000L;
  private static final long DELAY_UPDATE_CHECK = 1000L;
  public static final String TMC_CONFIGURATION_DIRECTORY_PROPERTY = "com.tc.management.config.directory";
  /**
   * Resolves to <user.home>/.tc/mgmt/ with a trailing separator, because file names such as
   * "tms-keystore" are appended directly; a value given through the system property needs that
   * trailing separator too.
   */
  private static final String TMC_CONFIGURATION_DEFAULT_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + ".tc" + System.getProperty("file.separator") + "mgmt" + System.getProperty("file.separator");
  /**
   * Starts false and is set true only in the secured branch of
   * loadContextAccordingToLicenseAndAuth.
   */
  public static Boolean TMS_IS_SECURED = false;
  /**
   * Null means the license has not been checked yet; checkLicense sets it to true or false at most
   * once, since it does nothing once the field is non-null.
   */
  public static Boolean HAS_LICENSE;
  /**
   * Set only when license verification succeeds, so it stays null when HAS_LICENSE is false.
   */
  public static Boolean LICENSE_IS_COMMERCIAL_LICENSE;

  private static final Logger LOG = LoggerFactory.getLogger(TMSEnvironmentLoaderListener.class);
  /**
   * Remains null when the update check is skipped, which is why contextDestroyed tests it before
   * cancelling.
   */
  private Timer updateCheckTimer;

  public void contextInitialized( ServletContextEvent servletContextEvent ) {
    LOG.info("Entering TMSEnvironmentLoaderListener.contextInitialized()");
    // Has to run before the branch below, which unboxes HAS_LICENSE into a primitive boolean.
    checkLicense();

    SystemConfigService systemConfigService = new FileSystemConfigService();
    UserInfoFactory usrInfoFactory = new DfltUserInfoFactory();
    UserProfileDao usrProfileDao = new XMLFileUserProfileDao();

    loadContextAccordingToLicenseAndAuth(servletContextEvent, systemConfigService, usrInfoFactory, usrProfileDao);

    // Runs after the services are registered and hands the resolved license flag to the update
    // checker.
    scheduleUpdateCheckIfNeeded();
  }

  /*
    This method decides which context to load depending on HAS_LICENSE and authentication enabled.
     */
  void loadContextAccordingToLicenseAndAuth( ServletContextEvent servletContextEvent, SystemConfigService systemConfigService, UserInfoFactory usrInfoFactory, UserProfileDao usrProfileDao ) {
    // Both conditions are required; for example, a license with authentication disabled in the
    // system config still takes the unsecured branch, and the config is consulted only when a
    // license exists.
    if (HAS_LICENSE && systemConfigService.isAuthenticationEnabled()) {
      TMS_IS_SECURED = true;
      LOG.info("TMS license properly loaded, and authentication is enabled : TMS is secured");
      // The Shiro environment has to exist before loadLicensedCtxt, because initializeRealm reads
      // it back from the servlet context attribute.
      initEnvironment(servletContextEvent.getServletContext());
      loadLicensedCtxt(systemConfigService, usrInfoFactory, usrProfileDao, servletContextEvent.getServletContext());
    } else {
      LOG.info("TMS is NOT secured  : no license found or no authentication enabled, or either");
      // No Shiro environment is initialised on this path.
      loadUnlicensedCtxt(systemConfigService, usrInfoFactory, usrProfileDao);
    }
  }

  public void contextDestroyed( ServletContextEvent servletContextEvent ) {
    // Only the licensed case tears down the Shiro environment; the locator is unloaded and the
    // timer cancelled in every case.
    if (HAS_LICENSE) {
      destroyEnvironment(servletContextEvent.getServletContext());
    }
    ServiceLocator.unload();

    //terminate the update check timer
    if (updateCheckTimer != null) {
      updateCheckTimer.cancel();
    }
  }

  private void checkLicense() {
    // A LicenseException during verification maps to HAS_LICENSE = false instead of propagating.
    if (HAS_LICENSE == null) {
      try {
        LicenseManager.verifyTMCCapability();
        HAS_LICENSE = true;
        LICENSE_IS_COMMERCIAL_LICENSE = LicenseManager.isCommercialLicense();
      } catch (LicenseException e) {
        HAS_LICENSE = false;
      }
    }
  }

  /**
   * The same ticket monitor and keychain accessor are shared by the signing client filter and the
   * identity asserter created below.
   */
  private void loadLicensedCtxt( SystemConfigService fileSystemConfigService, UserInfoFactory usrInfoFactory, UserProfileDao usrProfileDao, ServletContext sc ) {

    Authorizer authorizer = new ShiroAuthorizer();
    RequestTicketMonitor monitor = new DfltRequestTicketMonitor();
    KeyChainAccessor keyChainAccessor;
    try {
      keyChainAccessor = new SecretFileStoreKeyChainAccessor();
    } catch (KeychainInitializationException e) {
      // A keychain that fails to initialise aborts startup with a RuntimeException wrapping the
      // cause.
      throw new RuntimeException("Failure instantiating a licensed TMS (security enabled) due to invalid keychain configuration.", e);
    }
    SSLContextFactory sslContextFactory;
    // The store-based factory is chosen only when the stores and keychain exist and the settings
    // enable the TMS truststore for HTTPS agents; its paths are the config directory plus
    // "tms-keystore" and "tms-truststore".
    if (fileSystemConfigService.storesAndKeychainExist()&& fileSystemConfigService.isTmsTruststoreUsedForHttpsAgents()) {
      LOG.info("SSL configuration with keystore and truststore found, registering a custom sslContextFactory using them");
      sslContextFactory = new TMCStoresSSLContextFactory(
          keyChainAccessor,
          System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "tms-keystore",
          System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + "tms-truststore"
      );
    } else {
      LOG.info("The system property useTmsTrustStoreForHttpsAgents found in settings.ini is set to false or either one of the tms-truststore, the tms-keystore or the keychain were not found in " +
          System.getProperty(TMC_CONFIGURATION_DIRECTORY_PROPERTY, TMC_CONFIGURATION_DEFAULT_DIRECTORY) + ", the TMC will use the default JDK truststore when connecting to HTTPS agents");
      sslContextFactory = new DefaultSSLContextFactory();
    }

    // Every outgoing Jersey request from this factory passes through the HMAC-signing filter and
    // uses the chosen SSL factory.
    ClientFilter clientFilter = new TMSRequestSecurityClientFilter(monitor, keyChainAccessor);
    JerseyClientFactory clientFactory = new DfltJerseyClientFactory(clientFilter, sslContextFactory);
    ConfigService configSvc = new FileConfigService();
    ResourceServiceClientService rsrcSvcClientSvc = new JerseyResourceServiceClientService(configSvc, clientFactory, authorizer);
    ServiceLocator locator = new ServiceLocator();

    try {
      // When initializeRealm returns an LDAP realm this cast throws ClassCastException, and that
      // exception selects the LDAP branch below.
      TCIniRealm realm = (TCIniRealm) initializeRealm(sc);
      //secCtxtMgr & secCtxtSetupSvc both depend on realm
      ShiroSecurityContextManager secCtxtMgr = new ShiroSecurityContextManager( new IniFileUserInfoDao(), realm );
      // The setup service and the security context manager both work on the same realm.
      SecurityContextSetupService secCtxtSetupSvc = new IniFileSetupService( secCtxtMgr, usrInfoFactory );
      //set realm specific services into the locator
      RequestIdentityAsserter idAsserter = new LicensedIdentityAsserter(authorizer, monitor, secCtxtMgr, keyChainAccessor);
      locator.loadService(RequestIdentityAsserter.class, idAsserter);
      locator.loadService( SecurityContextManager.class, secCtxtMgr );
      locator.loadService( RequestIdentityAsserter.class, idAsserter );
      locator.loadService( SecurityContextSetupService.class, secCtxtSetupSvc );
    } catch( DataAccessException e1 ) {
      throw new RuntimeException( "Failure instantiating TMS context because user info datasource could not be found or initialized.", e1 );
    } catch(ClassCastException e ) {
      // On the LDAP path only a SecurityContextManager is registered, and it reports a valid
      // context for every call; no RequestIdentityAsserter or SecurityContextSetupService is
      // loaded.
      LOG.debug("The user has configured an Ldap Realm");
      SecurityContextManager secCtxtMgr = new SecurityContextManager() {
        @Override
        public boolean hasValidSecurityContext() {
          return true;
        }
      };
      locator.loadService( SecurityContextManager.class, secCtxtMgr );
    }

    AggregateEhcacheRequestValidator validator = new AggregateEhcacheRequestValidator( authorizer);

    // These services are registered on both realm paths; loadService returns the locator, so the
    // calls chain.
    locator.loadService( RequestValidator.class, validator )
        .loadService( ConfigService.class, configSvc )
        .loadService( ResourceServiceClientService.class, rsrcSvcClientSvc )
        .loadService( UserProfileDao.class, usrProfileDao )
        .loadService( Authorizer.class, authorizer )
        .loadService( KeyChainAccessor.class, keyChainAccessor )
        .loadService( SystemConfigService.class, fileSystemConfigService );

    // Publishes the locator only after every service has been added to it.
    ServiceLocator.load( locator );

  }

  /**
   * Registers a no-security authorizer, a no-op identity asserter and a client filter that only
   * strips the identity-token header; no KeyChainAccessor or SecurityContextManager is registered.
   */
  private void loadUnlicensedCtxt( SystemConfigService fileSystemConfigService, UserInfoFactory usrInfoFactory, UserProfileDao usrProfileDao ) {
    Authorizer authorizer = new NoSecurityContextAuthorizer();
    // A null SSL context factory is passed on this path.
    JerseyClientFactory clientFactory = new DfltJerseyClientFactory( new TMSRequestClientFilter(), null );
    ConfigService configSvc = new FileConfigService();
    ResourceServiceClientService rsrcSvcClientSvc = new JerseyResourceServiceClientService( configSvc, clientFactory, authorizer );
    RequestIdentityAsserter idAsserter = new NoOpIdentityAsserter( usrInfoFactory );

    AggregateEhcacheRequestValidator validator = new AggregateEhcacheRequestValidator( authorizer );

    ServiceLocator locator = new ServiceLocator()
        .loadService( RequestValidator.class, validator )
        .loadService( ConfigService.class, configSvc )
        .loadService( ResourceServiceClientService.class, rsrcSvcClientSvc )
        .loadService( UserProfileDao.class, usrProfileDao )
        .loadService( Authorizer.class, authorizer )
        .loadService( SystemConfigService.class, fileSystemConfigService )
        .loadService( RequestIdentityAsserter.class, idAsserter );

    ServiceLocator.load( locator );
  }

  // picks the TCIniRealm or, if present, the first JndiLdapRealm from the configured security manager
  private AuthorizingRealm initializeRealm( ServletContext sc ) {
    Realm r = null;
    // Reads the environment stored by initEnvironment; its security manager must be a
    // RealmSecurityManager, or the cast fails.
    WebEnvironment env = (WebEnvironment) sc.getAttribute( ENVIRONMENT_ATTRIBUTE_KEY );
    Collection<Realm> realms = ((RealmSecurityManager) env.getWebSecurityManager()).getRealms();
    // A TCIniRealm is kept but the scan goes on, so a later TCIniRealm replaces it. For example,
    // [TCIniRealm, JndiLdapRealm] returns the LDAP realm.
    for( Realm it : realms ) {
      if( it instanceof TCIniRealm ) {
        r = it;
      } else if (it instanceof JndiLdapRealm) {
        // Ldap, use this one
        r = it;
        break;
      }
    }
    // An empty realm collection also ends here.
    if( r == null ) {
      // we looked for the realm we expected and there was none.. something is broken
      throw new RuntimeException( "Failure instantiating TMS context. Failure to find expected security realm." );
    }
    return (AuthorizingRealm) r;
  }

  /*
    This method schedules a weekly update check task unless it is disabled by system property
     */
  private void scheduleUpdateCheckIfNeeded() {
    // Boolean.getBoolean reads the system property, and only the value "true", in any letter case,
    // skips scheduling.
    if (!Boolean.getBoolean("com.quarorio.management.skipUpdateCheck")) {
      // A daemon timer, so it does not keep the JVM running.
      updateCheckTimer = new Timer(true);
      updateCheckTimer.scheduleAtFixedRate(new UpdateChecker(HAS_LICENSE), DELAY_UPDATE_CHECK, EVERY_WEEK);
    }
  }
}
