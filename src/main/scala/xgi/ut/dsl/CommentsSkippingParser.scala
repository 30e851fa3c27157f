package xgi.ut.dsl

import scala.util.parsing.combinator.JavaTokenParsers

/**
 * Java-like tokens whose white space between tokens also takes `//` line comments and
 * `/* ... */` block comments. Identifiers hold no `$`, which marks the scripts' variables.
 */
trait CommentsSkippingParser extends JavaTokenParsers {

  override protected val whiteSpace = """(\s|//[^\n]*|/\*(?s:.*?)\*/)+""".r

  override def ident: Parser[String] = """[\p{javaJavaIdentifierStart}&&[^$]][\p{javaJavaIdentifierPart}&&[^$]]*""".r

  /**
   * The failure's message with the line and column where it happened, followed by the offending
   * line and a caret under that column.
   */
  def errorString(failure: NoSuccess): String = {
    val pos = failure.next.pos
    "Syntax error at line %d, column %d: %s\n%s".format(pos.line, pos.column, failure.msg, pos.longString)
  }
}
