package com.lansadex.content.data.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.NotImplementedYetException;
import com.lansadex.content.TestSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Template;

/**
 * DataGenerator makes its sample data from its settings, with the template,
 * files and images that ship with it, as its main does after the licence check; it refuses unless
 * enabled. Making portlets stops after the first portal portlet, where the program's own code is
 * not written.
 */
class DataGeneratorTest
{
  @Test
  void generatesTheDataOfItsSettings() throws Exception
  {
    Site site = TestSystem.started();
    Properties settings = new Properties();
    // Starts from the system settings, so every key not set below keeps its configured value.
    settings.putAll(ContentSystem.getProperties());
    // Without DataGenerator.Enabled the run is refused.
    assertThrows(IllegalStateException.class, () -> new DataGenerator().run(settings));
    settings.setProperty("DataGenerator.Enabled", "true");
    settings.setProperty("DataGenerator.TotalSections", "1");
    settings.setProperty("DataGenerator.BaseSectionName", "generated");
    settings.setProperty("DataGenerator.FoldersPerSection", "1");
    settings.setProperty("DataGenerator.TypesPerFolder", "1");
    settings.setProperty("DataGenerator.ItemsPerFolder", "4");
    // Half of the four items are files, one text file and one image; the other two are plain
    // items, "Item 1" and "Item 2".
    settings.setProperty("DataGenerator.FileItemProportion", ".5");
    settings.setProperty("DataGenerator.PublishSections", "false");
    settings.setProperty("DataGenerator.WorkflowProportion", "1");
    settings.setProperty("DataGenerator.numberOfPortlets", "1");
    // The run ends with this exception at the first portal portlet. Everything checked below was
    // stored before that point.
    assertThrows(NotImplementedYetException.class, () -> new DataGenerator().run(settings));

    Folder section = (Folder)site.getRootFolder().getObjectByPath("generated 1", Folder.class);
    // Sorted by name, so the list comparison does not depend on the order getContents returns.
    TreeMap made = new TreeMap();
    for (Iterator i = ((Folder)section.getObjectByPath("Folder 1", Folder.class)).getContents(); i.hasNext();) {
      Nameable object = (Nameable)i.next();
      made.put(object.getName(), object);
    }
    assertEquals(Arrays.asList("File 1 sample.txt", "Image 1 sample.png", "Item 1", "Item 2", "List 1", "Template 1", "Type 1"),
        Arrays.asList(made.keySet().toArray()));
    Template template = (Template)made.get("Template 1");
    assertEquals(new String(Files.readAllBytes(new File("src/main/resources/tools/datagenerator.html").toPath()), StandardCharsets.UTF_8),
        template.getText());
    assertTrue(template.getProblems(30).isEmpty());
    assertNotNull(((ContentItem)made.get("Item 1")).getPropertyValue(5));
    // The shipped sample image is 4 pixels wide.
    assertEquals(4, ((ImagePropertyValue)((ContentItem)made.get("Image 1 sample.png")).getPropertyValue(0)).getWidth());
    site.setCurrentUser(site.getAccountToolbox().getAdministrator());
    // WorkflowProportion 1 puts every item in workflow, "Item 2" included.
    assertNotNull(site.getWorkflowToolbox().getWorkflowItem((ContentItem)made.get("Item 2"), false));
  }
}
