/*
 * Stand-in for the outside API type net.milkbowl.vault.economy.EconomyResponse, written from the plugin's calls; not the real library.
 */
package net.milkbowl.vault.economy;

/** The outcome of a money transaction. */
public class EconomyResponse {

    /** Whether a transaction worked. */
    public enum ResponseType {
        /** It worked. */
        SUCCESS,
        /** It was refused. */
        FAILURE,
        /** The economy cannot do it. */
        NOT_IMPLEMENTED
    }

    /** The amount moved. */
    public final double amount;
    /** The balance afterwards. */
    public final double balance;
    /** Whether it worked. */
    public final ResponseType type;
    /** Why it failed; empty on success. */
    public final String errorMessage;

    /** An outcome. */
    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    /** Whether the transaction worked. */
    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
