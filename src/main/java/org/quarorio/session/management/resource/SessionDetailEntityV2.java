package org.quarorio.session.management.resource;

/**
 * The v2 API's SessionDetailEntity, answered inside a ResponseEntityV2.
 */
public class SessionDetailEntityV2 extends SessionDetailEntity {
}
