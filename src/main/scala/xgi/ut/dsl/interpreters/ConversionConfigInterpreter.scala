package xgi.ut.dsl.interpreters

import xgi.ut.dsl.ConversionConfigParsers._
import xgi.ut.dsl.utl.ReflectionUtil._
import scala.collection.mutable.HashMap

/**
 * A trait that defines how to read in a type configuration file.
 * Such a file contains information on how to ``wire'' the library. 
 */
trait ConversionConfigInterpreter {

  /** a collection to store the aliases */
  val aliases = HashMap.empty[String, String]

  /** a collection to store the conversions */
  val conversions = HashMap.empty[Class[_], Class[_]]

  /** Add a type configuration to the interpreter. */
  def addConfig(conf: TypesConfig): Any = {
    // Config kinds other than conversions and aliases are ignored.
    conf match {
      case conf: ConversionConfig => addConversion(conf)
      case alias: AliasConfig => addAlias(alias)
      case _ => ()
    }
  }

  /** 
   * Add a parser that can take care of parsing/converting Scala literals
   * into a Java <code>Object</code>.
   */
  def addConversion(conf: ConversionConfig) = {
    // Both names go through the alias table, so aliases must be added before the conversions that
    // use them. A later conversion for the same type replaces the earlier one.
    conversions += forName(conf.typeName) -> forName(conf.parserClass)
  }
  /** Add an alias for a typename to the interpreter. */
  def addAlias(conf: AliasConfig) = {
    aliases += conf.aliasType -> conf.typeName
  }
  /** Get the class for a given (alias) name as defined in this type system. */
  def forName(name: String): Class[_] = {
    // Only one alias step is taken: an alias pointing at another alias is not followed. Unknown
    // names reach Class.forName unchanged, which throws ClassNotFoundException.
    val typeName = aliases.getOrElse(name, name)
    Class.forName(typeName)
  }
  /** 
   * Look up the <code>java.lang.Class</code>, see if it is present in this library
   * and convert the string element<code>text</code> to the corresponding Java type, 
   * using the conversion class registered through <code>addConversion</code>.
   * Without a registered conversion the text is returned as is.
   */
  def convert(text: String, clazz: Class[_]): Any = {
    conversions.get(clazz) match {
      case Some(c) => invokeConversion(text, c)
      case None => text
    }
  }

}
