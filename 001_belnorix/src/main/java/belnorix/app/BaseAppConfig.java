/*
 * Keeps application settings in a java.util.Properties table that can be written to and read from
 * a properties file. Besides flat keys, it stores lists of records as keys of the form
 * group.number.key, such as "mylist.0.name". All group methods share only the props table, and
 * this key pattern is the sole contract between the writers and the readers.
 */
package belnorix.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import belnorix.model.BaseStringMap;
import belnorix.util.NumberUtil;

/**
 * Implement Apps Config.
 */

public class BaseAppConfig {

	/**
	 * Holds both flat settings and the dotted group keys.
	 */
	protected Properties props = new Properties();

	public BaseAppConfig() {
	}

	public void setProperty(String key, String val) {
		props.setProperty(key, val);
	}

	public String getProperty(String key, String defaultValue) {

		// Checking containsKey means the default is returned only for an absent key.
		if (props.containsKey(key)) {
			return props.getProperty(key);
		} else {
			return defaultValue;
		}

	}

	public String getProperty(String key) {
		return this.getProperty(key, null);
	}

	/**
	 * Returns false instead of throwing when writing fails; the stack trace is printed.
	 */
	public boolean save(String f) {
		try {

			OutputStream fos = new BufferedOutputStream(new FileOutputStream(f));
			props.store(fos, "");
			fos.close();
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * A missing file yields false and leaves props untouched. Loaded entries are merged into the
	 * current ones, and keys that already exist are overwritten.
	 */
	public boolean load(String f) {
		try {

			File file = new File(f);
			if (file.exists() == false) {
				return false;
			}

			try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
				props.load(is);
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void setGroupProperty(String groupName, int groupNo, String key, String val) {
		props.setProperty(groupName + "." + groupNo + "." + key, val);
	}

	public void setGroupProperties(String groupName, List<Map<String, String>> list) {

		// Clearing the group first keeps records from an earlier, longer list from lingering.
		// Records are renumbered from 0 in list order.
		deleteGroup(groupName);

		int groupNo = 0;
		for (Map<String, String> m : list) {
			for (String key : m.keySet()) {
				setGroupProperty(groupName, groupNo, key, m.get(key));
			}
			groupNo++;
		}

	}
	
	public void setGroupPropertiesStringMap(String groupName, List<BaseStringMap> list) {

		deleteGroup(groupName);

		int groupNo = 0;
		for (BaseStringMap m : list) {
			for (String key : m.getMap().keySet()) {
				setGroupProperty(groupName, groupNo, key, m.getProperty(key));
			}
			groupNo++;
		}

	}	

	/**
	 * Appends one record after the highest existing number and leaves the other records unchanged.
	 */
	public void insertGroup(String groupName, Map<String, String> list) {

		Integer no = this.nextGroupNo(groupName);
		for (String k : list.keySet()) {
			this.setGroupProperty(groupName, no, k, list.get(k));
		}
		
	}	
	
	public List<Map<String, String>> getGroupProperties(String groupName) {

		List<Integer> groupNumbers = new ArrayList<Integer>();
		for (Object key : props.keySet()) {
			// Only keys of the shape group.number.key count. "mylist.x.a" fails the digit check,
			// and "mylist.5" has no second dot.
			if (key.toString().indexOf(groupName + ".") == 0) {

				String groupNo = key.toString().substring(groupName.length() + 1);
				if (groupNo.indexOf(".") > 0) {
					groupNo = groupNo.substring(0, groupNo.indexOf("."));
					if (groupNo.matches("^[0-9]+$")) {
						Integer no = NumberUtil.tryParseInt(groupNo);
						if (no != null && !groupNumbers.contains(no)) {
							groupNumbers.add(no);
						}
					}
				}

			}

		}

		// Sorting keeps the records in numeric order, so 10 comes after 2 instead of before it.
		groupNumbers.sort(new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				return o1 - o2;
			}
		});

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		// Gaps vanish: with keys "mylist.0.a" and "mylist.2.a", the result holds two maps, at list
		// positions 0 and 1.
		for (Integer groupNo : groupNumbers) {
			Map<String, String> rec = new HashMap<String, String>();
			String keyPrefix = groupName + "." + groupNo + ".";
			for (Object key : props.keySet()) {

				if (key.toString().indexOf(keyPrefix) != 0) {
					continue;
				}

				String k = key.toString().substring(keyPrefix.length());
				rec.put(k, props.getProperty((String) key));

			}

			result.add(rec);

		}

		return result;

	}

	/**
	 * Returns one more than the highest group number found, or 0 when the group has no keys. For
	 * example, keys "g.0.a" and "g.3.b" give 4.
	 */
	public Integer nextGroupNo(String groupName) {

		Integer groupNo = 0;

		for (Object k : props.keySet()) {

			if (k.toString().indexOf(groupName + ".") != 0) {
				continue;
			}

			String part = k.toString().substring(groupName.length() + 1);
			if (part.indexOf(".") > 0) {
				part = part.substring(0, part.indexOf("."));
				Integer no = NumberUtil.tryParseInt(part);
				if (no != null && no >= groupNo) {
					groupNo = no + 1;
				}
			}

		}

		return groupNo;
		
	}

	public String getGroupProperty(String groupName, int groupNo, String key) {
		return getProperty(groupName + "." + groupNo + "." + key);
	}

	/**
	 * Prefix matching removes every key that starts with "groupName.", including keys that do not
	 * follow the numbered form.
	 */
	public void deleteGroup(String groupName) {
		Set keys = props.keySet();
		for (Object key : keys) {
			if (key.toString().indexOf(groupName + ".") == 0) {
				props.remove(key);
			}
		}
	}

	public void deleteGroup(String groupName, Integer groupNo) {
		Set keys = props.keySet();
		for (Object key : keys) {
			if (key.toString().indexOf(groupName + "." + groupNo + ".") == 0) {
				props.remove(key);
			}
		}
	}

	/**
	 * Demo that loads a file, prints each record of "mylist", and then prints the JVM system
	 * properties.
	 */
	public static void main(String[] args) {

		try {

			BaseAppConfig c = new BaseAppConfig();
			c.load("C:/tmp/myapp.properties3");
			List<Map<String, String>> l = c.getGroupProperties("mylist");
			for (Map<String, String> rec : l) {
				System.out.println("rec: " + rec);
			}

			java.util.Properties props = System.getProperties();
			for (Object k : props.keySet()) {
				System.out.println(k + "\t" + props.getProperty((String) k));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
