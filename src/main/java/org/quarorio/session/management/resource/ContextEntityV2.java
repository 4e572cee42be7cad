package org.quarorio.session.management.resource;

/**
 * The v2 API's ContextEntity, answered inside a ResponseEntityV2.
 */
public class ContextEntityV2 extends ContextEntity {
}
