/*
 * Registers a template resolver that searches the static resource locations, local or http:, in
 * order, and the thyme dialect that reads JSON from the same locations. The locations are read
 * once from the resource properties and shared by both beans, and the loader is the HttpResources
 * bean, so remote templates and JSON files share its cache of HttpResources. Running before Boot's
 * Thymeleaf configuration lets this resolver take the place of Boot's default one.
 */
package de.renlavex.remotethyme;

import de.renlavex.httpresources.HttpResources;

import java.util.Arrays;
import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafProperties;
import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Replaces Spring Boot's default template resolver by a
 * {@link HttpResourcesTemplateResolver} over
 * <code>spring.resources.static-locations</code> and adds the
 * {@link RemoteThymeDialect}.
 */
@Configuration
@AutoConfigureBefore(ThymeleafAutoConfiguration.class)
@EnableConfigurationProperties({
    ThymeleafProperties.class,
    ResourceProperties.class })
@SuppressWarnings("deprecation")
public class RemoteThymeAutoConfiguration
{
  private final List<String> locations;


  public RemoteThymeAutoConfiguration(ResourceProperties resources)
  {
    // A fixed-size list in the configured order; the first location holding a name wins.
    locations = Arrays.asList(resources.getStaticLocations());
  }


  // Named defaultTemplateResolver so that Boot's own resolver of that name, which it only creates
  // when it is missing, is not created.
  @Bean
  public HttpResourcesTemplateResolver defaultTemplateResolver(
      HttpResources loader,
      ThymeleafProperties properties)
  {
    HttpResourcesTemplateResolver resolver =
        new HttpResourcesTemplateResolver(loader, locations);
    // Boot's default prefix is a location of its own: the locations replace it
    if (!ThymeleafProperties.DEFAULT_PREFIX.equals(properties.getPrefix()))
    {
      // A custom prefix is kept and goes in front of the template name before each location is
      // tried, e.g. prefix "pages/" and template "remote" look up location + "pages/remote.html".
      resolver.setPrefix(properties.getPrefix());
    }
    resolver.setSuffix(properties.getSuffix());
    resolver.setTemplateMode(properties.getMode());
    resolver.setCharacterEncoding(properties.getEncoding().name());
    // Only when this is true does the resolver's freshness check for HTTP templates come into
    // play.
    resolver.setCacheable(properties.isCache());
    return resolver;
  }

  @Bean
  public RemoteThymeDialect remoteThymeDialect(HttpResources loader)
  {
    // As a bean, the dialect is picked up by Boot's Thymeleaf configuration and added to the
    // template engine.
    return new RemoteThymeDialect(loader, locations);
  }
}
