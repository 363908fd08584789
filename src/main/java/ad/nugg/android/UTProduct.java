package ad.nugg.android;

/**
 * One product of a UT (user tracking) request: sent as "products[data]=AIDA,ttl". An AIDA of -1 and a
 * null ttl are left out of the value.
 */
public class UTProduct {
    private final int aida;
    private final Integer ttl;
    private final String data;

    public UTProduct(int aida, Integer ttl, String data) {
        this.aida = aida;
        this.ttl = ttl;
        this.data = data;
    }

    public int getAIDA() {
        return aida;
    }

    public Integer getTtl() {
        return ttl;
    }

    public String getData() {
        return data;
    }
}
