/*
 * Integration tests that boot a Spring application with three static resource locations (a local
 * override, a remote HTTP server and a local fallback) and render Thymeleaf templates through a
 * controller whose view name is the requested template. The Apache HTTP client, request, response
 * and entity are JMockit mocks, so each Expectations block scripts which GET is sent and which
 * status, headers and body come back, and times = 0 asserts a render made no HTTP call. A static
 * instant read by the stubbed Clock bean moves time forward to probe caching and revalidation of
 * remote templates.
 */
package de.renlavex.remotethyme;

import de.renlavex.httpresources.HttpResources;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.Scanner;
import java.util.stream.Collectors;

import mockit.Expectations;
import mockit.Mocked;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.result.MockMvcResultHandlers;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.WebApplicationContext;
import org.thymeleaf.ITemplateEngine;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Locations are listed in lookup order; the prefix and suffix turn a view name such as remote into
 * /remote.html, the path the remote GET expectations below use.
 */
@SpringBootTest({
    "spring.resources.static-locations="
        + "classpath:/overwrite/,"
        + "http://remote:8080/,"
        + "classpath:/fallback/",
    "spring.thymeleaf.prefix=/",
    "spring.thymeleaf.suffix=.html"
})
public class RemoteThymeTest
{
  private static final Logger LOG =
      LoggerFactory.getLogger(RemoteThymeTest.class);

  // In seconds; it goes into the Cache-Control header below and, multiplied by 1000, into the
  // instant tested in testCaching.
  private static final long MAX_AGE = 3600;
  private static final String STR_THEN = "Sat, 29 Oct 1994 19:43:31 GMT";
  private static final String STR_SEND = "Tue, 15 Nov 1994 12:45:25 GMT";
  // One second after the send time carried in the Date header, used as the instant of the first
  // remote fetch.
  private static final String STR_NOW = "Tue, 15 Nov 1994 12:45:26 GMT";
  // Later than the send time by 3807 seconds, which is past the 3600-second max-age, so a render
  // at this instant is expected to contact the remote server again.
  private static final String STR_LATER = "Tue, 15 Nov 1994 13:48:52 GMT";
  private static final String STR_IN_BETWEEN = "Tue, 15 Nov 1994 17:39:39 GMT";
  // More than five hours after the later Date header, so even the entry seen at the 304 step is
  // far beyond max-age here.
  private static final String STR_A_LOT_LATER = "Tue, 15 Nov 1994 19:25:06 GMT";
  private static final String STR_CONTENT_TYPE = "text/html";
  // The two ETags differ so that the last caching step can present a changed remote resource.
  private static final String STR_ETAG = "F345AB884";
  private static final String STR_ETAG_MODIFIED = "A2F0AB781";
  private static final String STR_MAX_AGE = "public, max-age=" + MAX_AGE;
  private static final ProtocolVersion PROTOCOL =
      new ProtocolVersion("HTTP", 1, 1);
  private static final StatusLine OK =
      new BasicStatusLine(PROTOCOL, 200, "OK");
  private static final StatusLine NOT_FOUND =
      new BasicStatusLine(PROTOCOL, 404, "NOT FOUND");
  private static final StatusLine NOT_MODIFIED =
      new BasicStatusLine(PROTOCOL, 304, "NOT MODIFIED");
  private final static Date SEND = DateUtils.parseDate(STR_SEND);
  private final static Date NOW = DateUtils.parseDate(STR_NOW);
  private final static Date LATER = DateUtils.parseDate(STR_LATER);
  private final static Date A_LOT_LATER = DateUtils.parseDate(STR_A_LOT_LATER);
  private final static long LONG_SEND = SEND.getTime();
  private final static long LONG_NOW = NOW.getTime();
  private final static long LONG_LATER = LATER.getTime();
  private final static long LONG_A_LOT_LATER = A_LOT_LATER.getTime();
  private final static Header CONTENT_TYPE =
      new BasicHeader("Content-Type", STR_CONTENT_TYPE);
  private final static Header DATE =
      new BasicHeader("Date", STR_SEND);
  private final static Header DATE_LATER =
      new BasicHeader("Date", STR_LATER);
  private final static Header DATE_A_LOT_LATER =
      new BasicHeader("Date", STR_A_LOT_LATER);
  private final static Header LAST_MODIFIED =
      new BasicHeader("Last-Modified", STR_THEN);
  private final static Header LAST_MODIFIED_IN_BETWEEN =
      new BasicHeader("Last-Modified", STR_IN_BETWEEN);
  private final static Header ETAG =
      new BasicHeader("ETag", STR_ETAG);
  private final static Header ETAG_MODIFIED =
      new BasicHeader("ETag", STR_ETAG_MODIFIED);
  private final static Header CACHE_CONTROL =
      new BasicHeader("Cache-Control", STR_MAX_AGE);

  @Autowired
  HttpResources resources;
  @Autowired
  ITemplateEngine templateEngine;
  @Autowired
  HttpResourcesTemplateResolver resolver;
  @Autowired
  WebApplicationContext context;
  MockMvc mvc;

