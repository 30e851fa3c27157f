package xgi.ut.dsl.utl

import java.lang.invoke.MethodType
import java.lang.reflect.{Field, Method, Modifier}

import org.mockito.Mockito
import org.mockito.stubbing.Stubber

import scala.collection.JavaConverters._

import xgi.ut.dsl.utl.matching.MetaMatcher

/**
 * Reflection helpers behind the object literals, the type configuration and the mock stubbing:
 * field lookup, numeric auto-boxing, and constructors and methods chosen by their arguments.
 */
object ReflectionUtil {

  /** The conversions from any boxed number to the wrapper type of a numeric field or parameter. */
  private[this] val numberConversions: Map[Class[_], Number => Any] = Map(
    classOf[java.lang.Byte] -> (_.byteValue),
    classOf[java.lang.Short] -> (_.shortValue),
    classOf[java.lang.Integer] -> (_.intValue),
    classOf[java.lang.Long] -> (_.longValue),
    classOf[java.lang.Float] -> (_.floatValue),
    classOf[java.lang.Double] -> (_.doubleValue))

  /** The fields declared in the class and all its superclasses; a subclass's field wins a name clash. */
  def getAllFields(clazz: Class[_]): java.util.Map[String, Field] = {
    val fields = new java.util.HashMap[String, Field]
    for (c <- hierarchy(clazz).toList.reverse; f <- c.getDeclaredFields) fields.put(f.getName, f)
    fields
  }

  /** A boxed number converted to the numeric type that `to` names; any other value is unchanged. */
  def autoBox(value: Any, to: Class[_]): Any = value match {
    case n: Number => numberConversions.get(wrap(to)).fold(value)(_(n))
    case _ => value
  }

  /** Whether a value of type `from` fits where `to` is wanted, primitives standing for their wrappers. */
  def isAssignableFrom(to: Class[_], from: Class[_]): Boolean = wrap(to).isAssignableFrom(wrap(from))

  /** Whether the argument, once auto-boxed, fits the parameter, null fitting any object parameter. */
  def fits(param: Class[_], arg: Any): Boolean = autoBox(arg, param) match {
    case null => !param.isPrimitive
    case boxed => isAssignableFrom(param, boxed.getClass)
  }

  /** Calls the constructor, of any visibility, that accepts the arguments once auto-boxed. */
  def instanciate[A](clazz: Class[A], args: java.util.List[_]): A = {
    val values = args.asScala
    val constructor = clazz.getDeclaredConstructors.find(c => accepts(c.getParameterTypes, values)).getOrElse(
      throw missing(clazz, "constructor", values))
    constructor.trySetAccessible()
    constructor.newInstance(boxAll(constructor.getParameterTypes, values): _*).asInstanceOf[A]
  }

  /** Invokes on the target the method of that name that accepts the arguments once auto-boxed. */
  def invoke(target: Any, name: String, args: java.util.List[_]): Any =
    call(target.getClass, target, name, args.asScala)

  /** Invokes the static method of that name that accepts the arguments once auto-boxed. */
  def invokeStatic(clazz: Class[_], name: String, args: java.util.List[_]): Any =
    call(clazz, null, name, args.asScala)

  /** Converts the text with the `parse(String)` method of a new instance of the parser class. */
  def invokeConversion(text: String, parserClass: Class[_]): Any =
    invoke(instanciate(parserClass, java.util.Collections.emptyList), "parse", java.util.Collections.singletonList(text))

  /** Stubs the mock's method so that a call matching the matchers returns the result. */
  def invokeResult(mock: Any, methodName: String, matchers: java.util.List[MetaMatcher], result: Any): Any =
    stub(mock, methodName, matchers)(method => Mockito.doReturn(autoBox(result, method.getReturnType), Nil: _*))

  /** Stubs the mock's method so that a call matching the matchers throws the exception. */
  def invokeException(mock: Any, methodName: String, matchers: java.util.List[MetaMatcher], exception: Throwable): Any =
    stub(mock, methodName, matchers)(_ => Mockito.doThrow(exception))

  /**
   * Finds the mock's method of that name whose parameters take the matchers, then registers the
   * matchers and calls it on the stubber, as `doReturn(x).when(mock).m(eq(1))` does.
   */
  private[this] def stub(mock: Any, name: String, matchers: java.util.List[MetaMatcher])(stubber: Method => Stubber): Any = {
    val metas = matchers.asScala
    val method = mock.getClass.getMethods.find(m => m.getName == name && m.getParameterCount == metas.size &&
      (m.getParameterTypes, metas).zipped.forall((p, matcher) => matcher.accepts(p))).getOrElse(
      throw missing(mock.getClass, "method " + name, metas))
    val stubbed = stubber(method).when(mock)
    val args = (method.getParameterTypes, metas).zipped.map((p, matcher) => matcher.argumentFor(p))
    method.invoke(stubbed, args.map(_.asInstanceOf[AnyRef]): _*)
  }

  private[this] def call(clazz: Class[_], target: Any, name: String, args: Seq[_]): Any = {
    val method = (clazz.getMethods.iterator ++ hierarchy(clazz).flatMap(_.getDeclaredMethods)).find(m => m.getName == name &&
      (target != null || Modifier.isStatic(m.getModifiers)) && accepts(m.getParameterTypes, args)).getOrElse(
      throw missing(clazz, "method " + name, args))
    method.trySetAccessible()
    method.invoke(target, boxAll(method.getParameterTypes, args): _*)
  }

  private[this] def accepts(params: Array[Class[_]], args: Seq[_]): Boolean =
    params.length == args.size && (params, args).zipped.forall(fits)

  private[this] def boxAll(params: Array[Class[_]], args: Seq[_]): Seq[AnyRef] =
    (params, args).zipped.map((p, arg) => autoBox(arg, p).asInstanceOf[AnyRef])

  /** The class and its superclasses. */
  private[this] def hierarchy(clazz: Class[_]) = Iterator.iterate[Class[_]](clazz)(_.getSuperclass).takeWhile(_ != null)

  private[this] def missing(clazz: Class[_], member: String, args: Seq[_]) =
    new NoSuchMethodException("%s has no %s for (%s)".format(clazz.getName, member, args.mkString(", ")))

  private[this] def wrap(clazz: Class[_]): Class[_] = MethodType.methodType(clazz).wrap.returnType
}
