/*
 * Looks up each template name in every configured location in turn and wraps the first match for
 * Thymeleaf. computeTemplateResource stores the matched resource in a thread-local, and
 * computeValidity, which Thymeleaf calls afterwards on the same thread, takes it out again. A
 * cacheable HttpResource then stays valid in the template cache only while it is fresh; once it
 * expires, Thymeleaf resolves the template again and find's exists call revalidates it with the
 * server.
 */
package de.renlavex.remotethyme;

import de.renlavex.httpresources.HttpResource;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.cache.ICacheEntryValidity;
import org.thymeleaf.spring5.templateresource.SpringResourceTemplateResource;
import org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver;
import org.thymeleaf.templateresource.ITemplateResource;

/**
 * Resolves a template from the first of an ordered list of locations that
 * holds it. A template that came over HTTP stays in Thymeleaf's cache only
 * while its {@link HttpResource} is fresh.
 */
public class HttpResourcesTemplateResolver
    extends AbstractConfigurableTemplateResolver
{
  /**
   * Hands the resource from computeTemplateResource to computeValidity within one resolution.
   */
  private final ThreadLocal<Resource> resolved = new ThreadLocal<>();
  private final ResourceLoader loader;
  private final List<String> locations;


  public HttpResourcesTemplateResolver(
      ResourceLoader loader,
      List<String> locations)
  {
    this.loader = loader;
    this.locations = locations;
  }


  /** The first existing resource of that name in the locations, or null. */
  static Resource find(
      ResourceLoader loader,
      List<String> locations,
      String name)
  {
    // The leading slash is dropped so that a location ending in "/" plus "/page.html" gives no
    // double slash.
    String relative = name.startsWith("/") ? name.substring(1) : name;
    for (String location : locations)
    {
      Resource resource = loader.getResource(location + relative);
      // For an HttpResource this fetches or revalidates, and a failed fetch moves on to the next
      // location.
      if (resource.exists())
      {
        return resource;
      }
    }
    return null;
  }


  @Override
  protected ITemplateResource computeTemplateResource(
      IEngineConfiguration configuration,
      String ownerTemplate,
      String template,
      String resourceName,
      String characterEncoding,
      Map<String, Object> templateResolutionAttributes)
  {
    Resource resource = find(loader, locations, resourceName);
    if (resource == null)
    {
      return null;
    }
    resolved.set(resource);
    return new SpringResourceTemplateResource(resource, characterEncoding);
  }

  @Override
  protected ICacheEntryValidity computeValidity(
      IEngineConfiguration configuration,
      String ownerTemplate,
      String template,
      Map<String, Object> templateResolutionAttributes)
  {
    Resource resource = resolved.get();
    // Removed at once so that a later resolution on a reused thread cannot pick up this resource;
    // when nothing was set, resource is null and the plain validity is returned.
    resolved.remove();
    ICacheEntryValidity validity =
        super.computeValidity(
            configuration,
            ownerTemplate,
            template,
            templateResolutionAttributes);
    if (!(resource instanceof HttpResource) || !validity.isCacheable())
    {
      return validity;
    }
    HttpResource http = (HttpResource)resource;
    return new ICacheEntryValidity()
    {
      @Override
      public boolean isCacheable()
      {
        return true;
      }

      @Override
      public boolean isCacheStillValid()
      {
        // isExpired does not fetch, so an expired entry is dropped and reloaded through find.
        return !http.isExpired();
      }
    };
  }
}
