/*
 * Parses a text notation for test values into a tree of SLiteral nodes, and prints those nodes
 * back in a similar notation. parseObject runs svalue over the whole input. svalue tries each
 * value form in a fixed order, and most forms call svalue again for their parts, so arrays, maps,
 * structures, casts, matchers and calls can nest any value. On the way, number literals become the
 * narrowest fitting JVM number type and quoted strings lose their outer quotes. The companion
 * object holds the node classes, and each of them prints itself through toString.
 */
package xgi.ut.dsl

/** Defines a grammar for object structures
 */
trait ObjectParsers extends CommentsSkippingParser {
	import ObjectParsers._

	/**
	 * stringLiteral keeps its quotes, so unquote strips them: "java.util.Date" gives
	 * SDeclaredType(java.util.Date).
	 */
	def sdeclaredType : Parser[SDeclaredType] = stringLiteral ^^ { x => SDeclaredType(unquote(x)) }

	/**
	 * Example: ( "Long" ) 5 gives SCast(Long, SBasicType(5)), where the 5 is already a Byte.
	 */
	def scast : Parser[SCast] = "(" ~ sdeclaredType ~ ")" ~ svalue ^^ { case "(" ~ t ~ ")" ~ v => SCast(t, v) }

	/**
	 * The alternatives are tried in order, and only string and number literals may carry an "as"
	 * type. The literal null maps to the single SNullObject.
	 */
	def sbasic : Parser[SLiteral] = 
		(stringLiteral ~ opt("as" ~> sdeclaredType)) ^^ { x => SBasicType(unquote(x._1), x._2) } |
		(floatingPointNumber ~ opt("as" ~> sdeclaredType)) ^^ { x => SBasicType(str2Number(x._1), x._2) } |
		"""true|false""".r ^^ { x => SBasicType(x.toBoolean) } |
		"""null""".r ^^ { x => SNullObject }

	/**
	 * svalue tries this before smap, so [ 1 => 2 ] fails here at "=>" and falls through to smap.
	 * Empty brackets [] match here and give an empty SArray.
	 */
	def sarray : Parser[SArray] = "[" ~ repsep(svalue, ",") ~ "]" ~ opt("as" ~> sdeclaredType) ^^ { case "[" ~ list ~ "]" ~ d => SArray(list, d) }
	
	def smap : Parser[SMap] = ("[" ~> repsep(sassoc, ",") <~ "]") ^^ SMap

	def sassoc : Parser[SAssociation] = svalue ~ "=>" ~ svalue ^^ { case k ~ "=>" ~ v => SAssociation(k, v) }
		
	/**
	 * Example: new ( 1 ) -> { a : "x" } as "T" gives one SProperty, declared type T and a
	 * constructor with one parameter.
	 */
	def sstruct : Parser[SStructure] = opt(sconstructor) ~ "{" ~ repsep(sprop, ",") ~ "}" ~ opt("as" ~> sdeclaredType) ^^ { case c ~ "{" ~ ps ~ "}" ~ d => SStructure(ps, d, c) }

	def sprop : Parser[SProperty] = ident ~ ":" ~ svalue ^^ { case k ~ ":" ~ v => SProperty(k, v) }
	
	/**
	 * <~ binds looser than ~ and ~>, so only the parameter list is kept. The words new, (, ) and
	 * -> are dropped.
	 */
	def sconstructor : Parser[SConstructor] = "new" ~ "(" ~> repsep(svalue, ",") <~ ")" ~ "->" ^^ SConstructor

	def mockObject : Parser[MockObject] = "mock" ~> sdeclaredType ^^ MockObject

	def resource : Parser[Resource] = "resource" ~> stringLiteral ^^ { x => Resource(unquote(x)) }

	def jaxbObject : Parser[JaxbObject] = "jaxb" ~ "from" ~ resource ~ "as" ~ sdeclaredType ^^ { case "jaxb" ~ "from" ~ r ~ "as" ~ t => JaxbObject(r, t) }

