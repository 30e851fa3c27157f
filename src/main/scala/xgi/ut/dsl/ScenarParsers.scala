package xgi.ut.dsl

/**
 * A parser for test scenari (scenarios).
 * 
 * A test scenario is a set of instructions to build, populate and mock objects.
 */
trait ScenarParsers extends ObjectParsers with ConversionConfigParsers with CommentsSkippingParser {
  import ScenarParsers._

  /**
   * rep1sep needs at least one instruction, so an empty script fails to parse. A single trailing
   * ";" is accepted.
   */
  def scenario: Parser[Seq[Instruction]] = rep1sep(instruction, ";") <~ opt(";")

  /**
   * The first alternative that succeeds wins, so reordering can change which instruction an
   * ambiguous line becomes. Assignment and exceptionInstruction both start with memberRef; a
   * failure at "=" backtracks to the next alternative.
   */
  def instruction: Parser[Instruction] = declaration | staticAssignment | assignment | exceptionInstruction | conversionconfinstr

  def conversionconfinstr: Parser[ConfigInstruction] = config ^^ ConfigInstruction

  def declaration: Parser[Declaration] = internalIdentifier ~ "=" ~ svalue ^^ {
    case identifier ~ "=" ~ value => Declaration(identifier.name, value)
  }

  def assignment: Parser[Assignment] = memberRef ~ "=" ~ svalue ^^ {
    case ref ~ "=" ~ value => Assignment(ref, value)
  }

  def staticAssignment: Parser[StaticAssignment] = sstaticRef ~ "=" ~ svalue ^^ {
    case ref ~ "=" ~ value => StaticAssignment(ref, value)
  }

  def exceptionInstruction: Parser[ExceptionInstruction] = memberRef ~ "throws" ~ svalue ^^ {
    case ref ~ "throws" ~ value => ExceptionInstruction(ref, value)
  }

  def parseScenario(script: String) : Seq[Instruction] = {
    parseAll(scenario, script) match {
      case Success(result, _) => result
      // Parse failures are never thrown. They come back as a one-element sequence holding a
      // SyntaxError, so callers must check for it.
      case e : NoSuccess => Seq(ScenarParsers.SyntaxError(errorString(e)))
    }
  }
}

object ScenarParsers {
  import ObjectParsers._
  import ConversionConfigParsers._

  sealed abstract class Instruction extends Product with Serializable
  
  /**
   * <p> Declaration of a variable.</p>
   * <p>Variables start with the $ character.<br />
   * 		Example: $var = 12 </p> 
   */
  sealed case class Declaration(name: String, value: SLiteral) extends Instruction {
    override def toString = "$%s = %s;" format (name, value.toString)
  }

  /**
   * <p>Assign a value to a parameter or a field of the simulation target's instance.</p>
   * <p>Example:<br />
   * 		user.name = "Bob"<br />
   * 		user.password = $pass<br />
   * 		user.comments = Some("my comment")<br />
   * 		user.manager = com.Manager(login="boss",name=$boss) <br />
   * 		user.credit = 1111E4 Euros </p>
   */
  sealed case class Assignment(destination: MemberRef, value: SLiteral) extends Instruction {
    override def toString = "%s = %s;" format (destination.toString, value.toString)
  }

  /**
   * <p>Assign a value to a static parameter or a static field.</p>
   * <p>A static variable is either a static accessor of the class to test or
   * 		any variable of another class.<br />
   * 		Example:<br />
   * 		$SimulationTarget.MaxUsers = 1000<br />
   * 		com.Counter.Total = 42<br />
   * 		com.Counter.Format = "%03d" </p>
   */
  sealed case class StaticAssignment(destination: SStaticRef, value: SLiteral) extends Instruction {
    override def toString = "%s = %s;" format (destination.toString, value.toString)
  }

  /**
   * <p>Indicates that a method should throw the given exception</p>
   * <p>Example:<br />
   * 		connection.open throws new com.UnavailableResourceException<br />
   * 		user.logoff throws $customException </p>
   */
  sealed case class ExceptionInstruction(destination: MemberRef, value: SLiteral) extends Instruction {
    override def toString = "%s throws %s;" format (destination.toString, value.toString)
  }

  /**
   * Changes the serialization/deserialization configuration.
   */
  sealed case class ConfigInstruction(config: TypesConfig) extends Instruction {
    override def toString = config.toString + ";"
  }

  sealed case class SyntaxError(message: String) extends Instruction {
    /**
     * Unlike the other instructions, this prints only the message, with no trailing ";", so it
     * does not render back as script syntax.
     */
    override def toString = message
  }

}
