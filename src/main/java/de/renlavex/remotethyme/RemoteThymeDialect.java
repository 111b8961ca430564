/*
 * Registers the variables attribute processor under the prefix thyme, at the same precedence as
 * the standard dialect, and passes it the loader and location list used for templates.
 */
package de.renlavex.remotethyme;

import java.util.List;
import java.util.Set;

import org.springframework.core.io.ResourceLoader;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.standard.StandardDialect;

/** The dialect with prefix <code>thyme</code>, e.g. <code>thyme:variables</code>. */
public class RemoteThymeDialect extends AbstractProcessorDialect
{
  private final ResourceLoader loader;
  private final List<String> locations;


  public RemoteThymeDialect(ResourceLoader loader, List<String> locations)
  {
    super("Remote Thyme", "thyme", StandardDialect.PROCESSOR_PRECEDENCE);
    this.loader = loader;
    this.locations = locations;
  }


  @Override
  public Set<IProcessor> getProcessors(String dialectPrefix)
  {
    // The prefix passed in by the engine is used, not the fixed one, so a configured prefix still
    // works.
    return Set.of(
        new ImportVariablesAttributeProcessor(dialectPrefix, loader, locations));
  }
}
