// Stand-in for Vault's EconomyResponse.
package net.milkbowl.vault.economy;

/**
 * Unlike Vault's, holds no amount, balance or response type.
 */
public class EconomyResponse {
    public final String errorMessage;
    private final boolean success;

    public EconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return success; }
}
