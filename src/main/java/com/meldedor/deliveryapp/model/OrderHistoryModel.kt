/*
 * Holds one order-history record as flat string fields that join delivery address, customer,
 * product and payment details, and implements Serializable so the whole record can pass through
 * Java object serialization.
 */
package com.meldedor.deliveryapp.model

import java.io.Serializable

/**
 * Every property is a non-null String, so amounts, counts and dates stay text and callers must
 * parse them; the generated equals and hashCode compare all properties, so two records match only
 * when every field matches.
 */
data class OrderHistoryModel(
    val add_add_type: String,
    val add_address: String,
    val add_alternate_mobile: String,
    val add_apartment: String,
    val add_city: String,
    val add_first_name: String,
    val add_landmark: String,
    val add_last_name: String,
    val add_mobile: String,
    val add_pincode: String,
    val add_state: String,
    val add_user_id: String,
    val city: String,
    val cust_paid_amount: String,
    val cust_paid_amount_date: String,
    val date: String,
    val deliveryboy_id: String,
    val email: String,
    val expected_delivery: String,
    val first_name: String,
    val id: String,
    val last_name: String,
    val mobile: String,
    val order_date: String,
    val order_id: String,
    val order_status: String,
    val otp: String,
    val paid_amount: String,
    val password: String,
    val payment_status: String,
    val payment_type: String,
    val paymentstatus: String,
    val product_color: String,
    val product_count: String,
    val product_id: String,
    val product_selling_price: String,
    val product_size: String,
    val promocode_id: String,
    val refercode: String,
    val seller_id: String,
    val shipping_price: String,
    val subtotal: String,
    val total_price: String,
    val trans_id: String,
    val user_address_id: String,
    val user_id: String
) : Serializable
