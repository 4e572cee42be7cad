/*
 * Cache statistics entity extended with the name of the replica that the statistics describe.
 */
package com.symelia.wan.monitor.resource;

public class ReplicaStatisticsEntityV2 extends StatisticsEntityV2 {

  private String replica;

  public String getReplica() {
    return replica;
  }

  public void setReplica(String replica) {
    this.replica = replica;
  }
}
