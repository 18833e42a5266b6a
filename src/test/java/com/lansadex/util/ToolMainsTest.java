package com.lansadex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.lansadex.util.file.TempFile;
import com.lansadex.util.image.ImageUtilities;

/** The command-line self-tests, each in a JVM of its own (they end with System.exit). */
class ToolMainsTest
{
  @Test
  void imageSizeAndTempFile() throws Exception
  {
    File image = new File("target/tool-mains/picture.png");
    image.getParentFile().mkdirs();
    // A 7 by 3 image is used so that width and height cannot be swapped unnoticed in the printed
    // output.
    ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", image);
    assertTrue(run(ImageUtilities.class, image.getPath()).contains("Width=7; Height=3"));
    // For TempFile only a zero exit status is checked.
    run(TempFile.class);
  }

  private static String run(Class<?> main, String... args) throws Exception
  {
    // The same java binary and class path as this JVM are used, falling back to "java" on the path
    // when the command is unknown.
    List<String> command = new ArrayList<>(Arrays.asList(ProcessHandle.current().info().command().orElse("java"),
        "-cp", System.getProperty("java.class.path"), main.getName()));
    command.addAll(Arrays.asList(args));
    // Error output is merged in so that it appears in the failure message.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waitFor, so a full pipe cannot block the child process forever.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), out);
    return out;
  }
}
