/*
 * Stand-in for the maker's management library (not to be had): base of the entities that the
 * agent resources answer.
 */
package org.quarorio.management.resource;

public class VersionedEntity implements Representable {
}
