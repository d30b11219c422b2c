package ch.bridania.app

// One side's reading: n plus systolic and diastolic values.
class Side(val n: Int, val sys: Int, val dia: Int)
