/*
 * Fetches a URI on first use, keeps the body in memory and serves it from there until the
 * freshness time taken from the response runs out, then asks again with the stored validators.
 * exists and getInputStream both go through the synchronized load, which shares data, etag,
 * lastModified and expires with isExpired under the object's lock. A status other than 200 or 304
 * drops the copy, so exists returns false and getInputStream throws FileNotFoundException.
 */
package de.renlavex.httpresources;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.AbstractResource;

/**
 * A {@link org.springframework.core.io.Resource} fetched lazily over HTTP and
 * kept while fresh by its Date and Cache-Control max-age headers; afterwards
 * it is revalidated with its ETag / Last-Modified.
 */
public class HttpResource extends AbstractResource
{
  private static final Logger LOG = LoggerFactory.getLogger(HttpResource.class);

  private final URI uri;
  private final CloseableHttpClient client;
  private final Clock clock;

  /**
   * data stays null until a 200 arrives and goes back to null on any status but 200 or 304.
   */
  private byte[] data;
  private String etag;
  private String lastModified;
  private Instant expires;


  public HttpResource(URI uri, CloseableHttpClient client, Clock clock)
  {
    this.uri = uri;
    this.client = client;
    this.clock = clock;
  }


  /** True, if the data must be fetched (again) before it is used. */
  public synchronized boolean isExpired()
  {
    // data is checked first, so expires, which is null before the first fetch, is never read then;
    // at the exact instant of expires the copy still counts as fresh.
    return data == null || clock.instant().isAfter(expires);
  }

  @Override
  public boolean exists()
  {
    try
    {
      // A failed request counts as a missing resource here; getInputStream lets the IOException
      // through instead.
      return load() != null;
    }
    catch (IOException e)
    {
      LOG.warn("could not fetch {}: {}", uri, e.toString());
      return false;
    }
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    byte[] content = load();
    if (content == null)
    {
      throw new FileNotFoundException(uri + " not found");
    }
    return new ByteArrayInputStream(content);
  }

  @Override
  public URI getURI()
  {
    return uri;
  }

  @Override
  public String getDescription()
  {
    return "HTTP resource [" + uri + "]";
  }


  private synchronized byte[] load() throws IOException
  {
    if (!isExpired())
    {
      return data;
    }
    HttpGet request = new HttpGet(uri);
    // Validators are sent only while there is a copy that a 304 can confirm.
    if (data != null)
    {
      if (etag != null)
      {
        request.setHeader("If-None-Match", etag);
      }
      if (lastModified != null)
      {
        request.setHeader("If-Modified-Since", lastModified);
      }
    }
    try (CloseableHttpResponse response = client.execute(request))
    {
      int status = response.getStatusLine().getStatusCode();
      if (status == HttpStatus.SC_OK)
      {
        LOG.debug(
            "{}: 200, {}",
            uri,
            value(response.getLastHeader("Content-Type"), null));
        data = EntityUtils.toByteArray(response.getEntity());
        // Cleared so that a 200 without ETag or Last-Modified does not keep the validators of the
        // previous body.
        etag = null;
        lastModified = null;
      }
      else if (status != HttpStatus.SC_NOT_MODIFIED)
      {
        // The next call then finds data null and fetches without validators.
        data = null;
        return null;
      }
      // a 304 need not repeat the validators
      String date = value(response.getLastHeader("Date"), null);
      lastModified =
          value(response.getLastHeader("Last-Modified"), lastModified);
      etag = value(response.getLastHeader("ETag"), etag);
      // Without max-age the copy expires at the response's Date, so the next use asks again; if
      // there are several, the last max-age wins.
      long maxAge = 0;
      for (Header header : response.getHeaders("Cache-Control"))
      {
        for (HeaderElement element : header.getElements())
        {
          if ("max-age".equalsIgnoreCase(element.getName()))
          {
            maxAge = Long.parseLong(element.getValue());
          }
        }
      }
      Date sent = date == null ? null : DateUtils.parseDate(date);
      // With Date 10:00:00 GMT and max-age=60, expires is 10:01:00; without a Date header the
      // local clock is used instead.
      expires =
          (sent == null ? clock.instant() : sent.toInstant())
              .plusSeconds(maxAge);
      return data;
    }
  }

  private static String value(Header header, String otherwise)
  {
    return header == null ? otherwise : header.getValue();
  }
}
