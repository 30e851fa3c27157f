package xgi.ut.dsl.utl.matching

import org.mockito.ArgumentMatchers

import scala.collection.JavaConverters._

import xgi.ut.dsl.utl.ReflectionUtil.{autoBox, fits, isAssignableFrom}

/**
 * An argument matcher of a scenario, before the stubbed method is known. For one parameter of
 * that method it registers Mockito's matcher of the same meaning, with its value auto-boxed to
 * the parameter's type, and gives back an argument that the method accepts in that place.
 */
abstract class MetaMatcher(value: Any) {

  /** Registers Mockito's matcher for the value, already auto-boxed to the parameter's type. */
  protected def register(boxed: Any): Unit

  /** Whether a parameter of that type takes the value, null fitting any object parameter. */
  def accepts(paramType: Class[_]): Boolean = fits(paramType, value)

  /** Registers the matcher; the argument given back is the parameter type's default value. */
  def argumentFor(paramType: Class[_]): Any = {
    register(autoBox(value, paramType))
    java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(paramType, 1), 0)
  }

  override def toString = "%s(%s)".format(getClass.getSimpleName, value)
}

/** `?`, any value including null, or `? "T"`, any instance of T. */
class MetaAnyMatcher(clazz: Class[_]) extends MetaMatcher(clazz) {
  override def accepts(paramType: Class[_]) = clazz == null || isAssignableFrom(paramType, clazz)

  protected def register(boxed: Any) =
    if (clazz == null) ArgumentMatchers.any[AnyRef]() else ArgumentMatchers.any(clazz.asInstanceOf[Class[AnyRef]])
}

/** `eq value`, or any plain literal. */
class MetaEqMatcher(value: Any) extends MetaMatcher(value) {
  protected def register(boxed: Any) = ArgumentMatchers.eq(boxed)
}

/** `deep eq value excluding [ ... ]`: field by field, the excluded fields left out. */
class MetaRefEqMatcher(value: Any, excluded: java.util.List[String]) extends MetaMatcher(value) {
  protected def register(boxed: Any) = ArgumentMatchers.refEq(boxed, excluded.asScala: _*)
}

/** `same value`: that very instance. */
class MetaSameMatcher(value: Any) extends MetaMatcher(value) {
  protected def register(boxed: Any) = ArgumentMatchers.same(boxed)
}

/** `contains "text"`. */
class MetaContainsMatcher(text: String) extends MetaMatcher(text) {
  protected def register(boxed: Any) = ArgumentMatchers.contains(text)
}

/** `matches "regex"`. */
class MetaMatchesMatcher(regex: String) extends MetaMatcher(regex) {
  protected def register(boxed: Any) = ArgumentMatchers.matches(regex)
}

/** `starts with "prefix"`. */
class MetaStartsWithMatcher(prefix: String) extends MetaMatcher(prefix) {
  protected def register(boxed: Any) = ArgumentMatchers.startsWith(prefix)
}

/** `ends with "suffix"`. */
class MetaEndsWithMatcher(suffix: String) extends MetaMatcher(suffix) {
  protected def register(boxed: Any) = ArgumentMatchers.endsWith(suffix)
}
