/*
 * Gathers whole collections of resources, plus exceptions, and merges them into one set on
 * request. Each addResponses call stores its collection as a single entry; calculateResult unions
 * all entries, and getExceptions exposes the errors gathered alongside.
 */
package com.quarorio.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.quarorio.management.resource.Representable;

/**
 * This callback accepts a collection of {@link Representable} as response (aggregated response).
 */
public abstract class AggregateCollectionCallback<RESOURCE extends Representable> {

  protected Collection<Collection<RESOURCE>> responses = new ArrayList<Collection<RESOURCE>>();
  protected List<Exception> exceptions = new ArrayList<Exception>();

  public void addResponses(Collection<RESOURCE> response) {
    responses.add(response);
  }

  public void addException(Exception exception) {
    exceptions.add(exception);
  }

  public Collection<RESOURCE> calculateResult() {
    // A HashSet drops equal resources, so collections of sizes 2 and 3 that share one resource
    // give 4 results; no order is kept.
    Collection<RESOURCE> result = new HashSet<RESOURCE>();

    for (Collection<RESOURCE> r : responses) {
      result.addAll(r);
    }

    return result;
  }

  public List<Exception> getExceptions() {
    return Collections.unmodifiableList(exceptions);
  }
}
