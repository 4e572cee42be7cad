/*
 * Enables Shiro filtering only when the listener found a license and the located
 * SystemConfigService reports authentication enabled. Otherwise the filter is switched off, so
 * requests pass through it unchecked.
 */
package com.quarorio.management.security.web.shiro;

import com.quarorio.management.services.SystemConfigService;

import org.apache.shiro.web.servlet.ShiroFilter;
import org.quarorio.management.ServiceLocator;

public final class TMSSecurityFilter extends ShiroFilter {

  @Override
  public void init() throws Exception {
    if ( TMSEnvironmentLoaderListener.HAS_LICENSE && ((SystemConfigService)ServiceLocator.locate( SystemConfigService.class )).isAuthenticationEnabled() ) {
      super.init();
    } else {
      setEnabled(false);
    }
  }
}