  // Read by ClockStub: null means real system time, any other value freezes the clock for the
  // requests that follow. Static because the stub is built as a Spring bean with no reference to
  // the test instance.
  static Instant now;

  @BeforeEach
  public void setUp()
  {
    // Clears both the HTTP resource cache and Thymeleaf's template caches so a template fetched in
    // one test is not reused in the next, which would break the times = 1 expectations on each
    // test's first GET.
    now = null;
    resources.getCache().clear();
    templateEngine.getConfiguration().getCacheManager().clearAllCaches();
    // print() logs every request and response, so a failed expectation can be matched to the
    // render that caused it.
    mvc =
        MockMvcBuilders
            .webAppContextSetup(context)
            .alwaysDo(MockMvcResultHandlers.print())
            .build();
  }


  @Test
  public void testTemplateResolving(
      @Mocked CloseableHttpClient client,
      @Mocked HttpGet request,
      @Mocked CloseableHttpResponse response,
      @Mocked StatusLine status,
      @Mocked HttpEntity entity)
      throws Exception
  {
    LOG.info("<-- start of test-case");
    // No clock is fixed yet and no request may be sent: the local template must render without
    // contacting the remote location.
    new Expectations()
    {{
      client.execute((HttpUriRequest)any); times = 0;
    }};
    mvc
        .perform(
            get(URI.create("http://test/controller.html?template=local")))
        .andExpect(status().isOk())
        .andExpect(content().string(read("/rendered/local.html")));


    // Fixes time at one second after the Date the mocked response will report.
    now = Instant.ofEpochMilli(LONG_NOW);
    // Each header is scripted with times = 1, so the test fails if the resolver reads a header
    // more than once or not at all, and the entity supplies the remote body.
    new Expectations()
    {{
      HttpGet get = new HttpGet(URI.create("http://remote:8080/remote.html")); times = 1;
      client.execute(get); times = 1; result = response;
      response.getStatusLine(); times = 1; result = OK;
      response.getLastHeader("Content-Type");
      result = CONTENT_TYPE; times = 1;
      response.getLastHeader("Date");
      result = DATE; times = 1;
      response.getLastHeader("Last-Modified");
      result = LAST_MODIFIED; times = 1;
      response.getLastHeader("ETag");
      result = ETAG; times = 1;
      response.getHeaders("Cache-Control");
      result = new Header[] { CACHE_CONTROL }; times = 1;
      response.getEntity(); times = 1;
      result = body("/remote/remote.html");
    }};
    mvc
        .perform(
            get(URI.create("http://test/controller.html?template=remote")))
        .andExpect(status().isOk())
        .andExpect(content().string(read("/rendered/remote.html")));


    // A 404 from the remote location makes resolution fall through to the classpath fallback,
    // whose rendering is what the output is compared against.
    new Expectations()
    {{
      HttpGet get = new HttpGet(URI.create("http://remote:8080/fallback.html")); times = 1;
      client.execute(get); times = 1; result = response;
      response.getStatusLine(); times = 1; result = NOT_FOUND;
    }};
    mvc
        .perform(
            get(URI.create("http://test/controller.html?template=fallback")))
        .andExpect(status().isOk())
        .andExpect(content().string(read("/rendered/fallback.html")));


    // Three minutes on, well inside the 3600-second max-age, the remote template must come from
    // cache with no request.
    now = Instant.ofEpochMilli(LONG_NOW+(3*60*1000));
    new Expectations()
    {{
      client.execute((HttpUriRequest)any); times = 0;
    }};
    mvc
        .perform(
            get(URI.create("http://test/controller.html?template=remote")))
        .andExpect(status().isOk())
        .andExpect(content().string(read("/rendered/remote.html")));
  }

