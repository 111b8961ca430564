/*
 * Unit tests for the attribute processor's parse method, run against JMockit mocks of the
 * Thymeleaf template context and the tag structure handler. Each test passes parse either an
 * inline JSON object or a classpath-relative path to a JSON file. It then verifies how often
 * setLocalVariable was called on the handler, expecting one call per top-level key. Whitespace
 * variants of the same JSON check that spaces, tabs and newlines around tokens do not change the
 * result.
 */
package de.renlavex.remotethyme;

import java.io.IOException;
import java.util.Arrays;

import mockit.Mocked;
import mockit.Verifications;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.core.io.DefaultResourceLoader;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.processor.element.IElementTagStructureHandler;

/** Test-cases for {@link ImportVariablesAttributeProcessor}. */
public class ImportVariablesAttributeProcessorTest
{
  /**
   * Shared by all tests; the single location "classpath:" is where the json/N.json paths below are
   * expected to be found, through the default resource loader.
   */
  private final ImportVariablesAttributeProcessor processor =
      new ImportVariablesAttributeProcessor(
          "TEST",
          new DefaultResourceLoader(),
          Arrays.asList("classpath:"));

  @Test
  public void testPatternEmpty(
    @Mocked ITemplateContext context,
    @Mocked IElementTagStructureHandler handler)
      throws IOException
  {
    String json = "{}";
    processor.parse(json, context, handler);
    json = " { } ";
    processor.parse(json, context, handler);
    json = "\t{\t}\t";
    processor.parse(json, context, handler);
    json = "\n{\n}\n";
    processor.parse(json, context, handler);
    json = " \t\n{ \t\n} \t\n";
    processor.parse(json, context, handler);

    // An empty object, whatever whitespace surrounds its braces, must yield no local variable
    // across all five parse calls.
    new Verifications()
    {{
      handler.setLocalVariable(anyString, any); times = 0;
    }};
  }

  @ParameterizedTest(name = "For JSON: >>{0}<<")
  @ValueSource(strings = {
    "{\"foo\":\"bar\",\"foobar\":{\"foo\":\"bar\"}}",
    " { \"foo\":\"bar\", \"foobar\": { \"foo\": \"bar\" } }",
    "\t{\t\"foo\":\t\"bar\"\t,\t\"foobar\":\t{\t\"foo\":\"bar\"\t}}",
    "\n{\n\"foo\":\n\"bar\"\n,\n\"foobar\":\n{\n\"foo\":\"bar\"\n}}",
    "\n\t {\n\t \"foo\":\n\t \"bar\"\n\t ,\n\t \"foobar\":\n\t {\n\t \"foo\":\"bar\"\n\t }}",
  })
  public void testPatternFooFoobar(
    String json,
    @Mocked ITemplateContext context,
    @Mocked IElementTagStructureHandler handler)
      throws IOException
  {
    processor.parse(json, context, handler);

    new Verifications()
    {{
      // Only top-level keys become variables: "foo" maps to the string "bar", and the object under
      // "foobar" is set once as one value, so its inner "foo" must not cause a second "foo" call.
      handler.setLocalVariable("foo", "bar"); times = 1;
      handler.setLocalVariable("foobar", any); times = 1;
    }};
  }

  @Test
  public void testPatternJSON1(
    @Mocked ITemplateContext context,
    @Mocked IElementTagStructureHandler handler)
      throws IOException
  {
    // A path instead of JSON text; the file must yield exactly one call each for sections and
    // pages, the same check made for files 2 and 3.
    processor.parse("json/1.json", context, handler);

    new Verifications()
    {{
      handler.setLocalVariable("sections", any); times = 1;
      handler.setLocalVariable("pages", any); times = 1;
    }};
  }

  @Test
  public void testPatternJSON2(
    @Mocked ITemplateContext context,
    @Mocked IElementTagStructureHandler handler)
      throws IOException
  {
    processor.parse("json/2.json", context, handler);

    new Verifications()
    {{
      handler.setLocalVariable("sections", any); times = 1;
      handler.setLocalVariable("pages", any); times = 1;
    }};
  }

  @Test
  public void testPatternJSON3(
    @Mocked ITemplateContext context,
    @Mocked IElementTagStructureHandler handler)
      throws IOException
  {
    processor.parse("json/3.json", context, handler);

    new Verifications()
    {{
      handler.setLocalVariable("sections", any); times = 1;
      handler.setLocalVariable("pages", any); times = 1;
    }};
  }
}
