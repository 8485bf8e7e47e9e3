// Save overlay, the settings kept between runs, and Quit, through the plug-in as ImageJ runs it.

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class OutputTest extends PluginTestBase {

    @Test
    void saveOverlayWritesTheImageWithItsOverlayAsRgbTiff() {
        ImagePlus imp = start(bands("save"));
        // A file left by an earlier run is deleted, so the image read back below can only come
        // from this save.
        File out = new File(System.getProperty("plugins.dir"), "saved.tif");
        out.delete();
        // The file dialog is modal: press the button later on the event thread, then fill it in
        Runnable save = pressing(imp, "Save overlay");
        boolean[] saved = {false};
        // Run later, so the test thread stays free while the modal file dialog blocks the press;
        // saved turns true only once the press has returned.
        EventQueue.invokeLater(() -> {
            save.run();
            saved[0] = true;
        });
        FileDialog[] fd = new FileDialog[1];
        waitFor("the file dialog", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof FileDialog && w.isShowing()) fd[0] = (FileDialog)w;
            return fd[0]!=null;
        });
        IJ.wait(500);
        fd[0].setDirectory(out.getParent());
        fd[0].setFile(out.getName());
        // Hiding the dialog ends its modal wait with the directory and file just set, and the save
        // then goes on to that path.
        fd[0].setVisible(false);
        waitFor("the end of the save", () -> saved[0]);

        ImagePlus tif = IJ.openImage(out.getPath());
        assertEquals(ImagePlus.COLOR_RGB, tif.getType());
        assertEquals(N, tif.getWidth());
        assertEquals(N, tif.getHeight());
        // The overlay is burnt into the pixels: a yellow base handle covers row 79 at column 100,
        // while row 50 keeps the dark background of 20 in all three channels.
        assertArrayEquals(new int[] {255, 255, 0, 0}, tif.getPixel(N/2, 79));   // a base handle
        assertArrayEquals(new int[] {20, 20, 20, 0}, tif.getPixel(N/2, 50));
    }

    @Test
    void closeAndQuitStoreTheSettingsThatTheNextStartLoads() {
        ImagePlus imp = start(bands("settings"));
        // These are the defaults, since the settings file is deleted before each test.
        assertEquals(30, spinner("Confinement").getValue());
        assertEquals(3, spinner("Delta (max.)").getValue());
        assertEquals(10, spinner("Spacing in curve").getValue());
        onEdt(() -> spinner("Delta (max.)").setValue(5));
        onEdt(() -> find(dialog(), JButton.class, "Close").doClick());
        // Close only hides the dialog, which dialog() still finds because it stays displayable,
        // and it writes the settings file.
        assertFalse(dialog().isVisible());
        assertTrue(settingsFile.exists());

        // Quit stores too, closes the image and the dialog
        onEdt(() -> spinner("Spacing in curve").setValue(20));
        // Spacing was changed after Close stored the settings, so the 20 read at the next start
        // proves that Quit stores them as well.
        press(imp, "Quit");
        assertNull(WindowManager.getImage("settings"));
        // dialog() gives null once the dialog has been disposed.
        assertNull(dialog());

        start(bands("again"));
        assertEquals(5, spinner("Delta (max.)").getValue());
        assertEquals(20, spinner("Spacing in curve").getValue());
    }
}
