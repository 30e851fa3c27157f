/*
 * Runs the scenario.txt resource on a Context and checks its effects: stubs on the Service mock,
 * fields of a mocked person, variables copied or built, and a static field written. A second test
 * checks that each failure message names both the cause and the offending statement.
 */
package xgi.ut.dsl.interpreters.ext

import java.io.File

import org.junit.Assert._
import org.junit.Test
import org.mockito.Mockito.mockingDetails

import xgi.ut.dsl._
import xgi.ut.dsl.utl.ReflectionWrapper

class ScenarioInterpretationTest {

  @Test def scriptStubsMocksAndFillsFields(): Unit = {
    val context = new Context
    val variables = new java.util.HashMap[String, Any]
    variables.put("given", "handed in")
    val runner = classOf[junit.runner.BaseTestRunner]
    // The script sets a static field of JUnit's BaseTestRunner, which outlives this test, so its
    // old value is kept here and restored in the finally block.
    val before = ReflectionWrapper.getFieldValue(null, "fgMaxMessageLength")(runner)
    try {
      new ScenarioInterpretation(context, Array(new File(getClass.getResource("/scenario.txt").toURI)), variables)
      assertEquals(7, ReflectionWrapper.getFieldValue(null, "fgMaxMessageLength")(runner))
    } finally ReflectionWrapper.setField(null, "fgMaxMessageLength", before)(runner)

    assertEquals("handed in", variables.get("copy"))
    val service = context.service
    // Overloads are told apart by argument type: find(3) and find(5) take the Int overload, and
    // find("a") takes the String one.
    assertEquals(("three", "any", "by name"), (service.find(3), service.find(5), service.find("a")))
    assertEquals(List(1L, 2L, 3L, 4L, 0L), List("abc", "xyz", "amidst", "42", "ok").map(service.count))
    assertEquals(5L, service.count(variables.get("name").asInstanceOf[String]))
    val other = new Person("Bob", 42)
    other.address = new Address
    assertTrue(service.check(other))
    assertFalse(service.check(new Person("Bob", 41)))
    try { service.delete(9); fail() } catch { case e: IllegalStateException => assertEquals("gone", e.getMessage) }

    assertTrue(mockingDetails(context.person).isMock)
    assertEquals("Lyon", ReflectionWrapper.getFieldValue(context.person, "address").asInstanceOf[Address].city)
    assertEquals(25L, variables.get("price").asInstanceOf[Money].cents)
    assertEquals(150L, variables.get("al").asInstanceOf[Person].wallet.cents)
  }

  @Test def failuresNameTheStatement(): Unit = {
    for ((script, cause, statement) <- List(
      ("""static "java.lang.Integer" -> MAX_VALUE = 3""", "declared final", "MAX_VALUE"),
      ("service.find(eq 1).length() = 3", "Usage of matchers", "service.find( eq 1 ).length(  ) = 3;"),
      ("$x = 1;\n$y = = 2", "line 3, column 1", "$y = = 2"))) {
      try { Fixtures.interpret(script); fail(script) }
      catch { case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.contains(cause) && e.getMessage.contains(statement)) }
    }
  }
}
