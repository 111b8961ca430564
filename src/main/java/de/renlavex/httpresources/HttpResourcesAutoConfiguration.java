/*
 * Supplies the HttpResources loader, plus a default HTTP client and a system clock that are
 * created only if the application defines none of its own; the clock is injected so that expiry
 * can be driven by a shifted clock in tests.
 */
package de.renlavex.httpresources;

import java.time.Clock;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Provides {@link HttpResources} and, if missing, its HTTP client and clock. */
@Configuration
public class HttpResourcesAutoConfiguration
{
  @Bean
  @ConditionalOnMissingBean
  public CloseableHttpClient httpClient()
  {
    return HttpClients.createDefault();
  }

  @Bean
  @ConditionalOnMissingBean
  public Clock clock()
  {
    return Clock.systemDefaultZone();
  }

  @Bean
  public HttpResources httpResources(CloseableHttpClient client, Clock clock)
  {
    return new HttpResources(client, clock);
  }
}
