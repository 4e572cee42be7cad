/*
 * Issues random UUID tickets and redeems each one once. The issue and redeem methods share one
 * concurrent set, so a ticket counts as live from issueRequestTicket until its first successful
 * redeem.
 */
package com.quarorio.management.security.impl;

import com.quarorio.management.security.InvalidRequestTicketException;
import com.quarorio.management.security.RequestTicketMonitor;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single-use tickets: each issued ticket can be redeemed once.
 */
public class DfltRequestTicketMonitor implements RequestTicketMonitor {

  /**
   * The set is backed by a ConcurrentHashMap, so issuing and redeeming can run at the same time
   * without extra locking.
   */
  private final Set<String> tickets = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public String issueRequestTicket() {
    String ticket = UUID.randomUUID().toString();
    tickets.add(ticket);
    return ticket;
  }

  public void redeemRequestTicket(String ticket) throws InvalidRequestTicketException {
    // remove is true only for the call that actually takes the ticket out, so a second redeem of
    // the same ticket fails. The null check comes first because a ConcurrentHashMap rejects null
    // keys.
    if (ticket == null || !tickets.remove(ticket)) {
      throw new InvalidRequestTicketException("Unknown or already redeemed request ticket: " + ticket);
    }
  }
}
