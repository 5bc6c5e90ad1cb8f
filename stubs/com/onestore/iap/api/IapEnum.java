/*
 * Stand-in for the ONE store in-app purchase SDK (no registry here serves it; the store cannot be
 * reached). Only the members that OneStorePurchase uses.
 */
package com.onestore.iap.api;

public class IapEnum {
    public enum ProductType {
        IN_APP("inapp");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