	/**
	 * The word "as" is optional, so ? "T" and ? as "T" both give WildCardObject(Some(T)). A bare ?
	 * gives None.
	 */
	def wildcard : Parser[WildCardObject] = "?" ~ opt(opt("as") ~> sdeclaredType) ^^ { case "?" ~ d => WildCardObject(d) }

	def eqMatcher : Parser[EqMatch] = "eq" ~> svalue ^^ EqMatch

	/**
	 * ~> drops "deep eq". Exclusion names must be string literals and are unquoted. Without the
	 * clause the exclusions are an empty Seq.
	 */
	def deepEqMatcher : Parser[DeepEqMatch] = "deep" ~ "eq" ~> svalue ~ opt("excluding" ~ "[" ~> repsep(stringLiteral, ",") <~ "]") ^^ { 
		case v ~ None => DeepEqMatch(v, Seq.empty[String]) 
		case v ~ Some(ex) => DeepEqMatch(v, ex map unquote) 
	}

	def sameMatcher : Parser[SameMatch] = "same" ~> svalue ^^ SameMatch

	def containsMatcher : Parser[ContainsMatch] = "contains" ~> stringLiteral ^^ { x => ContainsMatch(unquote(x)) }
	
	def matchesMatcher : Parser[MatchesMatch] = "matches" ~> stringLiteral ^^ { x => MatchesMatch(unquote(x)) }
	
	def endsWithMatcher : Parser[EndsWithMatch] = "ends" ~ "with" ~> stringLiteral ^^ { x => EndsWithMatch(unquote(x)) }

	def startsWithMatcher : Parser[StartsWithMatch] = "starts" ~ "with" ~> stringLiteral ^^ { x => StartsWithMatch(unquote(x)) }

	def matcher : Parser[SMatcher] = (wildcard | eqMatcher | deepEqMatcher | sameMatcher | containsMatcher | matchesMatcher | endsWithMatcher | startsWithMatcher)

	/**
	 * The source can only be a static reference, a plain name or a $ identifier. The tail uses
	 * reference, which tries memberRef first, so a.b.c nests as MemberRef(a, [MemberRef(b, [c])]).
	 */
	def memberRef : Parser[MemberRef] = (sstaticRef | fieldRef | internalIdentifier) ~ "." ~ repsep(reference, ".") ^^ { case r ~ "." ~ list => MemberRef(r, list) } 

	def internalIdentifier : Parser[InternalIdentifier] = "$" ~> ident ^^ InternalIdentifier

	def fieldRef : Parser[FieldRef] = ident ^^ FieldRef 
	
	def fnInvocation : Parser[FnInvocation] = ident ~ "(" ~ repsep(svalue, ",") ~ ")" ^^ { case s ~ "(" ~ list ~ ")" => FnInvocation(s, list) }

	def sstaticRef : Parser[SStaticRef] = "static" ~ sdeclaredType ~ "->" ~ (fnInvocation | fieldRef) ^^ { case "static" ~ t ~ "->" ~ r => SStaticRef(t, r) }

	/**
	 * With |, the first success is kept. memberRef comes first so a.b is not cut to a, and
	 * fnInvocation comes before fieldRef so f(1) is not read as f.
	 */
	def reference : Parser[Reference] = memberRef | internalIdentifier | fnInvocation | sstaticRef | fieldRef

	/**
	 * The keyword forms come before reference because ident also accepts words like eq or mock.
	 * fieldRef would take "eq" alone and leave the rest unparsed.
	 */
	def svalue : Parser[SLiteral] = (sbasic | sarray | smap | sstruct | mockObject | resource | jaxbObject | matcher | scast | reference)

	/**
	 * parseAll requires the whole text to be consumed. A failure comes back as an SSyntaxError
	 * node rather than an exception, so callers must check the result for it.
	 */
	def parseObject(text : String) : SLiteral = parseAll(svalue, text) match { case Success(r, _) => r case x : NoSuccess => SSyntaxError(errorString(x))}
	
