/*
 * Parses one configuration line, either an alias or a parse rule, into a TypesConfig value and
 * strips the quotes from each string literal. A syntax failure comes back as a
 * ConversionConfigSyntaxError value, not an exception.
 */
package xgi.ut.dsl

/**
 * Parser for type configuration lines: aliases and conversions.
 * Comments are skipped by CommentsSkippingParser.
 */
trait ConversionConfigParsers extends CommentsSkippingParser {

  import ConversionConfigParsers._

  def conversion: Parser[ConversionConfig] =
    "parse" ~> stringLiteral ~ "with" ~ stringLiteral ^^ {
      // Removing the first and last character drops the quotes that stringLiteral keeps, so "Int"
      // becomes Int.
      case tn ~ "with" ~ pc => ConversionConfig(tn.drop(1).dropRight(1), pc.drop(1).dropRight(1))
    }

  def alias: Parser[AliasConfig] =
    "alias" ~ stringLiteral ~ "with" ~ stringLiteral ^^ {
      case "alias" ~ tn ~ "with" ~ at => AliasConfig(tn.drop(1).dropRight(1), at.drop(1).dropRight(1))
    }

  def config: Parser[TypesConfig] =
    // The leading keywords differ, so at most one branch can match a given line.
    alias | conversion

  def parseConfig(text: String): TypesConfig = {
    parseAll(config, text) match {
      case Success(result, _)   => result
      // Callers must match on this error case, since nothing is thrown.
      case failure: NoSuccess   => ConversionConfigSyntaxError(errorString(failure))
    }
  }

}

object ConversionConfigParsers {

  sealed abstract class TypesConfig
  sealed case class ConversionConfig(typeName: String, parserClass: String) extends TypesConfig {
    /**
     * Prints the input syntax again, e.g. ConversionConfig("Int", "p.P") gives parse "Int" with
     * "p.P".
     */
    override def toString = """parse "%s" with "%s"""".format(typeName, parserClass)
  }
  sealed case class AliasConfig(typeName: String, aliasType: String) extends TypesConfig {
    override def toString = """alias "%s" with "%s"""".format(typeName, aliasType)
  }
  sealed case class ConversionConfigSyntaxError(mesg: String) extends TypesConfig {
    override def toString = mesg
  }

}
