/*
 * Stand-in for the Amazon In-App Purchasing SDK (no registry here serves it; the Amazon store
 * cannot be reached). Only the members that AmazonPurchasing uses.
 */
package com.amazon.device.iap.model;

public class ProductDataResponse {
}
