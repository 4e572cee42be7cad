/*
 * Stand-in for the maker's management library (not to be had): marks what a resource can answer.
 */
package org.quarorio.management.resource;

public interface Representable {
}
