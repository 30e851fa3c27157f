/*
 * Tests that drive the parsers directly on strings, with no interpreter run: each scenario
 * instruction kind, every object literal kind with the numeric type chosen for it, the config
 * lines, the JSON grammar and the pretty printer. Each test also checks that bad input comes back
 * as a syntax-error node rather than as a thrown exception. The string form of the parsed nodes is
 * compared too, so these tests pin down the normalized text that the nodes print.
 */
package xgi.ut.dsl

import org.junit.Assert._
import org.junit.Test

import xgi.ut.dsl.ConversionConfigParsers._
import xgi.ut.dsl.JsonParsers._
import xgi.ut.dsl.ObjectParsers._
import xgi.ut.dsl.ScenarParsers._
import xgi.ut.dsl.interpreters.PrettyPrinter

class ParsersTest {
  /**
   * The parser traits are mixed into local objects so that their methods can be called without any
   * context.
   */
  object Scenar extends ScenarParsers
  object Json extends JsonParsers
  object Printer extends PrettyPrinter

  @Test def parseScenarioReadsEachInstructionKindAndSkipsComments(): Unit = {
    val instructions = Scenar.parseScenario("""
      // a line comment
      $x = 1; /* a block
      comment */ static "a.B" -> f = $x;
      a.b.c = "s";
      a.m(?, eq 2) throws $e;
      alias "java.util.ArrayList" with "list";
    """)
    assertEquals(List(classOf[Declaration], classOf[StaticAssignment], classOf[Assignment],
      classOf[ExceptionInstruction], classOf[ConfigInstruction]), instructions.map(_.getClass))
    // Comments vanish and spacing is normalized when the nodes print, so `a.m(?, eq 2)` comes back
    // as `a.m( ?, eq 2 )`.
    assertEquals("""$x = 1; static "a.B" -> f = $x; a.b.c = "s"; a.m( ?, eq 2 ) throws $e; alias "java.util.ArrayList" with "list";""",
      instructions.mkString(" "))

    val Seq(SyntaxError(message)) = Scenar.parseScenario("$x = 1;\n$y = ]")
    assertTrue(message, message.contains("line 2, column"))
  }

  @Test def parseObjectReadsEachLiteralKind(): Unit = {
    val SArray(values, None) = Scenar.parseObject(
      """[ "s", 1.5, true, null, 100, 1000, 100000, 5000000000, 99999999999999999999, "d" as "T",
         ( "T" ) 1, [ 1 => 2 ], new ( 1 ) -> { a: [] } as "T", mock "T", resource "r", jaxb from resource "r" as "T",
         static "T" -> f, $v.m( x ).y, ? as "T", deep eq 1 excluding [ "f" ], same 1, matches "m" ]""")
    assertEquals(List("s", 1.5f, true, 100.toByte, 1000.toShort, 100000, 5000000000L, 1e20f),
      values.collect { case SBasicType(v, None) => v })
    // Integer literals get the narrowest wrapper that holds them: 100 a Byte, 1000 a Short, 100000
    // an Integer and 5000000000 a Long, while 99999999999999999999, beyond Long, ends up as the
    // Float 1e20.
    assertEquals(List(classOf[java.lang.Byte], classOf[java.lang.Short], classOf[Integer], classOf[java.lang.Long]),
      values.collect { case SBasicType(v: Number, None) if !v.isInstanceOf[java.lang.Float] => v.getClass })
    // In the printed form, `? as "T"` loses its space and the excluded field names lose their
    // quotes.
    assertEquals("""[ "s", 1.5, true, null, 100, 1000, 100000, 5000000000, 1.0E20, "d" as "T", ( "T" ) 1, [ 1 => 2 ], """ +
      """new ( 1 ) -> { a : [  ] } as "T", mock "T", resource "r", jaxb from resource "r" as "T", static "T" -> f, """ +
      """$v.m( x ).y, ?as "T", deep eq 1 excluding [ f ], same 1, matches "m" ]""", values.mkString("[ ", ", ", " ]"))
    assertTrue(Scenar.parseObject("{ a: }").isInstanceOf[SSyntaxError])
  }

  @Test def parseConfigReadsAliasAndParseLines(): Unit = {
    assertEquals(AliasConfig("a.B", "b"), Scenar.parseConfig("""alias "a.B" with "b" // comment"""))
    assertEquals(ConversionConfig("a.B", "c.P"), Scenar.parseConfig("""parse "a.B" with "c.P""""))
    assertTrue(Scenar.parseConfig("""parse "a.B"""").isInstanceOf[ConversionConfigSyntaxError])
  }

  @Test def parseJsonReadsStructures(): Unit = {
    assertEquals(JsonStructure(Seq(JsonProperty("a", JsonArray(Seq(JsonBasicType(1), JsonBasicType(2.5),
      JsonBasicType("s", Some(DeclaredType("T"))), JsonBasicType(true), JsonBasicType(3000000000L))))), Some(DeclaredType("X"))),
      Json.parseJson("""{ a: [ 1, 2.5, "s" as "T", true, 3000000000 ] } as "X""""))
    assertTrue(Json.parseJson("{ a: ").isInstanceOf[JsonSyntaxError])
  }

  @Test def prettyPrintIndentsParsedStructures(): Unit = {
    assertEquals("{\n  \"name\" : \"Bob\", \n  \"tags\" : [\n      1, \n      2\n    ]\n}",
      Printer.prettyPrint(Scenar.parseObject("""{ name: "Bob", tags: [ 1, 2 ] }""")))
  }
}
