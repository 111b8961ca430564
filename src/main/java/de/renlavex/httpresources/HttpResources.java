package de.renlavex.httpresources;

import java.net.URI;
import java.time.Clock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * A {@link org.springframework.core.io.ResourceLoader}, that hands out one
 * cached {@link HttpResource} for each <code>http:</code> or
 * <code>https:</code> location and loads all other locations as usual.
 */
public class HttpResources extends DefaultResourceLoader
{
  /**
   * One HttpResource per exact location string, so its data and validators are shared by all
   * callers.
   */
  private final Map<String, HttpResource> cache = new ConcurrentHashMap<>();
  private final CloseableHttpClient client;
  private final Clock clock;


  public HttpResources(CloseableHttpClient client, Clock clock)
  {
    this.client = client;
    this.clock = clock;
  }


  @Override
  public Resource getResource(String location)
  {
    // The prefix check is case-sensitive, so only lower-case schemes are served from the cache.
    if (location.startsWith("http:") || location.startsWith("https:"))
    {
      return cache.computeIfAbsent(
          location,
          key -> new HttpResource(URI.create(key), client, clock));
    }
    return super.getResource(location);
  }

  public Map<String, HttpResource> getCache()
  {
    return cache;
  }
}
