package belnorix.setting;

import java.io.File;
import java.io.IOException;

import belnorix.util.NumberUtil;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class IniParser {
    protected File file = null;
    protected Ini ini = null;
    
    /**
     * Instantiate
     * @param path 
     */
    public IniParser(String path) {
        file = new File(path);
    }
    
    /**
     * Instantiate
     * @param f 
     */
    public IniParser(File f) {
        file = f;
    }
    
    /**
     * Load data (or create new ini if file does not exist)
     */
    public void load() {
        // Replaces any earlier contents and drops unsaved set() calls. get and set need load()
        // first, because ini stays null until then.
        ini = new Ini();
        
        if (file != null) {
            try {
                // A missing or unreadable file leaves an empty ini, so every lookup falls back to
                // its default.
                ini.load(file);
            } catch (Exception ex) {
                // keep the empty ini when the file can't be read
            }
        }
    }
    
    /**
     * Set data
     * @param sectionName
     * @param key
     * @param value 
     */
    public void set(String sectionName, String key, Object value) {
        Profile.Section section = ini.get(sectionName);
        if (section == null) {
            section = ini.add(sectionName);
        }
        section.put(key, value);
    }
    
    /**
     * Get a value
     * @param sectionName
     * @param key
     * @return 
     */
    public String get(String sectionName, String key) {
        Profile.Section section = ini.get(sectionName);
        if (section == null) {
            return null;
        }
        return section.get(key);
    }
    
    /**
     * Get a value as string
     * @param sectionName
     * @param key
     * @param defaultValue
     * @return 
     */
    public String get(String sectionName, String key, String defaultValue) {
        String value = get(sectionName, key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }
    
    /**
     * Get a value as integer
     * @param sectionName
     * @param key
     * @return 
     */
    public Integer getInt(String sectionName, String key) {
        return NumberUtil.tryParseInt(get(sectionName, key));
    }
    
    /**
     * Get a value as integer
     * @param sectionName
     * @param key
     * @param defaultValue
     * @return 
     */
    public Integer getInt(String sectionName, String key, Integer defaultValue) {
        Integer value = getInt(sectionName, key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }
    
    /**
     * Get a value as boolean
     * @param sectionName
     * @param key
     * @param defaultValue
     * @return 
     */
    public Boolean getBool(String sectionName, String key, Boolean defaultValue) {
        
        String value = get(sectionName, key);
        if (value == null) {
            return defaultValue;
        }
        
        // Only "1", "true" and "t" count as true, the last two in any letter case. Any other
        // present value, such as "yes", gives false rather than the default.
        return ("1".equals(value) || 
                "true".equalsIgnoreCase(value) ||
                "t".equalsIgnoreCase(value));
    }
    
    /**
     * Save to file
     * @throws IOException 
     */
    public void save() throws IOException {
        ini.store(file);
    }
    
    /**
     * Save only if the file did not exist.
     * @throws IOException 
     */
    public void saveIfNew() throws IOException {
        // Writes only when no file exists yet, so values set after loading never overwrite an
        // existing file.
        if (file != null && !file.exists()) {
            ini.store(file);
        }
    }
    
    /**
     * Test
     * @param args 
     */
    public static void main (String[] args) {
        try {
            IniParser p = new IniParser("C:/tmp/test.ini");
            p.load();
            p.set("root", "port", 1234);
            p.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
