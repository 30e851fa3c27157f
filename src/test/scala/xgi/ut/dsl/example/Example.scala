/*
 * Runs a scenario resource against a fresh shop, with one variable handed in beforehand. It then
 * prints what the now-filled catalog and owner answer, and the variables map as the script left
 * it.
 */
package xgi.ut.dsl.example

import java.io.File

import xgi.ut.dsl.interpreters.ext.ScenarioInterpretation

trait Catalog {
  def price(item: String): Double
  def stock(item: String, warehouse: Int): Int
  def reserve(item: String): Unit
}

class Owner { var name: String = _ }

/** The context that the scenario fills. */
class Shop {
  var catalog: Catalog = _
  var owner = new Owner
}

/** Runs example.scenario on a shop and prints what its catalog and owner now answer. */
object Example {
  def main(args: Array[String]): Unit = {
    val shop = new Shop
    val variables = new java.util.HashMap[String, Any]
    variables.put("ownerName", "Ann")
    val script = new File(getClass.getResource("/example.scenario").toURI)
    new ScenarioInterpretation(shop, Array(script), variables)

    println("price of apple:     " + shop.catalog.price("apple"))
    println("price of banana:    " + shop.catalog.price("banana"))
    println("price of cherry:    " + shop.catalog.price("cherry"))
    println("stock in store 2:   " + shop.catalog.stock("apple", 2))
    // The catch expects reserving a pear to throw IllegalStateException, and prints its message
    // instead of stopping the run.
    try shop.catalog.reserve("pear")
    catch { case e: IllegalStateException => println("reserving a pear:   " + e.getMessage) }
    println("owner:              " + shop.owner.name)
    println("script's variables: " + variables)
  }
}
