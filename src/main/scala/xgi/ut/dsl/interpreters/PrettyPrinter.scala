/*
 * Renders parsed object literals as indented JSON-like text, recursing with an implicit depth that
 * adds two spaces per level.
 */
package xgi.ut.dsl.interpreters

import xgi.ut.dsl.ObjectParsers._

/**
 * A simple pretty printer for the type of objects
 * produced by the object parsers. 
 */
trait PrettyPrinter {
  def prettyPrint(json: SLiteral)(implicit depth: Int = 0): String = {
    val buf = new StringBuilder
    val indent = "  " * depth
    json match {
      // Only String values are quoted; anything else is appended as is.
      case SBasicType(value, _) => buf.append(indent).append({ if (value.isInstanceOf[String]) "\"" + value + "\"" else value }).toString
      case SArray(elems, _) => {
        buf.append("[")
        // Elements print one level deeper, each on its own line.
        buf.append(elems.map(e => prettyPrint(e)(depth + 1)).mkString("\n", ", \n", "\n"))
        buf.append(indent).append("]")
        buf.toString
      }
      case SStructure(props, _, _) => {
        buf.append("{")
        buf.append(props.map(e => prettyPrint(e)(depth + 1)).mkString("\n", ", \n", "\n"))
        buf.append(indent).append("}")
        buf.toString
      }
      // Trimming drops the value's indent so it follows the colon directly.
      case SProperty(name, value) => buf.append(indent).append("\"").append(name).append("\" : ").append(prettyPrint(value)(depth + 1).trim).toString
      // Syntax errors go to standard error and their message becomes the output.
      case SSyntaxError(mesg) => Console.err.println(mesg); mesg
    }
  }
}
