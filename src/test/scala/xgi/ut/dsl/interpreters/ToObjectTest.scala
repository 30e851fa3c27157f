/*
 * Checks, through whole script runs, that each object literal becomes the expected Java object in
 * the script's variables. It also checks that a typed collection literal rejects a class that is
 * not a Collection, and that ReflectionWrapper reaches private fields.
 */
package xgi.ut.dsl.interpreters

import org.junit.Assert._
import org.junit.Test
import org.mockito.Mockito.mockingDetails

import xgi.ut.dsl._
import xgi.ut.dsl.utl.ReflectionWrapper

class ToObjectTest {

  @Test def objectLiteralsBecomeObjects(): Unit = {
    val vars = Fixtures.interpret("""
      $person = new ( "Bob", 42 ) -> { address: { city: "Paris" } } as "xgi.ut.dsl.Person";
      $list = [ "a", "b", "a" ] as "java.util.ArrayList";
      $map = [ "k" => 1, 2 => "two" ];
      $long = ( "java.lang.Long" ) 12;
      $max = static "java.lang.Integer" -> MAX_VALUE;
      $parsed = static "java.lang.Integer" -> valueOf( "12" );
      $length = $person.name.length();
      $mock = mock "xgi.ut.dsl.Service";
      $file = resource "/test data/book.xml";
      $book = jaxb from resource "/test data/book.xml" as "xgi.ut.dsl.Book"
    """).variables
    val person = vars("person").asInstanceOf[Person]
    assertEquals(("Bob", 42, "Paris"), (person.name, person.age, person.address.city))
    assertEquals(java.util.Arrays.asList("a", "b", "a"), vars("list"))
    val map = vars("map").asInstanceOf[java.util.Map[Any, Any]]
    // Map keys and values keep the narrow numeric types of their literals, so 2 is looked up as a
    // Byte and "k" maps to the Byte 1.
    assertEquals(("two", 1.toByte), (map.get(2.toByte), map.get("k")))
    // The cast literal converts 12 to a Long, so it equals 12L and not the Integer 12.
    assertEquals(12L, vars("long"))
    // The length is 3 because $person.name is "Bob".
    assertEquals((Int.MaxValue, 12, 3), (vars("max"), vars("parsed"), vars("length")))
    assertTrue(mockingDetails(vars("mock")).isMock)
    assertEquals("book.xml", vars("file").asInstanceOf[java.io.File].getName)
    val book = vars("book").asInstanceOf[Book]
    assertEquals(("Dune", 412), (book.title, book.pages))
  }

  @Test def typedCollectionMustBeACollection(): Unit = {
    // HashMap is not a Collection, so the run must throw with that message; fail() marks a run
    // that does not throw.
    try { Fixtures.interpret("""$x = [ 1 ] as "java.util.HashMap""""); fail() }
    catch { case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.contains("java.util.HashMap is not an implementation of java.util.Collection")) }
  }

  @Test def reflectionWrapperReadsAndWritesPrivateFields(): Unit = {
    val person = new Person("Eve", 30)
    assertEquals("hidden", ReflectionWrapper.getFieldValue(person, "secret"))
    ReflectionWrapper.setField(person, "secret", "told")
    assertEquals("told", ReflectionWrapper.getFieldValue(person, "secret"))
  }
}
