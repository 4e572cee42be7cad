package com.quarorio.management.security.web.jersey;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

/**
 * A client filter which clears out the identity token header, if present, before propagating the request along the
 * chain.
 */
public class TMSRequestClientFilter extends ClientFilter {

  @Override
  public ClientResponse handle( ClientRequest cr ) throws ClientHandlerException {
    // This filter is installed for the unsecured context, so the identity token is never passed on
    // to remote agents.
    cr.getHeaders().remove("tc-identity-token");
    return getNext().handle(cr);
  }

}
