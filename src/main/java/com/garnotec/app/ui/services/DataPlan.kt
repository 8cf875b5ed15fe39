package com.garnotec.app.ui.services

/** A data plan as ServiceUi.planCard shows it; price in naira, id the plan_id data-purchase.php takes. */
data class DataPlan(val name: String, val size: String, val type: String, val validity: String, val price: Double, val id: Int)
