/*
 * Reads each script file into text, then parses every text as a scenario and interprets its items
 * in file order, all during construction.
 */
package xgi.ut.dsl.interpreters.ext

import java.io.File

import scala.Array.canBuildFrom
import scala.collection.JavaConversions.mapAsScalaMap
import scala.collection.mutable

import xgi.ut.dsl.ScenarParsers
import xgi.ut.dsl.interpreters.ScenarioInterpreter

class ScenarioInterpretation(val context: Any, //
	val scripts: Array[File], //
	val variables: mutable.Map[String, Any]) extends ScenarParsers with ScenarioInterpreter {

	val texts = scripts.map { script =>
		val source = scala.io.Source.fromFile(script)
		// The fold starts from an empty string, so each line gets a newline prefix: lines "a", "b"
		// give "\na\nb"; finally closes the file even if reading fails.
		try { ("" /: source.getLines)(_ + "\n" + _) } finally source.close()
	}

	// every script is parsed and interpreted as soon as the instance is built
	texts.foreach(text => parseScenario(text).foreach(i => interpret(i)))

	/**
	 * Wraps the Java map rather than copying it.
	 */
	def this(ctx: Any, scripts: Array[File], vars: java.util.Map[String, Any]) = this(ctx, scripts, mapAsScalaMap(vars))
}
