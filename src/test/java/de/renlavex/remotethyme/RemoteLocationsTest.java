/*
 * Tests HttpResource against a small local HTTP server, a missing JSON file for the variables
 * attribute, and template lookup when Boot's default prefix is left unchanged. The first test runs
 * the resource with a clock one minute ahead, so each use finds the copy expired and asks the
 * server again; after the server stops, exists reports false.
 */
package de.renlavex.remotethyme;

import com.sun.net.httpserver.HttpServer;

import de.renlavex.httpresources.HttpResource;
import de.renlavex.httpresources.HttpResourcesAutoConfiguration;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.io.DefaultResourceLoader;
import org.thymeleaf.ITemplateEngine;
import org.thymeleaf.context.Context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Revalidation against a real server, a JSON file in no location, and
 * Boot's default template prefix.
 */
public class RemoteLocationsTest
{
  /**
   * Sent as Last-Modified on the first answer only, so a later conditional request can carry it
   * only if the resource kept it across 304 answers.
   */
  private static final String THEN = "Sat, 29 Oct 1994 19:43:31 GMT";

  @Test
  public void testRevalidationKeepsValidators() throws Exception
  {
    List<String> asked = new ArrayList<>();
    HttpServer server =
        HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/page.html", exchange ->
    {
      // Records the If-Modified-Since of every request in order; the first request carries none
      // and gets a 200, every later one gets a 304 with no validators.
      asked.add(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
      if (asked.size() == 1)
      {
        exchange.getResponseHeaders().add("Last-Modified", THEN);
        exchange.sendResponseHeaders(200, 4);
        exchange.getResponseBody().write("page".getBytes());
      }
      else
      {
        exchange.sendResponseHeaders(304, -1);
      }
      exchange.close();
    });
    server.start();
    int port = server.getAddress().getPort();
    URI uri = URI.create("http://localhost:" + port + "/page.html");
    // With no max-age, a copy expires at the response's Date, which the shifted clock is already
    // past.
    Clock clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(1));
    try (CloseableHttpClient client = HttpClients.createDefault())
    {
      HttpResource resource = new HttpResource(uri, client, clock);
      assertEquals("page", RemoteThymeTest.read(resource));
      assertTrue(resource.exists());
      assertEquals("page", RemoteThymeTest.read(resource));
      // Three requests: the first read, exists, and the second read. The two 304s carry the date
      // because load keeps lastModified when a 304 has no Last-Modified.
      assertEquals(Arrays.asList(null, THEN, THEN), asked);
      server.stop(0);
      // Still expired, so load tries the stopped server, the IOException is caught and exists
      // reports false.
      assertFalse(resource.exists());
    }
  }

  @Test
  public void testMissingJsonFileIsNamed()
  {
    ImportVariablesAttributeProcessor processor =
        new ImportVariablesAttributeProcessor(
            "TEST",
            new DefaultResourceLoader(),
            Arrays.asList("classpath:/overwrite/", "classpath:/fallback/"));
    // The name is in neither location, so parse throws before it touches the null context or
    // handler.
    FileNotFoundException e =
        assertThrows(
            FileNotFoundException.class,
            () -> processor.parse("json/1.json", null, null));
    assertTrue(e.getMessage().contains("json/1.json"));
  }

  @Test
  public void testDefaultPrefixFindsTemplates()
  {
    // Boot's default prefix is not applied, so "local" is looked up as local.html in the
    // configured location, and the rendered text shows it came from there.
    new ApplicationContextRunner()
        .withConfiguration(
            AutoConfigurations.of(
                HttpResourcesAutoConfiguration.class,
                RemoteThymeAutoConfiguration.class,
                ThymeleafAutoConfiguration.class))
        .withPropertyValues(
            "spring.resources.static-locations=classpath:/overwrite/")
        .run(context ->
            assertTrue(
                context
                    .getBean(ITemplateEngine.class)
                    .process("local", new Context())
                    .contains("from classpath:/overwrite/")));
  }
}
