/*
 * Part of the stand-in agent host (the management agent inside a client application is not part of
 * this code): the data its service stand-ins answer from, read from a JSON file.
 */
package org.quarorio.management.agent;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * contexts: context path -> session id -> attribute name -> value;
 * cacheManagers: cache manager -> cache -> its statistics and its replicas' statistics.
 */
public class AgentData {

  public Map<String, Map<String, Map<String, String>>> contexts = new LinkedHashMap<String, Map<String, Map<String, String>>>();
  public Map<String, Map<String, Cache>> cacheManagers = new LinkedHashMap<String, Map<String, Cache>>();

  public static class Cache {
    public Map<String, Object> statistics = new LinkedHashMap<String, Object>();
    public Map<String, Map<String, Object>> replicas = new LinkedHashMap<String, Map<String, Object>>();
  }

  public static AgentData read(File file) throws IOException {
    return new ObjectMapper().readValue(file, AgentData.class);
  }
}
