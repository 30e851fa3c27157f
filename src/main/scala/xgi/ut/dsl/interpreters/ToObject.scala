package xgi.ut.dsl.interpreters

import java.io.{StringReader, File}

import xgi.ut.dsl.ObjectParsers._
import xgi.ut.dsl.utl.{ReflectionWrapper, ReflectionUtil}

import collection.mutable.Map
import collection.JavaConversions._
import javax.xml.bind.JAXBContext
import org.mockito.Mockito._
import javax.xml.stream.XMLInputFactory

import xgi.ut.dsl.utl.ReflectionUtil._
import scala.io.Source

trait ToObject extends ConversionConfigInterpreter {
  this : AnyRef {
    val context : Any
    val variables : scala.collection.mutable.Map[String, Any]
  } =>

  /**
   * Transforms a parsed json literal to an object.
   * @param json The parsed json that is to be transformed
   * @return An object representing the json.
   */
  def toObject(json : SLiteral) : Any = json match {
    // A syntax error does not throw; its message is printed and returned as the value.
    case   SSyntaxError(mesg)         => Console.err.println(mesg); mesg
    case   SCast(tpe: SDeclaredType, lit)
                                      => cast(toObject(lit), forName(tpe.name))
    case   SBasicType(any, None)      => any
    case   SBasicType(str:String, Some(tpe:SDeclaredType))
                                      => convert(str, forName(tpe.name))
    case   SBasicType(num:Number, Some(tpe:SDeclaredType))
                                      => autoBox(num, forName(tpe.name))
    case   SArray(elems, optionalType)=> val items = elems map toObject
                                         optionalType match {
                                           // Without a declared type the elements become an Object
                                           // array.
                                           case None      => items.toArray
                                           case Some(tpe: SDeclaredType) => castCollection(items, tpe.name)
                                         }
    case   SMap(assocs)               => val ret = new java.util.HashMap[Any,Any]()
                                         for (entry <- assocs) {
                                           // Keys and values are both converted; a repeated key
                                           // keeps the last value.
                                           ret.put(toObject(entry.key), toObject(entry.value))
                                         }
                                         ret
    case   SNullObject                => null
    case   MockObject(tpe: SDeclaredType)
                                      => mock(forName(tpe.name))
    // The path is resolved through the runtime class, so a relative path is looked up against that
    // class's package.
    case   Resource(path)             => new File(getClass.getResource(path).toURI)
    case   JaxbObject(res, tpe: SDeclaredType)
                                      => val file = toObject(res).asInstanceOf[File]
                                         // getLines strips line terminators, so the lines are
                                         // joined again with a newline between them.
                                         val source = Source.fromFile(file)
                                         val xml = try source.getLines.mkString("\n") finally source.close()
                                         fromJaxb(xml, forName(tpe.name))

    case   r: Reference               => dereference(r, context)

    case   _: SMatcher                => throw new RuntimeException("Wrong usage of the matcher : they sould only be used as last step in configuration of a mock object")
    case   SStructure(seq, None, _)   => // anonymous inner type
                                         var theMap : scala.collection.mutable.Map[String, Any] = Map.empty[String, Any]
                                         // With duplicate keys the later entry overwrites the
                                         // earlier one.
                                         seq map { p => theMap += (p.key -> toObject(p.value)) }
                                         theMap
    case   SStructure(seq, Some(tpe: SDeclaredType), constructor)
                                      => val instance = instanciate(forName(tpe.name), constructor)
                                         for (p <- seq) {
                                           ReflectionWrapper.setField(instance, p.key,
                                             toObject(p.value) match {
                                               // auto casts a map to the appropriate type if possible
                                               case y:scala.collection.mutable.Map[String, Any] =>
                                                 val theClass = ReflectionWrapper.getFieldType(instance, p.key)
                                                 // Checked in this order: keep the Scala map if the
                                                 // field accepts it, else hand over a java.util.Map
                                                 // view, else build the field's type and copy each
                                                 // entry into a field of the same name.
                                                 if (isAssignableFrom(theClass, y.getClass)) y
                                                 else if (isAssignableFrom(theClass, classOf[java.util.Map[_,_]]))
                                                   mutableMapAsJavaMap(y) // converts to a java.util.Map
                                                 else {
                                                   val valueInstance = instanciate(theClass)
                                                   fromMap(valueInstance, y)
                                                 }
                                               // Strings are converted to the field's declared
                                               // type, so text literals can fill numeric or other
                                               // typed fields.
                                               case y:String => convert(y, ReflectionWrapper.getFieldType(instance, p.key))
                                               case y => y
                                             })
                                         }
                                         instance
    case   json                       => json
  }

