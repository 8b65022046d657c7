/*
 * Builds an ObjectContainer from small XML configs and checks the beans it creates: literal
 * property values, references to other beans, and init-function calls. It also checks one setting
 * and one URL entry. A faulty bean definition is expected to fail only when the bean is requested,
 * not when the XML is parsed.
 */
package belnorix.container;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import belnorix.exception.ContainerException;

class ObjectContainerTest {

	/**
	 * The log of open calls shows the argument the init function received. It also shows that the
	 * name property was already set when open ran.
	 */
	public static class Shop {
		String name;
		Integer size;
		Shop owner;
		List<String> calls = new ArrayList<>();

		public void setName(String name) { this.name = name; }
		public void setSize(Integer size) { this.size = size; }
		public void setOwner(Shop owner) { this.owner = owner; }
		public void open(String how) { calls.add("open " + how + " " + name); }
	}

	/**
	 * Wraps the bean XML in a config with one setting (city=Gent) and one URL that maps
	 * /service/shop to the bean named shop.
	 */
	static ObjectContainer parse(String beans) throws ContainerException {
		String xml = "<config><settings><property name=\"city\" value=\"Gent\"/></settings><beans>" + beans
				+ "</beans><urls><url path=\"/service/shop\" ref=\"shop\" auth=\"false\" relay=\"false\"/></urls></config>";
		ObjectContainer c = new ObjectContainer();
		c.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return c;
	}

	@Test
	void buildsBeansWithValuesRefsAndInitFunctions() throws Exception {
		// Expected results: the size text 42 becomes an Integer, and the owner ref is the same
		// instance that getBean("owner") returns. open runs after the properties are set, giving
		// "open early corner".
		ObjectContainer c = parse(
				"<bean name=\"owner\" class=\"" + Shop.class.getName() + "\"><property name=\"name\" value=\"Gent\"/></bean>"
				+ "<bean name=\"shop\" class=\"" + Shop.class.getName() + "\">"
				+ "<property name=\"name\" value=\"corner\"/><property name=\"size\">42</property>"
				+ "<property name=\"owner\" ref=\"owner\"/>"
				+ "<init-function name=\"open\"><property name=\"how\" type=\"string\" value=\"early\"/></init-function></bean>");

		Shop s = (Shop) c.getBean("shop");
		assertEquals(42, s.size);
		assertEquals("Gent", s.owner.name);
		assertSame(s.owner, c.getBean("owner"));
		assertEquals(List.of("open early corner"), s.calls);
		assertEquals("Gent", c.getProperty("city"));
		assertEquals("shop", c.urls.get("/service/shop").getRef());
		// The auth attribute must come back as a Boolean false, not as the string "false".
		assertFalse((Boolean) c.urls.get("/service/shop").getProperty("auth"));
	}

	@Test
	void unknownBeanAndMissingInitFunctionFail() throws Exception {
		// Shop has no close method, yet parsing succeeds; only getBean("shop") is expected to
		// throw, as is asking for an unknown name.
		ObjectContainer c = parse("<bean name=\"shop\" class=\"" + Shop.class.getName() + "\"><init-function name=\"close\"/></bean>");
		assertThrows(ContainerException.class, () -> c.getBean("nothing"));
		assertThrows(ContainerException.class, () -> c.getBean("shop"));
	}
}
