/*
 * Holds gateway identifiers; GooglePayRequests reads gateway and gatewayMerchantId through the
 * package-private getters to fill the tokenization parameters.
 */
package wallet;

public class PaymentGatewayConfig {
    private String gateway;
    private String gatewayMerchantId;
    private String gatewayName;

    public PaymentGatewayConfig(String gateway, String gatewayMerchantId, String gatewayName) {
        this.gateway = gateway;
        this.gatewayMerchantId = gatewayMerchantId;
        this.gatewayName = gatewayName;
    }

    String getGateway() {
        return gateway;
    }

    String getGatewayMerchantId() {
        return gatewayMerchantId;
    }
}
