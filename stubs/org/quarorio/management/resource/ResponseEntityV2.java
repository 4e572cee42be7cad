/*
 * Stand-in for the maker's management library (not to be had): the v2 envelope, a collection of
 * entities.
 */
package org.quarorio.management.resource;

import java.util.ArrayList;
import java.util.Collection;

public class ResponseEntityV2<T> {

  private Collection<T> entities = new ArrayList<T>();

  public Collection<T> getEntities() {
    return entities;
  }

  public void setEntities(Collection<T> entities) {
    this.entities = entities;
  }
}
