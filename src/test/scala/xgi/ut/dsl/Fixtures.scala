package xgi.ut.dsl

import java.io.File
import java.nio.file.Files
import javax.xml.bind.annotation.{XmlAccessType, XmlAccessorType, XmlRootElement}

import scala.collection.mutable

import xgi.ut.dsl.interpreters.ext.ScenarioInterpretation

/** The classes that the tests' scripts build, fill and mock. */
trait Service {
  def find(id: Int): String
  def find(name: String): String
  def count(name: String): Long
  def check(person: Person): Boolean
  def delete(id: Long): Unit
}

class Address { var city: String = _ }

class Money(val cents: Long)

class MoneyParser { def parse(text: String) = new Money((text.toDouble * 100).round) }

class Person(val name: String, val age: Int) {
  var address: Address = _
  var wallet: Money = _
  private var secret = "hidden"
}

@XmlRootElement @XmlAccessorType(XmlAccessType.FIELD)
class Book { var title: String = _; var pages: Int = _ }

class Context {
  var service: Service = _
  var person: Person = _
}

object Fixtures {
  /** Runs the script, written to a file, on the context as a user of the library does. */
  def interpret(script: String, context: Any = new Context, variables: mutable.Map[String, Any] = mutable.Map()) = {
    val file = File.createTempFile("scenario", ".txt")
    file.deleteOnExit()
    Files.write(file.toPath, script.getBytes("UTF-8"))
    new ScenarioInterpretation(context, Array(file), variables)
  }
}
