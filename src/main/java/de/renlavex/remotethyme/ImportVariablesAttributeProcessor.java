/*
 * Handles the variables attribute of the thyme dialect, which turns a JSON object into local
 * variables of the element. An attribute value starting with "{" is parsed as the object itself;
 * any other value is taken as a file name, looked up with the same location search as templates
 * and parsed from the first match. Each top-level key becomes a variable holding the value Jackson
 * produced: numbers, strings, lists or nested maps.
 */
package de.renlavex.remotethyme;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.engine.AttributeName;
import org.thymeleaf.exceptions.TemplateProcessingException;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.AbstractAttributeTagProcessor;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;

/**
 * The attribute <code>variables</code>: sets each top-level entry of a JSON
 * object as a local variable. The value is the object itself, or the name of
 * a JSON file, that is read from the first location that holds it.
 */
public class ImportVariablesAttributeProcessor
    extends AbstractAttributeTagProcessor
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final ResourceLoader loader;
  private final List<String> locations;


  public ImportVariablesAttributeProcessor(
      String dialectPrefix,
      ResourceLoader loader,
      List<String> locations)
  {
    // Matches the prefixed attribute on any HTML element and removes it from the output; in
    // Thymeleaf lower precedence values run first, so 100 sets the variables before most standard
    // attributes on the same element.
    super(TemplateMode.HTML, dialectPrefix, null, false, "variables", true, 100, true);
    this.loader = loader;
    this.locations = locations;
  }


  @Override
  protected void doProcess(
      ITemplateContext context,
      IProcessableElementTag tag,
      AttributeName attributeName,
      String attributeValue,
      IElementTagStructureHandler structureHandler)
  {
    try
    {
      parse(attributeValue, context, structureHandler);
    }
    catch (IOException e)
    {
      // Covers a missing file as well as JSON that Jackson cannot read into a map, for example an
      // array.
      throw new TemplateProcessingException(e.getMessage(), e);
    }
  }

  void parse(
      String value,
      ITemplateContext context,
      IElementTagStructureHandler handler)
      throws IOException
  {
    // Surrounding whitespace is ignored, so " {"a":1} " is still inline JSON and sets a to 1.
    String json = value.trim();
    Map<?, ?> variables;
    if (json.startsWith("{"))
    {
      variables = MAPPER.readValue(json, Map.class);
    }
    else
    {
      Resource resource =
          HttpResourcesTemplateResolver.find(loader, locations, json);
      if (resource == null)
      {
        // The name and the searched locations go into the message so the template author can see
        // where the file was looked for.
        throw new FileNotFoundException(
            "JSON file " + json + " not found in " + locations);
      }
      try (InputStream in = resource.getInputStream())
      {
        variables = MAPPER.readValue(in, Map.class);
      }
    }
    // Jackson reads object keys as strings, so the cast holds; a local variable is visible to the
    // element and its body.
    variables.forEach((key, v) -> handler.setLocalVariable((String)key, v));
  }
}
