package de.bridalix.mobiletuner.errors;

/**
 * One purchase of a module: its SKU, the purchase token and the developer payload it was bought
 * with.
 */
public class ModuleEntry {
    private final String sku;
    private final String token;
    private final String developerPayload;

    public ModuleEntry(final String sku, final String token, final String developerPayload) {
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
