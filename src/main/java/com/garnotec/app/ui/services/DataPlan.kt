package com.garnotec.app.ui.services

/** A data plan as ServiceUi.planCard shows it; price in naira. */
data class DataPlan(val name: String, val size: String, val type: String, val validity: String, val price: Double)
