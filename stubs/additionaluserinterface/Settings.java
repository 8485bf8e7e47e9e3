// Stand-in for the additionaluserinterface library, which no registry serves: remembers spinners
// and check boxes, and loads and stores their values in a properties file.
package additionaluserinterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;

public class Settings {
    private final String project;
    private final String filename;
    private final Map<String, JComponent> items = new LinkedHashMap<String, JComponent>();
    private final Properties defaults = new Properties();

    //-------------------------------------------------------------------------

    public Settings(String project, String filename) {
        this.project = project;
        this.filename = filename;
    }

    //-------------------------------------------------------------------------

    public void record(String key, JSpinner spinner, String defaultValue) {
        items.put(key, spinner);
        defaults.setProperty(key, defaultValue);
    }

    //-------------------------------------------------------------------------

    public void record(String key, JCheckBox checkbox, boolean defaultValue) {
        items.put(key, checkbox);
        defaults.setProperty(key, String.valueOf(defaultValue));
    }

    //-------------------------------------------------------------------------
    // Sets each item from the file, or to its default where the file has no value for it

    public void loadRecordedItems() {
        Properties props = new Properties(defaults);
        try (InputStream in = new FileInputStream(filename)) {
            props.load(in);
        }
        catch (IOException ex) {
            // no stored settings yet: the defaults apply
        }
        for (Map.Entry<String, JComponent> item : items.entrySet()) {
            String value = props.getProperty(item.getKey()).trim();
            JComponent c = item.getValue();
            if (c instanceof JCheckBox)
                ((JCheckBox)c).setSelected(Boolean.parseBoolean(value));
            else if (((JSpinner)c).getValue() instanceof Integer)
                ((JSpinner)c).setValue(Integer.valueOf(value));
            else
                ((JSpinner)c).setValue(Double.valueOf(value));
        }
    }

    //-------------------------------------------------------------------------
    // Writes the current value of each item to the file

    public void storeRecordedItems() {
        Properties props = new Properties();
        for (Map.Entry<String, JComponent> item : items.entrySet()) {
            JComponent c = item.getValue();
            Object value = c instanceof JCheckBox ? ((JCheckBox)c).isSelected() : ((JSpinner)c).getValue();
            props.setProperty(item.getKey(), String.valueOf(value));
        }
        try (OutputStream out = new FileOutputStream(filename)) {
            props.store(out, project);
        }
        catch (IOException ex) {
            System.err.println(project + ": settings not stored in " + filename + ": " + ex);
        }
    }
}