  @Test
  public void testCaching(
      @Mocked CloseableHttpClient client,
      @Mocked HttpGet request,
      @Mocked CloseableHttpResponse response,
      @Mocked StatusLine status,
      @Mocked HttpEntity entity)
      throws Exception
  {
    LOG.info("<-- start of test-case");
    // First render of the remote template in a fresh cache, 6666 ms after the one-second offset,
    // so one full fetch is expected.
    now = Instant.ofEpochMilli(LONG_NOW+6666);
    new Expectations()
    {{
      HttpGet get = new HttpGet(URI.create("http://remote:8080/remote.html")); times = 1;
      client.execute(get); times = 1; result = response;
      response.getStatusLine(); times = 1; result = OK;
      response.getLastHeader("Content-Type");
      result = CONTENT_TYPE; times = 1;
      response.getLastHeader("Date");
      result = DATE; times = 1;
      response.getLastHeader("Last-Modified");
      result = LAST_MODIFIED; times = 1;
      response.getLastHeader("ETag");
      result = ETAG; times = 1;
      response.getHeaders("Cache-Control");
      result = new Header[] { CACHE_CONTROL }; times = 1;
      response.getEntity(); times = 1;
      result = body("/remote/remote.html");
    }};
    mvc
        .perform(
            get(URI.create("http://test/controller.html?template=remote")))
        .andExpect(status().isOk())
        .andExpect(content().string(read("/rendered/remote.html")));


    // Exactly max-age seconds after the Date header, yet still no request is expected, so the
    // cached copy must be served.
    now = Instant.ofEpochMilli(LONG_SEND+(MAX_AGE*1000));
    new Expectations()
    {{
      client.execute((HttpUriRequest)any); times = 0;
    }};
    mvc
        .perform(
            get(URI.create("http://test/controller.html?template=remote")))
        .andExpect(status().isOk())
        .andExpect(content().string(read("/rendered/remote.html")));


    // Past max-age a new GET is expected; the scripted 304 repeats the old ETag and Last-Modified
    // and supplies no body (getEntity times = 0), so the cached template must be rendered
    // unchanged.
    now = Instant.ofEpochMilli(LONG_LATER);
    new Expectations()
    {{
      HttpGet get = new HttpGet(URI.create("http://remote:8080/remote.html")); times = 1;
      client.execute(get); times = 1; result = response;
      response.getStatusLine(); times = 1; result = NOT_MODIFIED;
      response.getLastHeader("Date");
      result = DATE_LATER; times = 1;
      response.getLastHeader("Last-Modified");
      result = LAST_MODIFIED; times = 1;
      response.getLastHeader("ETag");
      result = ETAG; times = 1;
      response.getHeaders("Cache-Control");
      result = new Header[] { CACHE_CONTROL }; times = 1;
      response.getEntity(); times = 0;
    }};
    mvc
        .perform(
            get(URI.create("http://test/controller.html?template=remote")))
        .andExpect(status().isOk())
        .andExpect(content().string(read("/rendered/remote.html")));


    // Long after every earlier Date header, a 200 with a new ETag, Last-Modified and body must
    // replace the cached copy, so the modified rendering is expected.
    now = Instant.ofEpochMilli(LONG_A_LOT_LATER);
    new Expectations()
    {{
      HttpGet get = new HttpGet(URI.create("http://remote:8080/remote.html")); times = 1;
      client.execute(get); times = 1; result = response;
      response.getStatusLine(); times = 1; result = OK;
      response.getLastHeader("Content-Type");
      result = CONTENT_TYPE; times = 1;
      response.getLastHeader("Date");
      result = DATE_A_LOT_LATER; times = 1;
      response.getLastHeader("Last-Modified");
      result = LAST_MODIFIED_IN_BETWEEN; times = 1;
      response.getLastHeader("ETag");
      result = ETAG_MODIFIED; times = 1;
      response.getHeaders("Cache-Control");
      result = new Header[] { CACHE_CONTROL }; times = 1;
      response.getEntity(); times = 1;
      result = body("/remote/modified.html");
    }};
    mvc
        .perform(
            get(URI.create("http://test/controller.html?template=remote")))
        .andExpect(status().isOk())
        .andExpect(content().string(read("/rendered/modified.html")));
  }

  @Controller
  public static class TestController
  {
    /**
     * Puts the parameter into the model and returns it as the view name, so ?template=remote
     * renders the template found as /remote.html through the configured prefix and suffix.
     */
    @RequestMapping("/controller.html")
    public String controller(
        @RequestParam String template,
        Model model)
    {
      model.addAttribute("template", template);
      return template;
    }
  }


  // Wraps a classpath file as the mocked response entity, so the remote body is read from the test
  // resources.
  static StringEntity body(String resource)
      throws URISyntaxException, IOException
  {
    return new StringEntity(read(resource));
  }

  // getResource returns null for a missing file, which makes toURI throw; joining lines with \n
  // normalises line endings and drops any trailing newline, and the rendered output must match
  // that form exactly.
  static String read(String resource)
      throws URISyntaxException, IOException
  {
    URI uri = RemoteThymeTest.class.getResource(resource).toURI();

    return Files
        .readAllLines(Paths.get(uri))
        .stream()
        .collect(Collectors.joining("\n"));
  }

  static String read(Resource resource)
      throws URISyntaxException, IOException
  {
    // The \A delimiter matches only at the start of input, so next() returns the whole stream as
    // one token; an empty stream has no token and yields an empty string.
    Scanner s = new Scanner(resource.getInputStream()).useDelimiter("\\A");
    return s.hasNext() ? s.next() : "";
  }


  @SpringBootApplication
  @Configuration
  public static class Application
  {
    /**
     * Registered in place of the Clock, so any bean injecting it reads the instant set by the
     * tests.
     */
    @Bean
    public Clock clock()
    {
      return new ClockStub();
    }


    @Bean
    public TestController controller()
    {
      return new TestController();
    }
  }


  static class ClockStub extends Clock
  {
    @Override
    public ZoneId getZone()
    {
      // Only instant() is supported; asking this clock for its zone throws.
      throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Clock withZone(ZoneId zone)
    {
      throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Instant instant()
    {
      // Real time is used whenever no test step has fixed now, as at the start of
      // testTemplateResolving.
      return now == null ? Instant.now() : now;
    }
  }
}
