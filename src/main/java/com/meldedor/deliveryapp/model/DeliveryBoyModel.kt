package com.meldedor.deliveryapp.model

/**
 * The logged-in rider, mapped by Gson from the login reply. LoginActivity stores it as JSON under
 * "userModel" and the other screens read it back.
 */
data class DeliveryBoyModel(
    val deliveryboy_id: String,
    val deliveryboy_name: String,
    val deliveryboy_email: String
)