	/**
	 * Example: "-42" is whole and fits a Long, so it becomes Byte -42. "1.5" and "3e2" take the
	 * floating path.
	 */
	private[this] def str2Number(text : String) : Any = {
		val WholeNumber = """(-?\d+)""".r

		text match {
			// The BigInt check keeps text.toLong in str2WholeNumber from throwing on a 20-digit
			// value.
			case WholeNumber(_) if BigInt(text).isValidLong => str2WholeNumber(text)
			case _ => str2FloatNumber(text)
		}
	}

	// picks the narrowest integral type for the value
	private[this] def str2WholeNumber(text : String) : Any = text.toLong match {
		// Example: 100 gives a Byte, 1000 a Short, 100000 an Int, and 5000000000 stays a Long. A
		// value beyond the Long range never comes here: str2Number takes it as a floating number.
		case x if x >= Byte.MinValue && x <= Byte.MaxValue => x.toByte
		case x if x >= Short.MinValue && x <= Short.MaxValue => x.toShort
		case x if x >= Int.MinValue && x <= Int.MaxValue => x.toInt
		case x => x.toLong
	}

	/**
	 * A Double strictly inside the Float range is narrowed, so "1.5" gives 1.5f while "1e300"
	 * stays a Double. Float.MinValue is the most negative Float, so negative values are checked
	 * the same way.
	 */
	private[this] def str2FloatNumber(text : String) : Any = text.toDouble match {
		case x if x > Float.MinValue && x < Float.MaxValue=> x.toFloat
		case x => x
	}
	
	/**
	 * Removes the first and last character without handling escapes: "abc" gives abc, and escape
	 * sequences inside stay as written.
	 */
	private[this] def unquote(text : String) = text.drop(1).dropRight(1) 
}

object ObjectParsers {
	/**
	 * Root type of every node that parseObject returns, syntax errors included.
	 */
	sealed class SLiteral

	sealed case class SDeclaredType(name : String) {
		override def toString  = name
	}

	/**
	 * Example: SBasicType("a", Some(T)) prints "a" as "T", and a Short 7 prints 7.
	 */
	sealed case class SBasicType(value : Any, declaredType : Option[SDeclaredType] = None) extends SLiteral {
		override def toString = { 
			val theVal = value match {
				case s : String => """"%s"""".format(s)
				case x => x
			}

			val dcl = declaredType match {
				case Some(t) => """ as "%s"""".format(t.name)
				case _ => ""
			}

			theVal + dcl
		}
	}
	
	case object SNullObject extends SLiteral {
		override def toString = "null"
	}
	
	sealed case class SArray(values : Seq[SLiteral], declaredType : Option[SDeclaredType] = None) extends SLiteral {
		override def toString = {
			"[ %s ]%s".format(values.mkString(", "), declaredType match {
				case Some(t) => """ as "%s"""".format(t.name)
				case _ => ""
			})
		}
	}
	
	/**
	 * An empty map prints [  ], which the grammar reads back as an empty SArray.
	 */
	sealed case class SMap(associations : Seq[SAssociation]) extends SLiteral {
		override def toString = {
			"[ %s ]".format(associations.mkString(", "))
		}
	}

	sealed case class SAssociation(key : SLiteral, value : SLiteral) {
		override def toString = "%s => %s".format(key.toString, value.toString)
	}

	sealed case class SStructure(members : Seq[SProperty], declaredType : Option[SDeclaredType] = None, constructor : Option[SConstructor] = None) extends SLiteral {
		override def toString = {
			val constr = constructor match {
				case Some(c) => c.toString
				case None => ""
			}

			val declType = declaredType match {
				case Some(t) => """ as "%s"""".format(t.name)
				case _ => ""
			}	

			"%s{ %s }%s".format(constr, members.mkString(", "), declType)
		}
	}

