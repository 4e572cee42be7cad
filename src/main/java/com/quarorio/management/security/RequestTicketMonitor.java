/*
 * Issues request tickets as strings and redeems them, declaring InvalidRequestTicketException for
 * a rejected one.
 */
package com.quarorio.management.security;

public interface RequestTicketMonitor
{
  public String issueRequestTicket();

  public void redeemRequestTicket(String ticket)
    throws InvalidRequestTicketException;
}
