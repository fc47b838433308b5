/*
 * The five states that SubscriptionManager maps raw state strings onto.
 */
package com.example.quadroplayer

enum class SubscriptionState {
    TRIAL, LITE, PREMIUM, DEVICE_LIMIT_REACHED, EXPIRED
}