	/**
	 * This extends SLiteral, but the grammar only produces it inside a structure.
	 */
	sealed case class SProperty(key : String, value : SLiteral) extends SLiteral {
		override def toString = "%s : %s".format(key, value.toString)
	}

	/**
	 * Parameters are separated by a comma and a tab.
	 */
	sealed case class SConstructor(params : Seq[SLiteral]) {
		override def toString = """new ( %s ) -> """.format(params.mkString(", \t"))
	}

	sealed case class MockObject(declaredType : SDeclaredType) extends SLiteral {
		override def toString = """mock "%s"""".format(declaredType.name)
	}

	sealed case class Resource(location : String) extends SLiteral {
		override def toString = """resource "%s"""".format(location)
	}

	sealed case class JaxbObject(resource : Resource, declaredType : SDeclaredType) extends SLiteral {
		override def toString = """jaxb from %s as "%s"""".format(resource.toString, declaredType.name)
	}

	/**
	 * typePart follows the prefix with no space, so Some(T) prints ?as "T" and None prints ?.
	 */
	sealed case class WildCardObject(declaredType : Option[SDeclaredType]) extends SMatcher {
		def prefix = "?"

		def typePart = declaredType match { 
			case Some(t) => """as "%s"""".format(t.name) 
			case _ => "" 
		}

		override def toString = "%s%s".format(prefix, typePart)
	}

	sealed abstract class SMatcher extends SLiteral

	sealed case class EqMatch(value : SLiteral) extends SMatcher {
		override def toString = "eq %s".format(value.toString)
	}

	/**
	 * With no exclusions excl is empty, so toString ends with a trailing space.
	 */
	sealed case class DeepEqMatch(value : SLiteral, exclusions : Seq[String]) extends SMatcher {
		def excl = exclusions.isEmpty match {
			case true => ""
			case false => """excluding [ %s ]""".format(exclusions.mkString(", "))
		}

		override def toString = "deep eq %s %s".format(value.toString, excl)
	}

	sealed case class SameMatch(value : SLiteral) extends SMatcher {
		override def toString = "same %s".format(value.toString)
	}

	sealed case class ContainsMatch(value : String) extends SMatcher {
		override def toString = """contains "%s"""".format(value)
	}

	sealed case class MatchesMatch(value : String) extends SMatcher {
		override def toString = """matches "%s"""".format(value)
	}

	sealed case class EndsWithMatch(value : String) extends SMatcher {
		override def toString = """ends with "%s"""".format(value)
	}

	sealed case class StartsWithMatch(value : String) extends SMatcher {
		override def toString = """starts with "%s"""".format(value)
	}

	sealed abstract class Reference extends SLiteral

	sealed case class InternalIdentifier(name : String) extends Reference {
		override def toString = "$%s".format(name)
	}

	/**
	 * Prints the source and then each invocation, all joined by dots.
	 */
	sealed case class MemberRef(source : Reference, invocations : Seq[Reference]) extends Reference{
		override def toString = "%s.%s".format(source.toString, invocations.mkString("."))
	}

	sealed case class SCast(toType : SDeclaredType, value : SLiteral) extends SLiteral {
		override def toString = """( "%s" ) %s""".format(toType.toString, value.toString)
	}	

	sealed case class SStaticRef(declaredType : SDeclaredType, member : Reference) extends Reference {
		override def toString = """static "%s" -> %s""".format(declaredType.name, member.toString)
	}	

	sealed case class FnInvocation(fname : String, params : Seq[SLiteral]) extends Reference {
		override def toString = """%s( %s )""".format(fname, params.mkString(", "))
	}

	sealed case class FieldRef(name : String) extends Reference {
		override def toString = "%s".format(name)
	}

	/**
	 * The message is the text that parseObject built from the parse failure.
	 */
	sealed case class SSyntaxError(message : String) extends SLiteral {
		override def toString = message
	}
}
