/*
 * A checked exception, with an optional message, that RequestTicketMonitor.redeemRequestTicket
 * declares for a ticket it rejects.
 */
package com.quarorio.management.security;

public class InvalidRequestTicketException
  extends Exception
{
  public InvalidRequestTicketException() {}

  public InvalidRequestTicketException(String message)
  {
    super(message);
  }

}
