/*
 * Parses JSON-like text, where values may carry an optional "as" type name, into a tree of
 * JsonLiteral case classes. parseJson runs jsonvalue over the whole input, and jsonvalue tries
 * basic values, then arrays, then structures, which recurse back into jsonvalue. Property keys are
 * bare identifiers, not quoted strings.
 */
package xgi.ut.dsl

import scala.util.parsing.combinator.JavaTokenParsers

/**
 * JSON parser combinators built on Scala's JavaTokenParsers.
 */
trait JsonParsers extends JavaTokenParsers {
  import xgi.ut.dsl.JsonParsers._
   def jsonstruct: Parser[JsonStructure] =
      "{" ~ repsep(jsonprop, ",") ~ "}" ~ opt("as" ~ declaredType) ^^ {
        // For example, {a: 1} as "T" gives JsonStructure(Seq(JsonProperty("a", JsonBasicType(1))),
        // Some(DeclaredType("T"))), and {} gives empty members.
        case "{" ~ members ~ "}" ~ Some("as" ~ declaredType ) => JsonStructure(members, Some(declaredType))
        case "{" ~ members ~ "}" ~ None => JsonStructure(members)
      }

   def jsonprop: Parser[JsonProperty] = jsonid ~ ":" ~ jsonvalue ^^ {
     case (jsonid ~ ":" ~value ) => new JsonProperty(jsonid, value)
   }

   def jsonarray: Parser[JsonArray] = "[" ~> repsep(jsonvalue, ",") <~ "]" ^^ { JsonArray(_) }

  def jsonbasic:Parser[JsonBasicType] =
       // This is tried before the plain string branch; otherwise that branch would match first and
       // leave the "as" clause unconsumed.
       jsontypedstring |
      stringLiteral ^^ { x => JsonBasicType( x.drop(1).dropRight(1)  )}    |
      floatingPointNumber ^^ { x =>
        val WholeNumber = """(-?\d+)""".r
        x match {
          // Whole numbers become Int, or Long outside Int range, and anything else becomes Double,
          // so "2" gives 2, "3000000000" gives 3000000000L and "2.0" gives 2.0.
          case WholeNumber(_) if BigInt(x).isValidInt =>  JsonBasicType(x.toInt)
          case WholeNumber(_) if BigInt(x).isValidLong =>  JsonBasicType(x.toLong)
          // Fractions and exponents such as "1e3" land here.
          case _ => JsonBasicType(x.toDouble)
        }
      } |
      // Boolean literals
      """true|false""".r ^^ { x=> JsonBasicType( x.toBoolean ) }

   def jsonid:Parser[String] = ident
   def jsonvalue:Parser[JsonLiteral] = (jsonbasic | jsonarray | jsonstruct)
   def jsontypedstring:Parser[JsonBasicType]  =
     stringLiteral~"as"~declaredType ^^ {
     case string~"as"~declared => JsonBasicType(string.drop(1).dropRight(1), Some(declared))
    }

  /**
   * parseAll fails on any unconsumed trailing text, and failures are returned as a JsonSyntaxError
   * value rather than thrown.
   */
  def parseJson(text:String):JsonLiteral = parseAll(jsonvalue, text) match {
    case Success(result, _) => result
    case NoSuccess(message, _) => JsonSyntaxError(message)
  }
  def declaredType: Parser[DeclaredType] = stringLiteral ^^ { x => DeclaredType(x.drop(1).dropRight(1))  }

}

object JsonParsers {

  sealed class JsonLiteral()


  sealed case class JsonArray(values: Seq[JsonLiteral]) extends JsonLiteral
  sealed case class JsonBasicType(value: Any, declaredType: Option[DeclaredType]=None) extends JsonLiteral
  sealed case class DeclaredType(name: String)
  sealed case class JsonProperty(key: String, value:JsonLiteral) extends JsonLiteral
  sealed case class JsonStructure(members:   Seq[JsonProperty], declaredType:Option[DeclaredType] = None ) extends JsonLiteral
  sealed case class JsonSyntaxError(message: String) extends JsonLiteral

}
