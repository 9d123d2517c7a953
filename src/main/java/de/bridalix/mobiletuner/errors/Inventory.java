package de.bridalix.mobiletuner.errors;

import java.util.HashMap;
import java.util.Map;

/**
 * What the billing service answered: the store details of the SKUs asked for and the purchases
 * the account owns, each by SKU.
 */
public class Inventory {
    final Map<String, Details> details = new HashMap<>();
    final Map<String, ModuleEntry> purchases = new HashMap<>();

    public Details getDetails(final String sku) {
        return details.get(sku);
    }

    public ModuleEntry getPurchase(final String sku) {
        return purchases.get(sku);
    }

    /**
     * A SKU's store listing.
     */
    public static class Details {
        private final String description;
        private final String price;

        public Details(final String description, final String price) {
            this.description = description;
            this.price = price;
        }

        public String getDescription() {
            return description;
        }

        public String getPrice() {
            return price;
        }
    }
}
