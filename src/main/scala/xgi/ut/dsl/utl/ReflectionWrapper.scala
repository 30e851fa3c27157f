package xgi.ut.dsl.utl

import xgi.ut.dsl.interpreters.ConversionConfigInterpreter
import java.lang.reflect.Field
import java.lang.reflect.Modifier._

/**
 * A small wrapper around some of the stuff in <a href="ReflectionUtil">ReflectionUtil</a> to make
 * getting and setting a value for a certain field a bit easier. One might 
 * consider to simply make the necessary fields public but -- well -- where
 * is the fun in that...
 */
object ReflectionWrapper extends ConversionConfigInterpreter {
  /** Retrieve the field element by name. */
  def getField(target: Any, name: String)(
    implicit clazz: Class[_] = target.getClass()): Field = {
    import ReflectionUtil.getAllFields
    val field = getAllFields(clazz).get(name)
    // Without this, private fields could not be read or written.
    field.setAccessible(true)
    field
  }
  /** Get the type of a field. */
  def getFieldType(target: Any, name: String)(
    implicit clazz: Class[_] = target.getClass()): Class[_] =
    // The field is looked up in the implicit clazz, which defaults to target's runtime class.
    getField(clazz, name).getType
  /** 
   *  Get the value of a field.
   *  
   *  @throws RuntimeException if you try to consult an instance field on a 
   *  		 static (<code>null</code>) context. 
   */
  def getFieldValue(target: Any, name: String)(
    implicit clazz: Class[_] = target.getClass()): Any = {
    // For static fields with a null target, clazz must be passed explicitly, because the default
    // target.getClass() fails on null.
    val field = getField(clazz, name)
    if (target == null && !isStatic(field.getModifiers()))
      throw new RuntimeException(
        "You are accessing an instance field (%s) iso a static member".format(name))
    field.get(target)
  }
  /** Set a value encoded as a string literal for a field of the 
   *  specified types. */
  def setField(target: Any, name: String, value: Any)(
    implicit clazz: Class[_] = target.getClass()): Unit = {
    val field = getField(clazz, name)
    val fieldType = field.getType()
    import ReflectionUtil.autoBox
    val valueToSet = value match {
      // A string goes through the conversion registered for the field's type. Without one it is
      // set as is, which Field.set rejects for non-String fields.
      case text: String => convert(text, fieldType)
      case _ => autoBox(value, fieldType)
    }
    field.set(target, valueToSet)
  }
}
