package com.quarorio.management;

import java.util.Collection;

/**
 * The individual answers of several agents, gathered into one.
 */
public class AggregateResourceEnvelope<R> {

  private Collection<R> aggregateResources;

  public Collection<R> getAggregateResources() {
    return aggregateResources;
  }

  public void setAggregateResources(Collection<R> aggregateResources) {
    this.aggregateResources = aggregateResources;
  }
}
