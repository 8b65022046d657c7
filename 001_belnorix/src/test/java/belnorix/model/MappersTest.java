/*
 * Exercises turning JSON text into a KeyValueList with typed and nested getters and a dotted flat
 * view. It also covers KeyValueListMapper, which copies values onto an object's setters, and
 * ObjectToMapUtil, which flattens a bean back into dotted keys.
 */
package belnorix.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import belnorix.model.mapper.JsonKvlMapper;
import belnorix.model.mapper.KeyValueListMapper;
import belnorix.model.validator.BaseValidator;
import belnorix.util.ObjectToMapUtil;

/** Key-value lists and the mappers. */
class MappersTest {

	/**
	 * The fixture gives each typed getter one input: a padded string, a number held as a string, a
	 * boolean, a string array, a nested object, an array of objects and a currency-prefixed amount
	 * with a comma decimal.
	 */
	static final String JSON = "{\"name\":\" Jan \",\"age\":\"42\",\"active\":true,\"tags\":[\"a\",\"b\"],"
			+ "\"address\":{\"city\":\"Gent\"},\"phones\":[{\"nr\":\"1\"},{\"nr\":\"2\"}],\"price\":\"EUR 12,50\"}";

	@Test
	void jsonBecomesAKeyValueList() throws Exception {
		KeyValueList k = KeyValueList.fromJson(JSON);
		assertEquals("Jan", k.getValueTrim("name"));
		assertEquals(42, k.getValueInt("age"));
		assertTrue(k.getValueBool("active"));
		assertEquals(List.of("a", "b"), k.getArrayList("tags"));
		assertEquals("Gent", k.getObject("address").getValue("city"));
		assertEquals("2", k.getList("phones").get(1).getValue("nr"));
		// The prefixed amount comes back as 12.5: the prefix is dropped and the comma is read as
		// the decimal separator.
		assertEquals(12.5, k.getDoubleCurrency("price"));
		assertNull(k.getDoubleCurrency("none"), "a missing price is null");
		// The flat map joins path segments with dots and uses array indexes as segments, so the
		// second tag is "tags.1" and the second phone's number is "phones.1.nr".
		Map<String, Object> flat = k.flatList();
		assertEquals("b", flat.get("tags.1"));
		assertEquals("Gent", flat.get("address.city"));
		assertEquals("2", flat.get("phones.1.nr"));
		assertEquals(JsonKvlMapper.parse(JSON).getKeyValueMap(), k.getKeyValueMap());

		KeyValueList empty = KeyValueList.fromJson("{\"note\":null,\"tags\":[],\"address\":{}}");
		assertFalse(empty.hasValue("note") || empty.hasValue("tags") || empty.hasValue("address"), "null and empty hold no value");
		assertNull(empty.getValue("note"));
		assertEquals(List.of(), empty.getArrayList("tags"));
	}

	public static class Person {
		String name;
		Boolean active;
		Integer age = 1;

		public void setName(String n) { name = n; }
		public void setActive(Boolean a) { active = a; }
		public void setAge(Integer a) { age = a; }
		public String getName() { return name; }
		public List<Map<String, String>> getPhones() { return List.of(Map.of("nr", "1"), Map.of("nr", "2")); }
	}

	@Test
	void mapperFillsTheValidatedFieldsAndObjectsFlatten() throws Exception {
		BaseValidator<Person> v = new BaseValidator<>();
		// A field registered with a null rule is still copied by the mapper, because the mapper
		// walks the validator's field names rather than the JSON keys; that is why age keeps its
		// default of 1.
		v.addValidator("name", null);
		v.addValidator("active", null);
		Person p = new Person();
		// The string "1" arrives as Boolean true through setActive.
		new KeyValueListMapper(KeyValueList.fromJson("{\"name\":\"Jan\",\"active\":\"1\",\"age\":\"42\"}"), v, p).map();
		assertEquals("Jan", p.name);
		assertTrue(p.active);
		assertEquals(1, p.age, "fields without a validator are left alone");
		new KeyValueListMapper(KeyValueList.fromJson("{\"active\":\"1\"}"), v, p).map();
		assertNull(p.name, "a validated field the request lacks is mapped as null");

		// The paths choose which properties appear. phones, a list of maps, expands to one indexed
		// key per element, and name comes first in the key order although it is passed last.
		Map<String, Object> m = ObjectToMapUtil.convert2map(p, "phones.nr", "name");
		assertEquals(List.of("name", "phones.0.nr", "phones.1.nr"), List.copyOf(m.keySet()));
		assertEquals("2", m.get("phones.1.nr"));
	}
}
