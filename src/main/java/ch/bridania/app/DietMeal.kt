package ch.bridania.app

/** One row in the Diet menu. */
data class DietMeal(val time: String, val name: String?, val foods: List<String>)