  /**
   * Tries to cast an object after having checked it conforms to the desired type.
   */
  def cast(value : Any, to : Class[_]) : Any = value match {
    // Numbers go through autoBox because Class.cast cannot widen or narrow between boxed types,
    // such as Integer to Long.
    case _ : Number => autoBox(value, to)
    // Throws ClassCastException when the value is not an instance of the target class; null passes
    // through.
    case _ => to.cast(value)
  }

  /**
   * Dereferences an internal object
   * @param ref The parsed reference
   * @param currentContext The current context on which to the reference will be dereferenced
   */
  def dereference(ref : Reference, currentContext : Any) : Any = ref match {
    // Looks up a name bound earlier; an unknown id throws NoSuchElementException from the map.
    case InternalIdentifier(id) => variables(id)
    case SStaticRef(tpe, reference)    => staticDereference(reference, forName(tpe.name))
    case MemberRef(src, ref)      =>  // dereferences the source to the final object
      val source = dereference(src, currentContext)
      // dereferences the member starting from the source
      ref.foldLeft(source)((ctx, reference) => dereference(reference, ctx))
      
    case FieldRef(name)           =>  var externalValue = ReflectionWrapper.getFieldValue(currentContext, name)

                                      // automocks any unset variable
                                      if (externalValue == null) {
                                        // An unset field is filled with a mock of its declared
                                        // type and written back, so later references to the same
                                        // field reach that same mock.
                                        externalValue = mock(ReflectionWrapper.getFieldType(currentContext, name))
                                        ReflectionWrapper.setField(currentContext, name, externalValue)
                                      }
                                      externalValue

    case FnInvocation(name, ps)   =>  
      // Throws when any parameter is a matcher; a matcher is accepted only as the last step of
      // mock configuration, never inside a method chain.
      if (!ps.forall(p => !p.isInstanceOf[SMatcher])) {
        throw new RuntimeException("Usage of matchers/wildcards is not allowed for method traversals.\nThey can only be used as last step to a result assignment")
      }
      val args = for (p <- ps) yield toObject(p)
      invoke(currentContext, name, seqAsJavaList(args))
  }

  /**
   * Dereferences an internal object
   * @param ref The parsed reference
   * @param clazz A class for which to dereference a static field or method
   */
  def staticDereference(ref : Reference, clazz : Class[_]) : Any = ref match {
    case FieldRef(name)           => ReflectionWrapper.getFieldValue(null, name)(clazz)
    case FnInvocation(name, ps)   => invokeStatic(clazz, name, seqAsJavaList(ps map toObject))
    case MemberRef(src, ref)      =>  // dereferences the source to the final object
                                      val source = staticDereference(src, clazz)
                                      // dereferences the member starting from the source
                                      ref.foldLeft(source)((ctx, reference) => dereference(reference, ctx))
  }

  /**
   * Instantiates an class with the provided parsed constructor parameters
   */
  def instanciate[A](clazz: Class[A],
             sconstr: Option[SConstructor] = None) : A = {

    val args = sconstr match {
      case Some(constructor: SConstructor) => for (p <- constructor.params) yield toObject(p)
      // No constructor given means an empty argument list, so the no-arg constructor is used.
      case None => List.empty
    }
    ReflectionUtil.instanciate(clazz, seqAsJavaList(args))
  }

  /**
   * Fills the provided target with the the values contained in the provided map instance.
   */
  private[this] def fromMap(target : Any, values : scala.collection.mutable.Map[String, Any]) : Any = {
    values foreach ((y:(String,Any)) => ReflectionWrapper.setField(target, y._1, y._2))
    target
  }

  /**
   * Transforms a xml string to an object using JAXB.
   */
  private[this] def fromJaxb(xml : String, clazz : Class[_]) : Any = {
    val jaxb = JAXBContext.newInstance(clazz)
    val unmarsh = jaxb.createUnmarshaller
    // external entities are not resolved while reading the xml
    val inputFactory = XMLInputFactory.newInstance
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
    val unmarshalled = unmarsh.unmarshal(inputFactory.createXMLStreamReader(new StringReader(xml)), clazz)
    if (unmarshalled != null)
      // Unmarshalling with an explicit class yields a JAXBElement wrapper; getValue returns the
      // bound object inside it.
      unmarshalled.asInstanceOf[javax.xml.bind.JAXBElement[Object]].getValue
    else
      unmarshalled
  }

  private[this] def castCollection(items : Seq[_], to : String) : java.util.Collection[Any] = {
    val collectionType = forName(to)
    if (classOf[java.util.Collection[Any]].isAssignableFrom(collectionType)) {
      // instantiates the appropriate collection
      val retVal = instanciate(collectionType).asInstanceOf[java.util.Collection[Any]]
      // adds all the items
      val collection = seqAsJavaList(items.toList)
      // Items are added in source order; a Set target collapses duplicates.
      retVal.addAll(collection)
      retVal
    } else
      throw new RuntimeException(to+" is not an implementation of java.util.Collection")
  }
}
