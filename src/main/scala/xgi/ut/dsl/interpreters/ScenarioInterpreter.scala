/*
 * Runs parsed scenario instructions against a mock context by reflection. interpret picks an
 * action for each Instruction: declarations store converted literals in the shared variables map,
 * static assignments write a static field, and assignments or exception instructions walk a member
 * chain from the context down to its final reference. configureResult then either sets a field
 * there or hands ReflectionUtil a method name, argument matchers from mapParams and the value.
 * Every failure leaves interpret as a RuntimeException whose message comes from describeError.
 */
package xgi.ut.dsl.interpreters

import xgi.ut.dsl.ObjectParsers._
import scala.collection.JavaConversions._
import xgi.ut.dsl.utl.matching._
import xgi.ut.dsl.ScenarParsers._
import xgi.ut.dsl.utl.{ ReflectionWrapper, ReflectionUtil }

/**
 * Provides an implementation for the `Instruction` interpreter.
 *
 * The interpreter executes the parsed statements, reflectively configuring
 * the mock behaviors.
 */
trait ScenarioInterpreter extends ToObject {
  // Callers must supply the mock root and a mutable variable table; both are read or written
  // during interpretation.
  this: { val context: Any; val variables: scala.collection.mutable.Map[String, Any] } =>

  /**
   * Arguments are the target object, the method name, the argument matchers and the value to
   * return or throw.
   */
  type ReflectionUtilConfigFn[ResultType, Outcome] = (Any, String, java.util.List[MetaMatcher], ResultType) => Outcome

  /**
   * A statement whose value is not an SLiteral matches no case; the resulting MatchError is
   * wrapped like any other failure.
   */
  def interpret(i: Instruction): Any =
    try {
      i match {
        // This exception is caught just below, so it reaches the caller wrapped a second time with
        // the statement text.
        case SyntaxError(msg) => throw new RuntimeException(msg)

        case ConfigInstruction(config) => addConfig(config)

        case Declaration(name, value: SLiteral) =>
          addVariable(name, value)

        case StaticAssignment(source, value: SLiteral) =>
          source.member match {
            case field: FieldRef =>
              injectStaticField(forName(source.declaredType.name), field.name, toObject(value))
            case _ => throw new RuntimeException("It is not possible to assign a result to a static method directly : the class is no mock object")
          }

        case Assignment(dest, value: SLiteral) =>
          interpretComplexInstruction(ReflectionUtil.invokeResult)(dest, value)

        case ExceptionInstruction(dest, value: SLiteral) =>
          interpretComplexInstruction(ReflectionUtil.invokeException)(dest, value)
      }
    } catch {
      // The original exception stays attached as the cause.
      case e: Throwable => throw new RuntimeException(describeError(i, e), e)
    }

  private[this] def addVariable(name: String, value: SLiteral) = {
    val valueObject = toObject(value)
    // A repeated name overwrites the earlier value.
    variables += name -> valueObject
    valueObject
  }

  /**
   * Performs the assignment interpretation for method result or exception injection.
   *  @param configFn the reflection abstraction implementation that actually performs the configuration on the mock
   */
  private[this] def interpretComplexInstruction[ResultType, Outcome](configFn: ReflectionUtilConfigFn[ResultType, Outcome])(destination: MemberRef, value: SLiteral) = {
    val valueObject = toObject(value)
    val source = dereference(destination.source, context)
    val interpretation =
      (source /: destination.invocations.dropRight(1)) {
        case (newctx, elem) => dereference(elem, newctx)
      }
    // The cast is unchecked because ResultType is erased.
    configureResult(configFn)(interpretation, destination.invocations.last, valueObject.asInstanceOf[ResultType])
    valueObject
  }

  @scala.annotation.tailrec
  private[this] def configureResult[ResultType, Outcome](configFn: ReflectionUtilConfigFn[ResultType, Outcome])(target: Any, ref: Reference, result: ResultType): Any = {
    ref match {
      case MemberRef(src, destinations) => {
        // A null target means the nested chain starts again from the root context.
        val source = dereference(src, if (target == null) context else target)
        val newTarget = (source /: destinations.dropRight(1)) {
          case (newctx, elem) => dereference(elem, newctx)
        }
        configureResult(configFn)(newTarget, destinations.last, result)
      }

      case FieldRef(name) => {
        ReflectionWrapper.setField(target, name, result)
        // The value is read back after writing, so the caller gets what the field actually holds.
        ReflectionWrapper.getFieldValue(target, name)
      }

      case FnInvocation(fnName, params) => {
        val args = mapParams(target, params)
        configFn(target, fnName, seqAsJavaList(args), result)
      }
    }
  }

  def mapParams(target: Any, params: Seq[SLiteral]): Seq[MetaMatcher] = {
    params map {
      case WildCardObject(Some(declaredType)) => new MetaAnyMatcher(forName(declaredType.name))
      case WildCardObject(None)               => new MetaAnyMatcher(null)
      case EqMatch(literal)                   => new MetaEqMatcher(toObject(literal))
      case DeepEqMatch(literal, literals)     => new MetaRefEqMatcher(toObject(literal), seqAsJavaList(literals))
      case SameMatch(literal)                 => new MetaSameMatcher(toObject(literal))
      case ContainsMatch(text)                => new MetaContainsMatcher(text)
      case MatchesMatch(pattern)              => new MetaMatchesMatcher(pattern)
      case StartsWithMatch(prefix)            => new MetaStartsWithMatcher(prefix)
      case EndsWithMatch(suffix)              => new MetaEndsWithMatcher(suffix)
      // Any other literal is compared by equality with its converted value.
      case param                              => new MetaEqMatcher(toObject(param))
    }
  }

  def injectStaticField(clazz: Class[_], fieldName: String, value: Any) = {
    import java.lang.reflect.Modifier
    // The field is looked up on the class with a null instance, i.e. as a static field, before its
    // modifiers are checked.
    val modifiers = ReflectionWrapper.getField(null, fieldName)(clazz).getModifiers
    if (Modifier.isFinal(modifiers)) {
      throw new RuntimeException("Sorry, ScenarLang cannot inject the field (%s) because it is declared final".format(fieldName))
    } else {
      ReflectionWrapper.setField(null, fieldName, value)(clazz)
    }
  }

  def describeError(instruction: Instruction, ex: Throwable): String = {
    """|SCENARLANG INTERPRETATION PROBLEM :
       |Cause : %s
       |Failed (runtime) statement is : 
       |%s
       |""".stripMargin.format(ex.getLocalizedMessage, instruction.toString)
  }
}
