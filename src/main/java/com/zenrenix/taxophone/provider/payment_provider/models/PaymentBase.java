/*
 * Empty abstract class with no members, so subclasses inherit nothing from it.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

public abstract class PaymentBase {}
