package com.quarorio.management.cli.rest;

/**
 * What a REST command runs with; FailOnEmptyCommand, the only command here, reads nothing from it.
 */
public class Context {
}
