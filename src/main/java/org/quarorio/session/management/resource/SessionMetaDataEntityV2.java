package org.quarorio.session.management.resource;

/**
 * The v2 API's SessionMetaDataEntity, answered inside a ResponseEntityV2.
 */
public class SessionMetaDataEntityV2 extends SessionMetaDataEntity {
}
