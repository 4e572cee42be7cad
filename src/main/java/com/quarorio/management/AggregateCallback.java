/*
 * Gathers single responses and exceptions as they are added, then wraps every collected response
 * in one AggregateResourceEnvelope on request. Callers add in any order; calculateResult and
 * getExceptions read whatever has been gathered so far, and subclasses may reach the exception
 * list directly.
 */
package com.quarorio.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.quarorio.management.resource.Representable;

/**
 * This callback accepts a single {@link Representable} as response (individual response).
 */
public abstract class AggregateCallback<RESOURCE extends Representable> {

  private Collection<RESOURCE> responses = new ArrayList<RESOURCE>();
  protected List<Exception> exceptions = new ArrayList<Exception>();

  public void addResponse(RESOURCE response) {
    responses.add(response);
  }

  public void addException(Exception exception) {
    exceptions.add(exception);
  }

  public AggregateResourceEnvelope calculateResult() {

    AggregateResourceEnvelope<RESOURCE> envelope = new AggregateResourceEnvelope<RESOURCE>();
    envelope.setAggregateResources(responses);

    return envelope;
  }

  public List<Exception> getExceptions() {
    // A read-only view, so later addException calls still show through but callers cannot change
    // the list.
    return Collections.unmodifiableList(exceptions);
  }
}
