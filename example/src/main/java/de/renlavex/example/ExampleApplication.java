package de.renlavex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Renders the template named by the requested page, e.g. /remote.html; only
 * a plain page name (letters, digits, _ and -) is taken as a view name.
 */
@SpringBootApplication
@Controller
public class ExampleApplication
{
  /**
   * Starts the example; the remote-template and HTTP-resource beans come from the
   * auto-configurations.
   */
  public static void main(String[] args)
  {
    SpringApplication.run(ExampleApplication.class, args);
  }


  /**
   * The pattern admits only letters, digits, _ and -, so no slash or dot reaches the template
   * resolver.
   */
  @RequestMapping("/{template:[\\w-]+}.html")
  public String page(@PathVariable String template, Model model)
  {
    // Lets the template see the name under which it was requested.
    model.addAttribute("template", template);
    return template;
  }
}
