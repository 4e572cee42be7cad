package com.quarorio.management.security;

/**
 * Issues request tickets and redeems them; redeeming may throw InvalidRequestTicketException.
 */
public abstract interface RequestTicketMonitor
{
  public abstract String issueRequestTicket();

  public abstract void redeemRequestTicket(String ticket)
    throws InvalidRequestTicketException;
}
