/*
 * Wraps a URI as a keychain alias whose equality, hash code and text all follow the URI's.
 */
package com.quarorio.management.keychain;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The alias of a keychain entry; its text form is the URI's.
 */
public class URIKeyName {

  private final URI uri;

  /**
   * Throws URISyntaxException for text that is not a valid URI, so no instance exists then.
   */
  public URIKeyName(String uri) throws URISyntaxException {
    this(new URI(uri));
  }

  public URIKeyName(URI uri) {
    this.uri = uri;
  }

  public URI getURI() {
    return uri;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof URIKeyName && uri.equals(((URIKeyName) o).uri);
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }

  @Override
  public String toString() {
    return uri.toString();
  }
}
